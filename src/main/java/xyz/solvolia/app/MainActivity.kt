/*
 * Shows the tracker's web page (site_url), whose JavaScript interface "Reminders" hands on to
 * Reminders. The "open" extra of a tapped notification opens the page at #<reminder id>.
 */
package xyz.solvolia.app

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebView

class MainActivity : Activity() {
    private lateinit var web: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.addJavascriptInterface(Bridge(), "Reminders")
        setContentView(web)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !Reminders.allowed(this)) {
            requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 1)
        }
        // Alarms don't outlive a restart of the device or the app.
        Reminders.scheduleAll(this)
        open(intent)
    }

    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); open(intent) }

    private fun open(intent: Intent) {
        web.loadUrl(getString(R.string.site_url) + (intent.getStringExtra("open")?.let { "#$it" } ?: ""))
    }

    inner class Bridge {
        @JavascriptInterface fun raw(): String = Reminders.raw(this@MainActivity)
        @JavascriptInterface fun save(json: String) = Reminders.save(this@MainActivity, json)
        @JavascriptInterface fun setDone(json: String) = Reminders.setDone(this@MainActivity, json)
    }
}
