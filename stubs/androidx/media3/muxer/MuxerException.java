// Stand-in for media3's MuxerException: a muxer failure.
package androidx.media3.muxer;

public class MuxerException extends Exception {
    public MuxerException(String message, Throwable cause) {
        super(message, cause);
    }
}
