/*
 * Shows a web page in a WebView inside a pull-to-refresh layout and routes the page's file uploads
 * to a photo picker. View setup builds the picker, turns on JavaScript and DOM storage, attaches
 * the page and chrome clients, and loads currentUrl with the spinner already on. The chrome client
 * stores the WebView's upload callback in filePathCallback and opens the picker; the picker
 * callbacks then answer it with a file URI or null and clear it. The page client drives the
 * spinner, hides one page element after each load and hands mailto links to other apps.
 */
package app.ui.screens

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.photo.PhotoPicker
import app.sync.AppUtils
import pl.mkonferencja.kikeevents.R
import java.io.File
import java.util.UUID

class WebFragment : Fragment() {
    /**
     * Address loaded at view creation and on each pull to refresh; when it is null, an empty
     * string is loaded instead.
     */
    var currentUrl: String? = null
    var mediaPicker: PhotoPicker? = null
    /**
     * Pending upload answer for the WebView; it is set to null after each reply so that it is
     * answered at most once.
     */
    var filePathCallback: ValueCallback<Array<Uri>>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_web, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.mediaPicker = PhotoPicker.Companion.createForFragment(
            this,
            "${UUID.randomUUID()}.jpeg",
            callback = object : PhotoPicker.PickerCallback {
                override fun onRecordVideo() {
                    filePathCallback?.onReceiveValue(null)
                    filePathCallback = null
                }

                override fun onImageReady(bitmap: Bitmap?, filePath: String) {
                    // The picker's file path is wrapped as a file scheme URI, the form the
                    // WebView's chooser callback takes.
                    val uris = arrayOf(Uri.fromFile(File(filePath)))
                    filePathCallback?.onReceiveValue(uris)
                    filePathCallback = null
                }

                override fun onVideoReady(bitmap: Bitmap?, filePathImage: String, filePathVideo: String) {
                    AppUtils.requireValidPaths(filePathImage, filePathVideo)
                }

                override fun onDismiss() {
                    // Dismissing the picker answers null, which the WebView treats as a cancelled
                    // upload.
                    filePathCallback?.onReceiveValue(null)
                    filePathCallback = null
                }

                override fun onProgress(progress: Double) {}

                override fun onComplete() {}

                override fun onStart() {}
            })
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayoutWeb)
            .setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
                override fun onRefresh() {
                    val webView = this@WebFragment.view?.findViewById<WebView?>(R.id.webView)
                    if (webView != null) {
                        webView.loadUrl(if (currentUrl != null) currentUrl!! else "")
                    }
                }
            })
        val webView = requireView().findViewById<WebView?>(R.id.webView)
        val ws = webView?.settings
        ws?.javaScriptEnabled = (true)
        ws?.domStorageEnabled = (true)
        ws?.javaScriptCanOpenWindowsAutomatically = (true)
        // Safe Browsing settings exist only from API 26, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && ws != null) {
            ws.safeBrowsingEnabled = true
        }
        val webViewClient = PageViewClient()
        val webView2 = requireView().findViewById<WebView?>(R.id.webView)
        webView2?.webViewClient = (webViewClient)
        val webChromeClient = FileChooserChromeClient()
        val webView3 = requireView().findViewById<WebView?>(R.id.webView)
        webView3?.setWebChromeClient(webChromeClient)
        val swipe3 = requireView().findViewById<SwipeRefreshLayout?>(R.id.swipeRefreshLayoutWeb)
        // The spinner is switched on before the first load; onPageStarted sets it again and
        // onPageFinished clears it.
        swipe3?.isRefreshing = true
        val webView4 = requireView().findViewById<WebView?>(R.id.webView)
        webView4?.loadUrl(if (currentUrl != null) currentUrl!! else "")
    }

    inner class FileChooserChromeClient : WebChromeClient() {
        override fun onShowFileChooser(
            webView: WebView,
            filePathCallback: ValueCallback<Array<Uri>>,
            fileChooserParams: FileChooserParams
        ): Boolean {
            // Any earlier pending upload is cancelled with null before the new callback replaces
            // it, so the page is never left waiting on the old one.
            this@WebFragment.filePathCallback?.onReceiveValue(null)
            this@WebFragment.filePathCallback = filePathCallback
            this@WebFragment.mediaPicker?.showOptionsDialog()
            // Returning true tells the WebView that this fragment will answer the callback itself.
            return true
        }
    }

    inner class PageViewClient : WebViewClient() {
        override fun onPageFinished(view: WebView?, url: String?) {

            val webView = this@WebFragment.view?.findViewById<WebView?>(R.id.webView)
            // After every finished load, a script hides the page element whose id is android-app.
            webView?.loadUrl("javascript:(function(){ document.getElementById('android-app').style.display='none';})()")
            val swipe2 = this@WebFragment.view?.findViewById<SwipeRefreshLayout?>(R.id.swipeRefreshLayoutWeb)
            swipe2?.isRefreshing = false
            super.onPageFinished(view, url)
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            val swipe = this@WebFragment.view?.findViewById<SwipeRefreshLayout?>(R.id.swipeRefreshLayoutWeb)
            swipe?.isRefreshing = true
            super.onPageStarted(view, url, favicon)
        }

        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            var target: String? = null
            if (request != null) {
                if (request.url != null) {
                    target = request.url.toString()
                }
            }
            // mailto links open in an external app through an ACTION_VIEW intent; returning true
            // keeps the WebView from loading them.
            if (target != null && target.startsWith("mailto:")) {
                if (view != null) {
                    if (view.context != null) {
                        view.context.startActivity(
                            Intent(Intent.ACTION_VIEW, request?.url)
                        )
                    }
                }
                return true
            }
            // Other links get the default handling, which lets the WebView load them itself.
            return super.shouldOverrideUrlLoading(view, request)
        }
    }

    companion object {
        const val defaultCode = 0
    }
}
