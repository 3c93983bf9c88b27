package buffers;

/**
 * Codec output details of one sample; the samples only carry it along.
 */
public final class BufferInfo {
}
