// Stand-in for url_launcher's WebViewActivity: the in-app browser activity a "close action"
// broadcast finishes.
package io.flutter.plugins.urllauncher;

import android.app.Activity;

/**
 * Empty here; the plugin's activity shows the URL in a WebView and finishes on the close
 * broadcast.
 */
public class WebViewActivity extends Activity {
}
