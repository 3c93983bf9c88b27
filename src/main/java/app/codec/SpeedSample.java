/*
 * An encoded sample that also carries a speed value; buffer, time and info go to EncodedSample.
 */
package app.codec;

import buffers.BufferInfo;

import java.nio.ByteBuffer;

public final class SpeedSample extends EncodedSample {
    public final double speed;

    public SpeedSample(ByteBuffer buffer, long timeUs, double speed, BufferInfo info) {
        super(buffer, timeUs, info);
        this.speed = speed;
    }
}
