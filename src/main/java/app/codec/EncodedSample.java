/*
 * Holds a sample's byte buffer, its time value and its buffer info, each set once in final fields.
 */
package app.codec;

import buffers.BufferInfo;

import java.nio.ByteBuffer;

public class EncodedSample {
    public final ByteBuffer buffer;
    public final long timeUs;
    public final BufferInfo info;

    public EncodedSample(ByteBuffer buffer, long timeUs, BufferInfo info) {
        this.buffer = buffer;
        this.timeUs = timeUs;
        this.info = info;
    }
}
