// Stand-in for the Facebook SDK's ImageRequest: only its completion callback is used here.
package com.facebook.internal;

public class ImageRequest {
    public interface Callback {
        void onCompleted(ImageResponse response);
    }
}
