package util;

/** Holder PerfStats keeps beside its bucket arrays; nothing reads it yet. */
public final class Histogram {
}
