/*
 * Checks the StreamUseCases helpers that link a stream use case value to CameraX use case configs.
 * They decide whether a capture type may take a given value, copy the use case option into a
 * config, and decide when image capture counts as preview-only mode.
 */
package camera.config

import androidx.camera.core.impl.Config
import androidx.camera.core.impl.ImageCaptureConfig
import androidx.camera.core.impl.MutableOptionsBundle
import androidx.camera.core.impl.UseCaseConfig
import androidx.camera.core.impl.UseCaseConfigFactory.CaptureType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StreamUseCasesTest {
    @Test
    fun useCaseEligibilityFollowsTheStreamUseCase() {
        // The value 1 accepts preview but not image capture, which passes with 2.
        assertTrue(StreamUseCases.isUseCaseSupported(CaptureType.PREVIEW, 1L, emptyList()))
        assertTrue(StreamUseCases.isUseCaseSupported(CaptureType.IMAGE_CAPTURE, 2L, emptyList()))
        assertFalse(StreamUseCases.isUseCaseSupported(CaptureType.IMAGE_CAPTURE, 1L, emptyList()))
        // Stream sharing needs exactly the use cases the stream use case shares.
        val shared = listOf(CaptureType.VIDEO_CAPTURE, CaptureType.PREVIEW)
        // With value 3, stream sharing passes for video capture plus preview and fails for preview
        // alone.
        assertTrue(StreamUseCases.isUseCaseSupported(CaptureType.STREAM_SHARING, 3L, shared))
        assertFalse(StreamUseCases.isUseCaseSupported(CaptureType.STREAM_SHARING, 3L, listOf(CaptureType.PREVIEW)))
    }

    @Test
    fun streamUseCaseOptionIsAddedOnlyWhenItChanges() {
        val base = MutableOptionsBundle.create()
        val other = Config.Option.create<String>("camerax.test.other", String::class.java, null)
        base.insertOption(other, "kept")
        // withStreamUseCase returns a new bundle that holds the option plus every existing option,
        // and leaves base without it.
        val withOption = StreamUseCases.withStreamUseCase(base, 3L)!!
        assertEquals(3L, withOption.retrieveOption(StreamUseCases.STREAM_USE_CASE_OPTION))
        assertEquals("kept", withOption.retrieveOption(other))
        assertFalse(base.containsOption(StreamUseCases.STREAM_USE_CASE_OPTION))
        // Asking for the value that is already set returns null, so a caller can tell that nothing
        // changed; a different value gives a new bundle.
        assertNull(StreamUseCases.withStreamUseCase(withOption.config, 3L))
        assertEquals(4L, StreamUseCases.withStreamUseCase(withOption.config, 4L)!!.retrieveOption(StreamUseCases.STREAM_USE_CASE_OPTION))
    }

    @Test
    fun zeroShutterLagIsImageCaptureInModeTwo() {
        val config = MutableOptionsBundle.create()
        config.insertOption(ImageCaptureConfig.OPTION_IMAGE_CAPTURE_MODE, 2)
        // Image capture mode 2 makes an image capture config preview-only; the same config checked
        // as preview does not.
        assertTrue(StreamUseCases.isPreviewOnlyMode(config, CaptureType.IMAGE_CAPTURE))
        assertFalse(StreamUseCases.isPreviewOnlyMode(config, CaptureType.PREVIEW))
        config.insertOption(UseCaseConfig.OPTION_ZSL_DISABLED, true)
        // Setting the ZSL-disabled option turns this off again, and a config with no capture mode
        // is not preview-only.
        assertFalse(StreamUseCases.isPreviewOnlyMode(config, CaptureType.IMAGE_CAPTURE))
        assertFalse(StreamUseCases.isPreviewOnlyMode(MutableOptionsBundle.create(), CaptureType.IMAGE_CAPTURE))
    }
}
