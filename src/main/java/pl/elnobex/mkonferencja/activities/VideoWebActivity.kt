/*
 * Shows an HTML embed snippet from the "data" intent extra in a WebView with JavaScript on.
 * onCreate stretches numeric width and height attributes to 100%. For Twitch player embeds it
 * takes the parent parameter as the base URL and turns off fullscreen before loading with that
 * base; any other snippet loads as plain data. RefreshWebViewClient mirrors page loading onto the
 * swipe-refresh spinner, whose pull gesture is off, and views are looked up through a lazily
 * filled cache keyed by id.
 */
package pl.elnobex.mkonferencja.activities

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.ui.callbacks.ChatActivity2
import pl.mkonferencja.kikeevents.R

class VideoWebActivity : ChatActivity2() {

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.slide_from_left_to_center, R.anim.slide_from_center_to_right)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {

        setContentView(R.layout.activity_video_web)

        super.onCreate(savedInstanceState)

        (getCachedView(R.id.swipeRefreshLayoutWeb) as SwipeRefreshLayout?)?.setEnabled(false)

        val webSettings = (getCachedView(R.id.webView) as WebView?)?.getSettings()

        webSettings?.javaScriptEnabled = true
        webSettings?.domStorageEnabled = true
        (getCachedView(R.id.webView) as WebView).setBackgroundColor(Color.TRANSPARENT)
        // safeBrowsingEnabled exists only from API 26, hence the version check.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            webSettings?.safeBrowsingEnabled = true
        }
        (getCachedView(R.id.webView) as WebView).webViewClient = RefreshWebViewClient()

        // Case is ignored, so width='640' becomes width="100%". Only quoted digits match, so
        // width="50%" stays as it is.
        var data = intent.getStringExtra("data")?.let { Regex(pattern = "width=[\"'][0-9]+[\"']", option = RegexOption.IGNORE_CASE).replace(it, "width=\"100%\"") }
        data = data?.let { Regex(pattern = "height=[\"'][0-9]+[\"']", option = RegexOption.IGNORE_CASE).replace(it, "height=\"100%\"") }

        var baseUrl = ""

        if (data != null) {
            // Twitch embeds: the parent parameter becomes the base URL
            if (data.contains("player.twitch.tv/")) {

                baseUrl = data.substring(data.indexOf("parent=", 0))
                baseUrl = baseUrl.substring(0, baseUrl.indexOf('"'))
                baseUrl = baseUrl.replace("parent=", "")

                // A value that already contains http is kept as given.
                if (!baseUrl.contains("http")) {
                    baseUrl = "https://$baseUrl"
                }
            }
        }

        if (baseUrl.isNotEmpty()) {
            // Only the exact text allowfullscreen="true" is changed; the base URL also serves as
            // the history URL.
            data = data?.replace("allowfullscreen=\"true\"", "allowfullscreen=\"false\"")
            (getCachedView(R.id.webView) as WebView?)?.loadDataWithBaseURL(baseUrl, "<html><body>" + data + "</body></html>", "text/html", "utf-8", baseUrl)
        } else {
            (getCachedView(R.id.webView) as WebView?)?.loadData(("<html><body>" + data + "</body></html>").replace("#", "%23"), "text/html", "utf-8")
        }
    }

    /**
     * Inner so it can call the activity's getCachedView; the spinner turns on when a page starts
     * and off when it finishes.
     */
    inner class RefreshWebViewClient : WebViewClient() {

        override fun onPageFinished(view: WebView?, url: String?) {
            (getCachedView(R.id.swipeRefreshLayoutWeb) as SwipeRefreshLayout?)?.isRefreshing = false
            super.onPageFinished(view, url)
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            (getCachedView(R.id.swipeRefreshLayoutWeb) as SwipeRefreshLayout?)?.isRefreshing = true
            super.onPageStarted(view, url, favicon)
        }
    }

    var viewCache: HashMap<Int, View?>? = null

    /**
     * Same lazy cache from id to view: a miss, including a stored null, falls back to
     * findViewById.
     */
    fun getCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!![id]
        if (view == null) {
            view = findViewById(id)
            viewCache!![id] = view
        }
        return view
    }

}
