package sink;

/**
 * Receiver of encoded samples; its sub-interfaces name what they take.
 */
public interface SampleSink {
}
