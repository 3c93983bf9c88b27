// Stands in for flutter_pag_plugin's DataLoadHelper; c() (minified) hands out its one shared instance.
package com.example.flutter_pag_plugin;

public final class DataLoadHelper {
    private static final DataLoadHelper INSTANCE = new DataLoadHelper();

    public static DataLoadHelper c() {
        return INSTANCE;
    }
}
