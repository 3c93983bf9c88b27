/*
 * A SampleSink subtype that adds no members of its own.
 */
package app.codec;

import sink.SampleSink;

public interface SurfaceFormatListener extends SampleSink {
}
