/*
 * Searches the app's base APK and then each split APK for an entry named lib/<abi>/<libName>, and
 * returns the first match together with the ZipFile it came from. Each source is opened with up to
 * five attempts, and a source that never opens is skipped. ABIs are checked in the order given. On
 * a match the zip is left open and handed to the caller in the result, who must close it;
 * closeQuietly fits that use. Zips with no match are closed before the next source is tried, and
 * the method returns null when nothing matches.
 */
package app.apk;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import androidx.recyclerview.widget.c_2;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import nativelib.NativeLibraryEntry;

public class NativeLibraryFinder {
    private static final String LIB_DIR = "lib";

    public static NativeLibraryEntry findLibraryInApk(Context context, String[] abis, String libName) {
        NativeLibraryEntry result = null;

        // 主 APK 加上所有 split APK
        ApplicationInfo app = context.getApplicationInfo();
        // The base APK goes at index 0, so it is searched before any split; with two splits the
        // array holds three paths.
        String[] sources;
        if (app.splitSourceDirs == null || app.splitSourceDirs.length == 0) {
            sources = new String[]{ app.sourceDir };
        } else {
            sources = new String[app.splitSourceDirs.length + 1];
            sources[0] = app.sourceDir;
            System.arraycopy(app.splitSourceDirs, 0, sources, 1, app.splitSourceDirs.length);
        }

        ZipFile apk = null;

        // 在 APKs 上循环;
        forEachSource:
        for (String source : sources) {
            // A zip left from the previous APK is closed; it must not stand in for this one.
            apk = null;

            // 最多尝试打开 5 次

            for (int j = 0; j < 5; j++){
                try {
                    // Any IOException is swallowed; if all five attempts fail, apk stays null and
                    // the check below skips this source.
                    apk = new ZipFile(new File(source), ZipFile.OPEN_READ);
                    break;
                } catch (IOException e) {
                }
            }
            if (apk == null) continue;

            // 最多查找 5 次
            for (int i = 0; i < 5; i++) {

                // 在 ABIs 上循环:
                for (String abi : abis) {
                    // For example, abi "arm64-v8a" and libName "libfoo.so" give
                    // "lib/arm64-v8a/libfoo.so" where separatorChar is '/'.
                    String entryName = LIB_DIR + File.separatorChar + abi + File.separatorChar + libName;

                    c_2.G("Looking for %s in APK %s...", new Object[]{entryName, source});
                    ZipEntry entry = apk.getEntry(entryName);

                    // The first ABI with an entry wins, so the order of abis sets the preference.
                    if (entry != null) {
                        result = new NativeLibraryEntry();
                        result.zipFile = apk;
                        result.entry = entry;
                        // The labeled break skips the close below, so the zip stays open for the
                        // returned entry.
                        break forEachSource;
                    }
                } // ABIs 循环. 
            }

            try {
                apk.close();
            } catch (IOException ignored) {
            }
        } // APKs 循环. 

        return result;
    }

    /**
     * A null argument is ignored, and an IOException from close is discarded.
     */
    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }

        } catch (IOException ignored) {
        }
    }
}
