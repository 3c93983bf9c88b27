// Stand-in for webview_flutter's pigeon error (R8 names kept): a code, a message and details.
package io.flutter.plugins.webviewflutter;

public class AndroidWebKitError extends RuntimeException {
    public final String a;
    public final String b;
    public final String c;

    public AndroidWebKitError(String code, String message, String details) {
        super(message);
        this.a = code;
        this.b = message;
        this.c = details;
    }
}
