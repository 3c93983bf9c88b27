/*
 * Mutable pair of an open APK zip and the native library entry inside it.
 */
package nativelib;

import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A native library found inside an APK; the caller extracts the entry, then closes the zip.
 */
public final class NativeLibraryEntry {
    /**
     * The caller closes this after extracting the entry.
     */
    public ZipFile zipFile;
    public ZipEntry entry;
}
