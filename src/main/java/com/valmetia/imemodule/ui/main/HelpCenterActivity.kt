/*
 * Shows the bundled help page in a WebView under a simple back header, and answers every page
 * request from the app's assets instead of the network. onCreate builds the layout and locks down
 * the WebView settings. It sends navigation through localPage and resource loads through bundled,
 * then loads URL. Both the header arrow and the system back button call closePreviewOrFinish,
 * which first lets the page close its own preview. The web field is created in onCreate and torn
 * down in onDestroy.
 */
package com.valmetia.imemodule.ui.main

import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import androidx.activity.enableEdgeToEdge
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.io.ByteArrayInputStream
import java.io.IOException

class HelpCenterActivity : AppCompatActivity() {
    private lateinit var web: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.WHITE) }
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Pads the root by the system bar insets and consumes them, so under edge-to-edge
            // drawing the header and WebView stay clear of the bars.
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom); WindowInsetsCompat.CONSUMED
        }
        root.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(this@HelpCenterActivity.text("‹", 32).apply { gravity = Gravity.CENTER; contentDescription = "返回"; isFocusable = true; setOnClickListener { closePreviewOrFinish() } }, LinearLayout.LayoutParams(dp(52), dp(52)))
            addView(this@HelpCenterActivity.text("帮助中心", 20, weight = 700))
        })
        web = WebView(this).apply {
            settings.javaScriptEnabled = true; settings.allowFileAccess = false; settings.allowContentAccess = false
            // The WebView may not fetch from the network itself, so content reaches the page only
            // through the responses built in bundled.
            settings.blockNetworkLoads = true
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            settings.javaScriptCanOpenWindowsAutomatically = false
            settings.setSupportMultipleWindows(false)
            settings.builtInZoomControls = true
            settings.displayZoomControls = false
            settings.useWideViewPort = true
            settings.loadWithOverviewMode = true
            webViewClient = object : WebViewClient() {
                // Returning true cancels the navigation, so the only page a link can load is the
                // exact help index URL.
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) = !localPage(request.url)
                @Deprecated("Legacy WebView") override fun shouldOverrideUrlLoading(view: WebView, url: String) = !localPage(Uri.parse(url))
                override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest) = bundled(request.url)
                @Deprecated("Legacy WebView") override fun shouldInterceptRequest(view: WebView, url: String) = bundled(Uri.parse(url))
            }
            // The page's requests for protected resources such as camera or microphone are always
            // refused.
            webChromeClient = object : WebChromeClient() { override fun onPermissionRequest(request: PermissionRequest) { request.deny() } }
        }
        // A height of 0 with weight 1 makes the WebView fill all the space left under the header.
        root.addView(web, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
        web.loadUrl(URL)
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = closePreviewOrFinish()
        })
    }

    private fun closePreviewOrFinish() {
        // The callback receives the JSON-encoded result. It is the string true only when the page
        // defines closeHelpPreview and that function returns true. When the function is missing
        // the expression yields false, so the activity finishes.
        web.evaluateJavascript("window.closeHelpPreview ? window.closeHelpPreview() : false") { handled ->
            if (handled != "true" && !isFinishing) finish()
        }
    }
    /**
     * An explicit port, even 443, makes uri.port differ from -1, so the match fails.
     */
    private fun localPage(uri: Uri) = uri.scheme == "https" && uri.host == HOST && uri.port == -1 && uri.path == "/help/index.html"

    // Serves only allowed bundled help assets; everything else gets a 404 text response.
    private fun bundled(uri: Uri): WebResourceResponse {
        val path = uri.path.orEmpty()
        // Requests with another scheme, host or port, or with a path that HelpAssetPolicy rejects,
        // skip to the 404 response below.
        if (uri.scheme == "https" && uri.host == HOST && uri.port == -1 && HelpAssetPolicy.allowed(path)) try {
            // The type is chosen by suffix, and any other allowed path is labelled image/png.
            val type = when {
                path.endsWith(".html") -> "text/html"
                path.endsWith(".css") -> "text/css"
                path.endsWith(".js") -> "application/javascript"
                else -> "image/png"
            }
            // Dropping the leading slash makes /help/index.html open the asset help/index.html.
            // Images carry no text encoding. Every response limits scripts, styles and images to
            // this origin and turns off MIME sniffing.
            return WebResourceResponse(type, if (type == "image/png") null else "UTF-8", 200, "OK", mapOf("Content-Security-Policy" to "default-src 'none'; img-src 'self'; style-src 'self' 'unsafe-inline'; script-src 'self'; base-uri 'none'; form-action 'none'", "X-Content-Type-Options" to "nosniff"), assets.open(path.removePrefix("/")))
        } catch (_: IOException) { }
        return WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", emptyMap(), ByteArrayInputStream("帮助内容不可用，请更新应用后重试".toByteArray()))
    }
    /**
     * Stops loading and detaches the WebView from its parent before destroying it, all before
     * super.onDestroy runs.
     */
    override fun onDestroy() { web.stopLoading(); (web.parent as? ViewGroup)?.removeView(web); web.destroy(); super.onDestroy() }

    companion object { private const val HOST = "appassets.androidplatform.net"; private const val URL = "https://$HOST/help/index.html" }
}
