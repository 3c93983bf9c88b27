/*
 * Mutable link content: title and body start as empty strings, while the URI and the remaining
 * strings start null.
 */
package app.intent;

import android.net.Uri;

public final class LinkPayload {
    public String title = "";
    public String body = "";
    public Uri imageUri;
    public String kind;
    public String target;
    public String label;
    public String subtitle;
}
