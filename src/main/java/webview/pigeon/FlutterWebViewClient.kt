/*
 * Both shouldOverrideUrlLoading overloads, the request one and the deprecated string one, return
 * the same flag, so one setting covers navigation from either callback.
 */
package webview.pigeon

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/** The web view client Dart drives: whether it overrides URL loading is set from Dart. */
open class FlutterWebViewClient : WebViewClient() {
    /**
     * False by default, so the WebView loads every URL itself until the flag is changed.
     */
    var returnValueForShouldOverrideUrlLoading = false

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
        returnValueForShouldOverrideUrlLoading

    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean =
        returnValueForShouldOverrideUrlLoading
}
