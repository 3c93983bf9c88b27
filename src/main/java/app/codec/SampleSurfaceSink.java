/*
 * A sample sink that is also told of output format changes and asked to create an output Surface
 * for a format.
 */
package app.codec;

import android.media.MediaFormat;
import android.view.Surface;

import sink.SampleSink;

public interface SampleSurfaceSink extends SampleSink {
    void onOutputFormatChanged(MediaFormat format);

    Surface createOutputSurface(MediaFormat format);
}
