/*
 * Runs an in-app web browser that checks addresses against user-edited blocked and allowed lists
 * held in Settings. Typed addresses go through load, which turns plain text into a search and
 * otherwise asks isAllowed; links clicked inside a page go through the WebViewClient, which also
 * asks isAllowed. When a url fails, isAllowed replaces the page with a local notice whose link
 * carries an about:blank# fragment, and the client turns a click on that link into the matching
 * list-editing dialog. The address bar text is saved and restored across recreation, and while a
 * challenge is set the list editors are disabled and JavaScript cannot be switched on.
 */
package com.fenvalix.ddc.activity

import android.os.Bundle
import android.text.TextUtils
import android.util.Patterns
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.URLUtil
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.fenvalix.common.logging.Logger
import com.fenvalix.ddc.R
import com.fenvalix.ddc.context.AppContext
import com.fenvalix.ddc.context.Settings
import com.fenvalix.ddc.service.ChallengeService
import com.fenvalix.ddc.view.ToolbarUtil
import java.net.URI
import java.net.URLEncoder

class BrowserActivity : AppCompatActivity() {

    override fun onStart() {
        super.onStart()
        Logger.logInfo("Browser: onStart() ")
    }

    override fun onStop() {
        super.onStop()
        Logger.logInfo("Browser: onStop() ")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // While ChallengeService reports it is running, the screen is not kept open in
        // multi-window mode.
        if (isInMultiWindowMode && ChallengeService.isRunning()) {
            Logger.logInfo("BrowserActivity: isMultiWindow")
            this.finish()
        }

        Logger.logInfo("Browser: onCreate() " + savedInstanceState)
        val settings = Settings(this)

        setContentView(R.layout.activity_browser)
        ToolbarUtil.apply(this)

        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_cancel)

        val webview = findViewById<WebView>(R.id.webview)

        // The WebView starts with the stored JavaScript choice; the menu toggle later changes both
        // the setting and this flag.
        webview.settings.javaScriptEnabled = settings.isDetoxBrowserJavascript

        val progress = findViewById<View>(R.id.progress)
        val webviewUrl = findViewById<TextView>(R.id.webviewUrl)
        webview.webViewClient = object : WebViewClient() {
            // Returning true means this client handled the navigation itself, either by loading
            // the url or by leaving the notice page that isAllowed put up.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                val split = url.split('/')
                val address = if (split.size > 2) split[2] else null
                val msg = "Browser: block $url -> address: $address"
                Logger.logInfo(msg)

                // These fragments are the links on the notice pages built by loadBlocked and
                // loadAllowed; returning false lets the WebView follow the blank page while the
                // dialog opens.
                if ("about:blank#blocked" == url) {
                    showBlockedUrlList()
                    return false
                } else if ("about:blank#allowed" == url) {
                    showAllowedUrlList()
                    return false
                }

                if (!isAllowed(url)) {
                    return true
                }

                view.loadUrl(url)
                progress.visibility = View.VISIBLE
                return true
            }

