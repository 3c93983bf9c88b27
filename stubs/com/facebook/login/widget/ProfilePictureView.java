// Stand-in for the Facebook SDK's ProfilePictureView: a frame showing the user's picture. Static a() is the
// SDK's synthetic accessor for applying a finished picture download.
package com.facebook.login.widget;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.facebook.internal.ImageResponse;

public class ProfilePictureView extends FrameLayout {
    private final ImageView image;

    public ProfilePictureView(Context context) {
        super(context);
        image = new ImageView(context);
        addView(image);
    }

    public static void a(ProfilePictureView view, ImageResponse response) {
        // A failed download keeps the picture shown before.
        if (response == null || response.getError() != null || response.getBitmap() == null) return;
        view.image.setImageBitmap(response.getBitmap());
    }
}
