// Stand-in for the Facebook SDK's MetadataViewObserver (automatic advanced matching): collects the text of the views it is asked to process.
package com.facebook.appevents.aam;

import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public final class MetadataViewObserver {
    public final List<String> matched = new ArrayList<>();

    // R8 accessor of the private process(View) the SDK posts for each changed view.
    public static void a(View view, MetadataViewObserver observer) {
        observer.process(view);
    }

    private void process(View view) {
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString().trim().toLowerCase();
            // Keeps every non-empty text; the SDK instead matches it against advanced-matching
            // rules.
            if (!text.isEmpty()) matched.add(text);
        }
    }
}
