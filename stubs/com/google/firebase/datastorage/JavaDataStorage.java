// Stand-in for Firebase's JavaDataStorage: its corruption handler (synthetic b) logs the corruption and
// answers with empty preferences to start over from.
package com.google.firebase.datastorage;

import android.util.Log;

import androidx.datastore.core.CorruptionException;

import java.util.HashMap;

public final class JavaDataStorage {
    private JavaDataStorage() {}

    public static Object b(Object storage, CorruptionException e) {
        Log.w("FirebaseDataStorage", "Preferences of " + storage + " are corrupted; starting empty.", e);
        return new HashMap<String, Object>();
    }
}
