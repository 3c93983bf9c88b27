/*
 * Passes a URL and extras straight to the TypedBundle constructor and adds nothing of its own.
 */
package app.intent;

import payload.TypedBundle;

import android.os.Bundle;

public final class LinkedRequest extends TypedBundle {

    public LinkedRequest(String url, Bundle extras) {
        super(url, extras);
    }
}
