/*
 * Drives the login screen under Robolectric: each test builds the activity, fills the two fields,
 * clicks the button, then pumps the main looper until a toast, a finish or a timeout shows the
 * outcome. Login answers come from a local HTTPS server started with one account. The session
 * check rests on a millisecond "last_login_time" stamp in the "user_prefs" preferences, which
 * tests both seed before starting the activity and read afterwards.
 */
package com.cysalia.only

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class MainActivityTest {
    /**
     * Same store and key the activity uses, so a value written here decides what the next started
     * activity does; Robolectric gives each test a fresh store, so an unwritten key reads as its
     * default.
     */
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("user_prefs", Context.MODE_PRIVATE)

    /**
     * setup() runs create, start and resume, so a redirect made at launch has already happened
     * when this returns.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun login(activity: MainActivity, user: String, password: String) {
        activity.findViewById<EditText>(R.id.username).setText(user)
        activity.findViewById<EditText>(R.id.password).setText(password)
        activity.findViewById<TextView>(R.id.login_button).performClick()
    }

    // Volley answers on its own threads and delivers to the main looper.
    private fun idleUntil(ms: Long = 10_000, done: () -> Boolean) {
        // Returns as soon as done() holds or ms elapses and never fails on its own; a timeout
        // shows up as the caller's next assertion failing.
        val end = System.currentTimeMillis() + ms
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            // The short sleep gives the network threads time to post their response before the
            // next idle() drains it.
            Thread.sleep(20)
        }
    }

    @Test
    fun launcherShowsLoginForm() {
        val context = RuntimeEnvironment.getApplication()
        // The launcher intent read from the manifest must resolve to MainActivity, and it is
        // reused so the activity starts as a real launch would.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        assertTrue(activity.findViewById<TextView>(R.id.login_button).isShown)
    }

    @Test
    fun loginAgainstStandInServer() {
        val server = LoginServer.start("ana", "s3cret")
        try {
            val wrong = start()
            login(wrong, "ana", "nope")
            idleUntil { ShadowToast.getLatestToast() != null }
            assertEquals("Login Failed: Wrong username or password", ShadowToast.getTextOfLatestToast())
            // A rejected login must leave the stamp at its 0 default, so no session begins.
            assertEquals(0L, prefs.getLong("last_login_time", 0L))

            val activity = start()
            login(activity, "ana", "s3cret")
            // Success is seen as the activity finishing after starting WebViewActivity; the stored
            // stamp must then lie within one minute of now.
            idleUntil { activity.isFinishing }
            assertEquals(WebViewActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
            assertTrue(System.currentTimeMillis() - prefs.getLong("last_login_time", 0L) < 60_000)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun emptyFieldSendsNothingAndUnreachableServerShowsError() {
        val activity = start()
        login(activity, "ana", "")
        // done() is always false, so this idles the full 2 seconds; still having exactly one toast
        // afterwards shows the empty password was refused before any request went out.
        idleUntil(2_000) { false } // a request sent to no server would add an error toast meanwhile
        assertEquals(1, ShadowToast.shownToastCount())
        assertEquals("Please enter username and password", ShadowToast.getTextOfLatestToast())

        login(activity, "ana", "s3cret")
        // Nothing listens here, so the request fails: the latest toast must start with "Error: "
        // and no activity may start.
        idleUntil { ShadowToast.shownToastCount() > 1 }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: "))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun sessionSkipsLoginForSixHours() {
        // A stamp 5 hours old is inside the 6-hour window, so the activity finishes at once and
        // opens WebViewActivity; 6 hours and one minute is outside it, so the login form stays.
        prefs.edit().putLong("last_login_time", System.currentTimeMillis() - 5 * 3_600_000L).commit()
        val inside = start()
        assertTrue(inside.isFinishing)
        assertEquals(WebViewActivity::class.java.name, shadowOf(inside).nextStartedActivity.component!!.className)

        prefs.edit().putLong("last_login_time", System.currentTimeMillis() - 6 * 3_600_000L - 60_000).commit()
        val expired = start()
        assertTrue(!expired.isFinishing && expired.findViewById<TextView>(R.id.login_button).isShown)
        assertNull(shadowOf(expired).nextStartedActivity)
    }

    @Test
    fun registerLinkAndNote() {
        val activity = start()
        activity.findViewById<TextView>(R.id.register_link).performClick()
        // The register link opens the portal page through a plain ACTION_VIEW intent rather than
        // inside the app.
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://portal.example/get-password/", view.dataString)

        activity.findViewById<TextView>(R.id.note_text).performClick()
        val note = shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog)
        assertEquals("Note", note.title)
        // The note dialog's message must split into exactly six lines.
        assertEquals(6, note.message.lines().size)
    }
}
