/*
 * A login screen that skips itself while a saved login is under six hours old. Otherwise it posts
 * the entered credentials and, on the expected reply, records the time and opens WebViewActivity.
 * The only shared state is the "last_login_time" value in the "user_prefs" preferences, which is
 * written on successful login and on each resume while the session holds.
 */
package com.cysalia.only

import android.app.AlertDialog
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

class MainActivity : AppCompatActivity() {
    private lateinit var sharedPref: SharedPreferences
    private lateinit var usernameEditText: EditText
    private lateinit var passwordEditText: EditText
    private lateinit var loginButton: Button
    // One queue serves every login attempt; a queue per tap would leave its threads running.
    private val requestQueue by lazy { Volley.newRequestQueue(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val registerLink: TextView = findViewById(R.id.register_link)
        registerLink.setOnClickListener {
            val registerIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/get-password/"))
            startActivity(registerIntent)
        }

        val noteText: TextView = findViewById(R.id.note_text)
        noteText.setOnClickListener{
            AlertDialog.Builder(this@MainActivity)
                .setTitle("Note")
                .setMessage("- Password will change randomly.\n- After 6 hours of logging in, you will not need to log in again.\n- Remember to save your password.\n- If you enter the wrong password after logging in, please log in again.\n- If you fail to log in multiple times, please go back to the site and get a new password.\n- Make sure to get an account on portal.example.")
                .setPositiveButton("OK", null)
                .show()
        }

        // This must be set before checkSession runs, because that method reads sharedPref and the
        // lateinit field would otherwise throw.
        sharedPref = getSharedPreferences("user_prefs", MODE_PRIVATE)

        // On this early return the three view fields below are never set, so code reached after it
        // must not touch them.
        if (checkSession()) {
            val intent = Intent(this, WebViewActivity::class.java)
            startActivity(intent)
            finish()
            return
        }

        usernameEditText = findViewById(R.id.username)
        passwordEditText = findViewById(R.id.password)
        loginButton = findViewById(R.id.login_button)

        loginButton.setOnClickListener {
            val username = usernameEditText.text.toString()
            val password = passwordEditText.text.toString()

            // Only empty fields are refused, so a field of spaces still goes through.
            if (username.isNotEmpty() && password.isNotEmpty()) {
                sendLoginRequest(username, password)
            } else {
                Toast.makeText(this, "Please enter username and password", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (checkSession()) {
            // Rewriting the time here makes the six-hour window slide: resuming 5 hours after
            // login moves the expiry to 6 hours from now.
            updateLoginTime()
        }
    }

    private fun checkSession(): Boolean {
        val lastLoginTime = sharedPref.getLong("last_login_time", 0L)
        val currentTime = System.currentTimeMillis()
        // 6 * 60 * 60 * 1000 = 21,600,000, which fits in an Int and is widened when compared with
        // the Long difference.
        val sixHoursInMillis = 6 * 60 * 60 * 1000 // 6 hours in milliseconds

        Log.d("LoginCheck", "Last login time: $lastLoginTime, Current time: $currentTime")

        // A stored 0 means no login was ever recorded. A login 6 hours and 1 second ago gives
        // 21,601,000 > 21,600,000, so the session is over.
        return lastLoginTime != 0L && currentTime - lastLoginTime <= sixHoursInMillis
    }

    private fun updateLoginTime() {
        val editor = sharedPref.edit()
        editor.putLong("last_login_time", System.currentTimeMillis())
        editor.apply()
        Log.d("LoginCheck", "Updating last login time on resume")
    }

    private fun sendLoginRequest(username: String, password: String) {
        val url = "https://login-api.example/abc234.php"

        // Volley runs these listeners on the main thread, which lets them show toasts and start
        // activities directly.
        val stringRequest = object : StringRequest(Request.Method.POST, url,
            Response.Listener<String> { response ->
                if (response == "Login successful") {
                    updateLoginTime()

                    Log.d("LoginCheck", "Login successful, updating last login time")

                    val intent = Intent(this, WebViewActivity::class.java)
                    startActivity(intent)
                    finish()
                } else {
                    Toast.makeText(this, "Login Failed: $response", Toast.LENGTH_SHORT).show()
                }
            },
            Response.ErrorListener { error ->
                Toast.makeText(this, "Error: ${error.message}", Toast.LENGTH_SHORT).show()
            }) {
            override fun getParams(): MutableMap<String, String> {
                // These pairs are sent form-encoded as the POST body, and "type" is always "3".
                return hashMapOf("username" to username, "password" to password, "type" to "3")
            }
        }
        requestQueue.add(stringRequest)
    }
}
