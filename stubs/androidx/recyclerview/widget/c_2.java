// Stands in for an R8-merged library holder (minified androidx.recyclerview.widget.c_2): a value slot
// and the ReLinker-style formatted debug log.
package androidx.recyclerview.widget;

import android.util.Log;

import java.util.Locale;

public class c_2 {
    public Object d;

    public static void G(String format, Object[] args) {
        Log.d("ReLinker", String.format(Locale.US, format, args));
    }
}
