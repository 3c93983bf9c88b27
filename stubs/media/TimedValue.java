// Stand-in for a media3 value with a time (renamed); an unset time is C.TIME_UNSET.
package media;

public final class TimedValue {
    public final long time;

    public TimedValue(long time) {
        this.time = time;
    }
}
