/*
 * Tests NativeLibraryFinder.findLibraryInApk against real zip files built in a temporary folder.
 * The files are reached through a context whose ApplicationInfo lists a base APK and optional
 * split APKs. The finder takes an ABI list and a library name and returns the entry it found with
 * its open zip file, or null.
 */
package app.apk

import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ApplicationInfo
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class NativeLibraryFinderTest {
    @get:Rule val dir = TemporaryFolder()

    private fun apk(name: String, vararg entries: String): String {
        val file = dir.newFile(name)
        ZipOutputStream(FileOutputStream(file)).use { zip ->
            for (entry in entries) {
                zip.putNextEntry(ZipEntry(entry))
                // Each entry's content is its own name, so bytes read back show which entry was
                // opened.
                zip.write(entry.toByteArray())
                zip.closeEntry()
            }
        }
        return file.path
    }

    private fun context(base: String, vararg splits: String): Context {
        val info = ApplicationInfo()
        info.sourceDir = base
        // With no splits the field is null, not an empty array, and the lookup below still returns
        // null rather than failing.
        info.splitSourceDirs = if (splits.isEmpty()) null else arrayOf(*splits)
        return object : ContextWrapper(RuntimeEnvironment.getApplication()) {
            override fun getApplicationInfo() = info
        }
    }

    @Test
    fun findsTheLibraryInASplitApk() {
        val base = apk("base.apk", "classes.dex")
        // The split lists armeabi-v7a before arm64-v8a, the reverse of the ABI list passed below,
        // so the result shows that the ABI list order wins.
        val split = apk("split_config.arm64_v8a.apk", "lib/armeabi-v7a/libgxfx.so", "lib/arm64-v8a/libgxfx.so")
        val found = NativeLibraryFinder.findLibraryInApk(context(base, split), arrayOf("arm64-v8a", "armeabi-v7a"), "libgxfx.so")!!
        // ABIs are tried in the order given.
        assertEquals("lib/arm64-v8a/libgxfx.so", found.entry.name)
        assertEquals(split, found.zipFile.name)
        // The zip is left open for the caller to extract from.
        assertEquals("lib/arm64-v8a/libgxfx.so", found.zipFile.getInputStream(found.entry).readBytes().decodeToString())
        // The returned zip is the caller's to close.
        NativeLibraryFinder.closeQuietly(found.zipFile)
    }

    @Test
    fun missingLibraryOrUnreadableApkGivesNull() {
        val base = apk("base.apk", "lib/x86/libother.so")
        assertNull(NativeLibraryFinder.findLibraryInApk(context(base), arrayOf("x86"), "libgxfx.so"))
        // A split that cannot be opened is skipped rather than searched with the closed base zip.
        val missing = File(dir.root, "gone.apk").path
        assertNull(NativeLibraryFinder.findLibraryInApk(context(base, missing), arrayOf("x86"), "libgxfx.so"))
    }
}
