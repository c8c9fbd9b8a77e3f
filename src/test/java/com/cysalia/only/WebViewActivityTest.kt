/*
 * Exercises WebViewActivity under Robolectric with two fakes: a web view shadow that records every
 * evaluated script into the shared scripts list, and a content provider on the "media" authority
 * that serves files below external storage and checks Downloads paths. Each test gets a freshly
 * set-up activity with scripts cleared, then clicks buttons, picks dialog list items or feeds
 * touch events, idling the main looper after each so posted work has run before asserting. Save
 * files are checked in two places: the app's files/game/save folder and public Documents/RPG_Save.
 */
package com.cysalia.only

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.view.MotionEvent
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.util.zip.ZipFile

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WebViewActivityTest.RecordingWebView::class])
class WebViewActivityTest {
    /** Keeps every script the page is given; Robolectric's own shadow keeps only the last. */
    @Implements(WebView::class)
    class RecordingWebView : ShadowWebView() {
        @Implementation
        override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
            // scripts lives in the companion, so it outlives one activity; the activity property
            // clears it after setup so scripts run while the page loads are not counted.
            scripts += script
            super.evaluateJavascript(script, callback)
        }
    }

    /** The host's part: MediaStore and a document picker over files below external storage. */
    class HostMedia : ContentProvider() {
        /**
         * Maps a URI's path straight onto the storage root, so a URI with path /Download/x reads
         * storage/Download/x, the file importSave writes.
         */
        private fun file(uri: Uri) = File(storage, uri.path!!)
        override fun onCreate() = true
        override fun getType(uri: Uri) = null
        /**
         * Any query, whatever columns it asks for, yields one row whose display name is the URI's
         * last segment; the activity's extension check sees that name.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
        /**
         * Returns a URI whose path is relative_path followed by _display_name, which openFile then
         * resolves below storage.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            val path = values!!.getAsString("relative_path")
            // As on a device, the Downloads collection takes only paths below Download/.
            require(uri.lastPathSegment != "downloads" || path.startsWith("Download/")) { "$path not allowed for $uri" }
            return Uri.Builder().scheme("content").authority("media").appendEncodedPath(path).appendPath(values.getAsString("_display_name")).build()
        }
        /**
         * Parent folders are created first so opening a new path for writing does not fail.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(file(uri).apply { parentFile!!.mkdirs() }, ParcelFileDescriptor.parseMode(mode))
        /**
         * Delete and update change nothing and report zero rows.
         */
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    companion object {
        val scripts = mutableListOf<String>()
        /**
         * Parent of public Documents, i.e. the storage root holding both Download/ and Documents/.
         */
        val storage: File get() = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).parentFile!!
        const val GAME = "https://example.com/assets/game/index.html"
        /**
         * Expected scripts for the all-stats choice in order: hp and mp by 50, the other four by
         * 10; "hp', 50" becomes javascript:increaseStat('hp', 50).
         */
        val ALL_STATS = listOf("hp', 50", "mp', 50", "atk', 10", "def', 10", "agi', 10", "luck', 10")
            .map { "javascript:increaseStat('$it)" }
    }

    /**
     * Properties initialise top to bottom, so the activity exists before the web view and filesDir
     * lookups below.
     */
    private val activity = Robolectric.buildActivity(WebViewActivity::class.java).setup().get().also { scripts.clear() }
    private val webView = activity.findViewById<WebView>(R.id.webview)
    private val documents = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "RPG_Save")
    private val saves = File(activity.filesDir, "game/save")

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * Each helper idles afterwards so dialogs, scripts and started intents are in place for the
     * next step.
     */
    private fun click(id: Int) = activity.findViewById<Button>(id).performClick().also { idle() }
    private fun pick(index: Int) = shadowOf(dialog().listView).performItemClick(index).also { idle() }
    /**
     * MotionEvent.obtain takes down time, event time, action, x, y and meta state; dispatched to
     * the bubble, x and y are in the bubble's own coordinates.
     */
    private fun touch(action: Int, x: Float, y: Float) =
        activity.findViewById<Button>(R.id.btn_bubble).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0)).also { idle() }
    /**
     * A down and up at the same point count as a tap, which opens the bubble menu; the button with
     * the given id is then clicked inside that dialog.
     */
    private fun tapBubbleThen(id: Int) {
        touch(MotionEvent.ACTION_DOWN, 5f, 5f)
        touch(MotionEvent.ACTION_UP, 5f, 5f)
        dialog().findViewById<Button>(id)!!.performClick()
        idle()
    }

    @Test
    fun playsPackagedGameAndShowsItsToasts() {
        // The first load must be the packaged game, and the client must serve that URL itself as
        // HTML containing the game's increaseStat function.
        assertEquals(GAME, shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(GAME)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val page = shadowOf(webView).webViewClient.shouldInterceptRequest(webView, request)!!
        assertEquals("text/html", page.mimeType)
        assertTrue(page.data.reader().readText().contains("function increaseStat(name, n)"))

        val bridge = shadowOf(webView).getJavascriptInterface("AndroidInterface") as WebViewActivity.AndroidInterface
        // Called from another thread as page script would; the toast is seen only after the main
        // looper runs.
        Thread { bridge.showToast("Gold +99999") }.apply { start(); join() }
        idle()
        assertEquals("Gold +99999", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun cheatsAndStatsMenusRunTheirScripts() {
        click(R.id.btn_cheats)
        // Cheats item 0 runs addGold(99999); item 4 then runs all six stat raises, after that
        // first script, hence drop(1).
        pick(0)
        assertEquals(listOf("javascript:addGold(99999)"), scripts)
        click(R.id.btn_cheats)
        pick(4)
        assertEquals(ALL_STATS, scripts.drop(1))

        scripts.clear()
        click(R.id.btn_cheats)
        // Item 2 opens a stats submenu, where index 3 raises def by 10 and index 6 applies all
        // six; drop(1) again skips the earlier def script.
        pick(2)
        pick(3)
        assertEquals(listOf("javascript:increaseStat('def', 10)"), scripts)
        click(R.id.btn_cheats)
        pick(2)
        pick(6)
        assertEquals(ALL_STATS, scripts.drop(1))
    }

    @Test
    fun bubbleTapOpensMenuAndDragMovesIt() {
        // Close must dismiss the menu, while cheats and save open their list menus, read here by
        // their first item.
        tapBubbleThen(R.id.btn_close)
        assertFalse(dialog().isShowing)
        tapBubbleThen(R.id.btn_cheats)
        assertEquals("Gold +99,999", dialog().listView.adapter.getItem(0))
        tapBubbleThen(R.id.btn_save)
        assertEquals("Import File", dialog().listView.adapter.getItem(0))
        tapBubbleThen(R.id.btn_about)
        assertEquals("https://about-site.example/", shadowOf(activity).nextStartedActivity.dataString)
        // Reset starts a new WebViewActivity and finishes the current one.
        tapBubbleThen(R.id.btn_reset)
        assertEquals(WebViewActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)

        val exiting = Robolectric.buildActivity(WebViewActivity::class.java).setup().get()
        // A plain click on the bubble also opens the menu, and exit finishes the activity.
        exiting.findViewById<Button>(R.id.btn_bubble).performClick()
        dialog().findViewById<Button>(R.id.btn_exit)!!.performClick()
        assertTrue(exiting.isFinishing)

        val container = activity.findViewById<View>(R.id.chat_bubble_container)
        val (x, y) = container.x to container.y
        val shown = ShadowDialog.getLatestDialog()
        touch(MotionEvent.ACTION_DOWN, 10f, 10f)
        // Down at (10, 10) then move to (60, 80) is a drag of (50, 70), so the container must
        // shift by exactly that much.
        touch(MotionEvent.ACTION_MOVE, 60f, 80f)
        touch(MotionEvent.ACTION_UP, 60f, 80f)
        assertEquals(x + 50f, container.x)
        assertEquals(y + 70f, container.y)
        // The latest dialog is unchanged, so a drag that ends away from its start opens no menu.
        assertSame(shown, ShadowDialog.getLatestDialog())
    }

    /**
     * Writes the file into storage/Download, picks Import from the save menu, then answers the
     * picker with a media URI whose path /Download/name HostMedia resolves back to that file.
     */
    private fun importSave(name: String, content: String) {
        File(storage, "Download/$name").apply { parentFile!!.mkdirs() }.writeText(content)
        click(R.id.btn_save)
        pick(0)
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        val picked = Uri.Builder().scheme("content").authority("media").appendEncodedPath("Download").appendPath(name).build()
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(picked))
        idle()
    }

    @Test
    fun importsSaveIntoGameAndDocuments() {
        // Registers the fake under the "media" authority so both the picked URIs and the
        // MediaStore inserts reach it.
        Robolectric.setupContentProvider(HostMedia::class.java, "media")
        importSave("file2.rpgsave", "N4Ig'x")
        assertEquals("N4Ig'x", File(saves, "file2.rpgsave").readText())
        assertEquals("N4Ig'x", File(documents, "file2.rpgsave").readText())
        // The import also puts the content into page storage under 'RPG File2', escaping its quote
        // so the script stays valid, then reloads the page once.
        assertTrue(scripts.single().contains("localStorage.setItem('RPG File2', 'N4Ig\\'x')"))
        assertEquals(1, shadowOf(webView).reloadInvocations)
        assertEquals("File save đã được cập nhật thành công!", ShadowToast.getTextOfLatestToast())

        // A name without .rpgsave is refused by the display name alone.
        importSave("notes.txt", "x")
        assertEquals("Chỉ chấp nhận file có đuôi .rpgsave", ShadowToast.getTextOfLatestToast())
        // A name holding ../ must end in the error toast; the save folder must still hold only
        // file2.rpgsave and nothing may land beside it.
        importSave("../evil.rpgsave", "x")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Lỗi khi nhập file save: "))
        assertEquals(listOf("file2.rpgsave"), saves.list()!!.toList())
        assertFalse(File(saves.parentFile, "evil.rpgsave").exists())

        // Below Q the copy into public Documents needs the storage permission, asked before picking.
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is a static field, so it is set to P here and restored in finally so later tests
        // see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        try {
            click(R.id.btn_save)
            pick(0)
            val asked = shadowOf(activity).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), asked.requestedPermissions.toList())
            // Granting the permission lets the flow continue to the file chooser.
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
            assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivityForResult.intent.action)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test
    fun downloadsBothSaveFoldersAsSharedZip() {
        click(R.id.btn_save)
        pick(1)
        // With no save files in either folder, download only shows a toast.
        assertEquals("Không có file save nào để tải xuống!", ShadowToast.getTextOfLatestToast())

        File(saves.apply { mkdirs() }, "file1.rpgsave").writeText("a")
        File(documents.apply { mkdirs() }, "file3.rpgsave").writeText("b")
        click(R.id.btn_save)
        pick(1)
        // The share goes through a chooser wrapping an intent whose stream is a FileProvider URI
        // for save_backup.zip in external files; entries keep their folder names, save/ and
        // RPG_Save/.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val uri = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.cysalia.only.provider", uri.authority)
        val zip = File(activity.getExternalFilesDir(null), "save_backup.zip")
        assertTrue(uri.path!!.endsWith("/save_backup.zip"))
        ZipFile(zip).use { z ->
            assertEquals(setOf("save/file1.rpgsave", "RPG_Save/file3.rpgsave"), z.entries().toList().map { it.name }.toSet())
        }
    }
}