            // Hides the spinner that load and shouldOverrideUrlLoading show, then updates the
            // address bar, strips media if set, and relabels the block menu item.
            override fun onPageFinished(web: WebView, url: String) {
                progress.visibility = View.GONE
                web.url?.let {
                    // Notice pages are loaded with loadData and the list links go to about:blank,
                    // so skipping these keeps the address bar on the last real address, which is
                    // also what gets saved for a restore.
                    if (!it.startsWith("data:") && !it.startsWith("about:blank")) {
                        webviewUrl.setText(it)
                    }
                }

                // Each selector is removed in a separate script, so a failure in one does not stop
                // the others.
                if (AppContext.settings().isDetoxBrowserNoVideo) {
                    web.runScript(
                        """var els = document.querySelectorAll('#player');
[].forEach.call(els, function(el) {el.parentNode.removeChild(el)});""",
                        """var els = document.querySelectorAll('video');
[].forEach.call(els, function(el) {el.parentNode.removeChild(el)});""",
                        """var els = document.querySelectorAll('.player');
[].forEach.call(els, function(el) {el.parentNode.removeChild(el)});""",
                        """var els = document.querySelectorAll('canvas');
[].forEach.call(els, function(el) {el.parentNode.removeChild(el)});""",
                        """var els = document.querySelectorAll('*[name = "player"]');
[].forEach.call(els, function(el) {el.parentNode.removeChild(el)});"""
                    )
                }

                if (AppContext.settings().isDetoxBrowserNoImg) {
                    web.runScript(
                        """var els = document.querySelectorAll('img');
[].forEach.call(els, function(el) {el.parentNode.removeChild(el)});"""
                    )
                }

                // menuBlock is null until the options menu is created, and a missing or unparsable
                // url throws, which is ignored so the label just stays as it was.
                try {
                    val host = URI(webview.findViewById<WebView>(R.id.webview).url).host
                    menuBlock?.title = getString(R.string.block) + " " + host
                } catch (e: Exception) {
                }
            }
        }

        // A restored bundle holds the address bar text from onSaveInstanceState; without it the
        // browser opens the stored home page.
        if (savedInstanceState == null || savedInstanceState.getString("url") == null) {
            Logger.logInfo("Browser: Nothing restore")
            load(settings.detoxBrowserHomeUrl)
        } else {
            val url = savedInstanceState.getString("url", settings.detoxBrowserHomeUrl).toString()
            Logger.logInfo("Browser: Restoring $url")
            load(url)
        }

        findViewById<EditText>(R.id.webviewUrl).setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_GO) {
                load(v.text.toString())
            }
            // Returning false leaves the keyboard action to its default handling after the load
            // starts.
            false
        }
    }

    /**
     * Kept so onPageFinished can put the current host in the block item title and the JavaScript
     * toggle can update its check mark.
     */
    var menuBlock: MenuItem? = null
    var menuJavascript: MenuItem? = null

    /**
     * Runs each script on its own and logs what it returned, which helps when a selector matches
     * nothing.
     */
    fun WebView.runScript(vararg lines: String) {
        lines.forEach { script ->
            this.evaluateJavascript(script) { result ->
                Logger.logInfo("JavaScript: $script - $result")
            }
        }
    }

    /**
     * Back steps through the WebView history first and only leaves the activity when there is
     * none.
     */
    override fun onBackPressed() {
        if (findViewById<WebView>(R.id.webview).canGoBack()) {
            findViewById<WebView>(R.id.webview).goBack()
        } else {
            super.onBackPressed()
        }
    }

    fun load(url: String) {
        Logger.logInfo("Browser: Loading $url")
        findViewById<View>(R.id.progress).visibility = View.VISIBLE
        var urlString = url
        if (!url.startsWith("http")) {
            urlString = "https://$url";
        }
        // The search fallback checks the raw blocked-list text for "google.com" and uses Brave
        // search when it is present, so a blocked engine is not opened by a search.
        if (!Patterns.WEB_URL.matcher(urlString).matches() && (!AppContext.settings().detoxBrowserBlockedUrls.contains("google.com"))) {
            urlString = "https://www.google.com/search?q=" + URLEncoder.encode(url, "UTF-8")
            findViewById<WebView>(R.id.webview).loadUrl(urlString)
        } else {
            // Search urls are loaded directly without going through isAllowed; only a real address
            // is checked first.
            if (!Patterns.WEB_URL.matcher(urlString).matches()) {
                urlString = "https://search.brave.com/search?q=" + URLEncoder.encode(url, "UTF-8")
                findViewById<WebView>(R.id.webview).loadUrl(urlString)
            } else if (isAllowed(urlString)) {
                findViewById<WebView>(R.id.webview).loadUrl(urlString)
            }
        }
    }

    companion object {
        const val PACKAGE_NAME = "com.fenvalix.detoxbrowser"

        /**
         * These values become the fragment of the notice link, giving the exact strings
         * "about:blank#blocked" and "about:blank#allowed" that shouldOverrideUrlLoading compares
         * against.
         */
        const val BLOCKED_LIST_URL = "blocked"

        const val ALLOWED_LIST_URL = "allowed"
    }

    /**
     * The url is HTML-encoded before it is put into the page, so a url containing markup is shown
     * as text.
     */
    private fun loadBlocked(url: String) {
        Logger.logInfo("Browser: load blocked")
        findViewById<WebView>(R.id.webview).loadData(
            "<body><h2>" + getString(R.string.blocked_message) + " '" + TextUtils.htmlEncode(url) + "'</h2><p><a href=\"about:blank#" + BLOCKED_LIST_URL + "\">" + getString(
                R.string.blocked_url
            ) + "</a></p></body>", "text/html", "UTF-8"
        )
    }

    private fun loadAllowed(url: String) {
        val html =
            "<body><h2>" + getString(R.string.blocked_message) + " '" + TextUtils.htmlEncode(url) + "'</h2><p><a href=\"about:blank#" + ALLOWED_LIST_URL + "\">" + getString(
                R.string.blocked_url
            ) + "</a></p></body>"
        Logger.logInfo("Browser: load allowed $html")
        findViewById<WebView>(R.id.webview).loadData(
            html, "text/html", "UTF-8"
        )
    }

    // Shows a notice instead of the url if it is blocked, a blocked video, or not on the allowed list
    private fun isAllowed(url: String?): Boolean {
        // Checks run in order: blocked hosts, then video sites when the no-video setting is on,
        // then the allowed list. The first failure loads a notice page and returns false, so
        // callers only need to skip their own load.
        val settings = Settings(this)
        if (url != null) {
            val list: List<String> = settings.detoxBrowserBlockedUrls.split("\n")
            for (host in list) {
                // Matching is by substring on the whole url, so a line "tube" also blocks any url
                // containing it; blank lines are ignored.
                if (host.trim().isNotEmpty() && url.contains(host.trim())) {
                    Logger.logInfo("Browser: blocked $url -> address: $url ?? $host ")
                    loadBlocked(url)
                    return false;
                }
            }

            if (settings.isDetoxBrowserNoVideo) {
                if (url.contains("youtube.com")) {
                    Logger.logInfo("Browser: block video $url -> address: $url")
                    loadBlocked(url)
                    return false
                } else if (url.contains("google.") && url.contains("/search") && url.contains("&tbm=vid")) {
                    Logger.logInfo("Browser: block video $url -> address: $url")
                    loadBlocked(url)
                    return false
                }
            }

            Logger.logInfo("Browser: NOT blocked")

            // A null list skips this step; otherwise the url passes only if it contains "google"
            // or one of the non-blank lines, so search pages stay reachable.
            if (settings.detoxBrowserAllowedUrls != null) {
                val list: List<String> = settings.detoxBrowserAllowedUrls.split("\n")
                var allow = false
                for (host in list) {
                    if (url.contains("google") || (host.trim().isNotEmpty() && url.contains(host.trim()))) {
                        allow = true
                    }
                    Logger.logInfo("Browser: allowed $url -> address: $url ?? $host allowed $allow")
                }
                if (!allow) {
                    loadAllowed(url)
                    return false;
                }
            }
        }
        return true
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The address bar text is saved rather than the WebView url, which means a typed address
        // is restored and run through load again.
        val url = findViewById<TextView>(R.id.webviewUrl)?.text?.toString()
        outState.putString("url", url)
        super.onSaveInstanceState(outState)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val settings = Settings(this)
        menuInflater.inflate(R.menu.menu_browser, menu)
        menuJavascript = menu.findItem(R.id.javascript);
        // The menu is created after onCreate, so the check mark is read from Settings here.
        menuJavascript!!.isChecked = settings.isDetoxBrowserJavascript;
        menuBlock = menu.findItem(R.id.blockAdd);
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val settings = Settings(this)
        when (item.itemId) {
            android.R.id.home -> {
                this.finish()
            }
            R.id.block -> {
                showBlockedUrlList()
            }
            R.id.blockAdd -> {
                try {
                    // Adds the current page host to the blocked list; recreate then saves the
                    // address bar and reloads it through load, where the new entry blocks it.
                    val host = URI(findViewById<WebView>(R.id.webview).url).host
                    AppContext.settings().addBlockedUrl(host)
                    recreate()
                } catch (e: Exception) {
                }
            }
            R.id.allow -> {
                showAllowedUrlList()
            }
            R.id.home -> {
                load(settings.detoxBrowserHomeUrl)
            }
            R.id.set_home -> {
                showSetHomeDialog()
            }
            R.id.javascript -> {
                // Toggles from the stored value rather than the menu check state.
                val isChecked = !settings.isDetoxBrowserJavascript
                // During a challenge, JavaScript may be turned off but not turned back on.
                if (settings.currentChallenge != null && !settings.isDetoxBrowserJavascript) {
                    Toast.makeText(this, R.string.active_challenge, Toast.LENGTH_LONG).show()
                    return true
                }
                settings.isDetoxBrowserJavascript = isChecked

                if (menuJavascript != null) {
                    menuJavascript!!.isChecked = isChecked
                }

                findViewById<WebView>(R.id.webview).settings.javaScriptEnabled = isChecked
            }
        }
        return true
    }

    private fun showBlockedUrlList() {
        val settings = Settings(this)
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_edit, null) as ViewGroup

        // The dialog still opens while a challenge is set, but the edit field is disabled, so the
        // value written back on dismiss is unchanged.
        if (settings.currentChallenge != null) {
            Toast.makeText(this, R.string.blocked_cannot_change, Toast.LENGTH_LONG).show()
        }

        val builder = MaterialAlertDialogBuilder(this)
            .setView(dialogView)
            .setTitle(R.string.blocked_url)
        builder.setPositiveButton(R.string.ok, null);

        val edit = dialogView.findViewById<EditText>(R.id.edit)
        edit.isEnabled = (settings.currentChallenge == null)
        edit.setText(settings.detoxBrowserBlockedUrls, TextView.BufferType.EDITABLE)
        val dialog = builder.show()

        // Saved on dismiss, so the OK button isn't required
        dialog!!.setOnDismissListener {

            // save list to settings
            settings.detoxBrowserBlockedUrls = edit.text.toString();
        }
    }

    private fun showAllowedUrlList() {
        val settings = Settings(this)
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_edit, null) as ViewGroup

        // Same rules as the blocked list: read-only during a challenge and saved on every dismiss.
        if (settings.currentChallenge != null) {
            Toast.makeText(this, R.string.blocked_cannot_change, Toast.LENGTH_LONG).show()
        }

        val builder = MaterialAlertDialogBuilder(this)
            .setView(dialogView)
            .setTitle(R.string.allowed_url)
        builder.setPositiveButton(R.string.ok, null);

        val edit = dialogView.findViewById<EditText>(R.id.edit)
        edit.isEnabled = (settings.currentChallenge == null)
        edit.setText(settings.detoxBrowserAllowedUrls, TextView.BufferType.EDITABLE)
        val dialog = builder.show()

        // Saved on dismiss, so the OK button isn't required
        dialog!!.setOnDismissListener {

            // save list to settings
            settings.detoxBrowserAllowedUrls = edit.text.toString();
        }
    }

    private fun showSetHomeDialog() {
        val settings = Settings(this)
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_edit_single_line, null) as ViewGroup
        val builder = MaterialAlertDialogBuilder(this)
            .setView(dialogView)
            .setTitle(R.string.home_page)
        builder.setPositiveButton(R.string.ok, null);

        val edit = dialogView.findViewById<EditText>(R.id.edit)
        edit.setText(settings.detoxBrowserHomeUrl, TextView.BufferType.EDITABLE)
        val dialog = builder.show()

        // Saved on dismiss, so the OK button isn't required
        dialog!!.setOnDismissListener {

            // save home page if valid
            val url = edit.text.toString();
            if (URLUtil.isValidUrl(url)) {
                settings.detoxBrowserHomeUrl = url
            } else {
                Toast.makeText(this, "$url not valid!", Toast.LENGTH_LONG).show()
            }
        }
    }
}
