// Stand-in for the Facebook SDK's ImageResponse: a downloaded profile picture or the error.
package com.facebook.internal;

import android.graphics.Bitmap;

public class ImageResponse {
    private final Exception error;
    private final Bitmap bitmap;

    /**
     * Takes no image request or cached-redirect flag, unlike the SDK's constructor.
     */
    public ImageResponse(Exception error, Bitmap bitmap) {
        this.error = error;
        this.bitmap = bitmap;
    }

    public Exception getError() { return error; }
    public Bitmap getBitmap() { return bitmap; }
}
