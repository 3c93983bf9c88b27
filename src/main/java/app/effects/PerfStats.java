/*
 * Gathers timing statistics that several threads update without a shared lock. Each record method
 * adds a value to a sum, bumps a count and folds the value into a running maximum or minimum
 * through AtomicLong.updateAndGet with a LongClampOperator; some also drop it into a fixed-width
 * histogram, which percentileIndex reads back as a bucket index. Only the double minimum in
 * recordScale and the paired sums in addTotals take a monitor, and readers see each counter
 * atomically but not all counters at one instant.
 */
package app.effects;

import android.os.Handler;
import android.os.Looper;

import numeric.MathUtils;
import util.Histogram;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.concurrent.atomic.AtomicLong;

public final class PerfStats {
    public final AtomicInteger sampleCount = new AtomicInteger(0);
    public final AtomicLong frameTotal = new AtomicLong(0L);
    public final AtomicLong firstSeen = new AtomicLong(0L);
    public final AtomicInteger dropCount = new AtomicInteger(0);
    public volatile int activeCount;
    public final AtomicLong scaleSum = new AtomicLong(0L);
    public volatile double avgLatency;
    public volatile long maxLatency;
    public final AtomicInteger errorCount = new AtomicInteger(0);
    public final AtomicInteger retryCount = new AtomicInteger(0);
    public final AtomicInteger skipCount = new AtomicInteger(0);
    public volatile long sumLatency;
    public volatile double peakLatency;
    public volatile float brightness;
    /**
     * Ring of the last 256 third timings from recordTimings; the slot is cursor & 0xff, so cursor
     * 257 lands in slot 1, and once the int cursor wraps negative the mask still yields 0 to 255.
     */
    public final long[] recentLatencies = new long[256];
    public final AtomicInteger ringCursor = new AtomicInteger(0);
    public final long[] recentScales = new long[256];
    public volatile boolean stable;
    public final AtomicInteger hitCount = new AtomicInteger(0);
    public final AtomicInteger missCount = new AtomicInteger(0);
    public final AtomicInteger overflowCount = new AtomicInteger(0);
    public final AtomicInteger resetCount = new AtomicInteger(0);
    public final AtomicLong sumFirst = new AtomicLong(0L);
    public final AtomicLong maxFirst = new AtomicLong(0L);
    public final AtomicLong sumSecond = new AtomicLong(0L);
    public final AtomicLong maxSecond = new AtomicLong(0L);
    public final AtomicLong sumThird = new AtomicLong(0L);
    public final AtomicLong maxThird = new AtomicLong(0L);
    public final AtomicLong sumCombined = new AtomicLong(0L);
    public final AtomicLong maxCombined = new AtomicLong(0L);
    public final AtomicInteger timingCount = new AtomicInteger(0);
    public final AtomicLong sumTail = new AtomicLong(0L);
    public volatile int lastFrameId;
    public final AtomicLong maxTail = new AtomicLong(0L);
    public final AtomicInteger tailCount = new AtomicInteger(0);
    public volatile boolean closed;
    public volatile int droppedCount;
    public final AtomicLong sumWait = new AtomicLong(0L);
    public final AtomicLong maxWait = new AtomicLong(0L);
    public final AtomicInteger waitCount = new AtomicInteger(0);
    public final AtomicLong peakSum = new AtomicLong(0L);
    public final AtomicLong peakMax = new AtomicLong(0L);
    public final AtomicInteger peakCount = new AtomicInteger(0);
    public final AtomicLong sumDecode = new AtomicLong(0L);
    public final AtomicLong maxDecode = new AtomicLong(0L);
    public final AtomicInteger decodeCount = new AtomicInteger(0);
    public final AtomicLong sumEncode = new AtomicLong(0L);
    public final AtomicLong maxEncode = new AtomicLong(0L);
    public final AtomicInteger encodeCount = new AtomicInteger(0);
    public final AtomicLong sumRender = new AtomicLong(0L);
    public final AtomicLong maxRender = new AtomicLong(0L);
    public final AtomicInteger renderCount = new AtomicInteger(0);
    public final AtomicLong sumQueue = new AtomicLong(0L);
    public final AtomicLong maxQueue = new AtomicLong(0L);
    public final AtomicInteger queueCount = new AtomicInteger(0);
    public final AtomicLong sumScale = new AtomicLong(0L);
    public final AtomicLong maxScale = new AtomicLong(0L);
    public final AtomicInteger scaleCount = new AtomicInteger(0);
    public volatile String tag = "?";
    /**
     * recordScale only ever lowers this, so a scale of 1.5 never shows and the value stays 1.0
     * until a scale below 1.0 arrives.
     */
    public volatile double minScale = 1.0d;
    /**
     * Running sums that addTotals updates under this array's own monitor; a reader wanting a
     * consistent pair must lock the same array.
     */
    public final long[] totals = new long[3];
    public final AtomicLong sumGap = new AtomicLong(0L);
    public final AtomicLong sumStall = new AtomicLong(0L);
    public final AtomicInteger stallCount = new AtomicInteger(0);
    public volatile String secondaryTag = "?";
    public volatile double ratio;
    public final AtomicLong sumIdleA = new AtomicLong(0L);
    public final AtomicLong sumIdleB = new AtomicLong(0L);
    public final AtomicInteger fallbackCount = new AtomicInteger(0);
    public final AtomicInteger reuseCount = new AtomicInteger(0);
    public final AtomicInteger dropFrameCount = new AtomicInteger(0);
    public final AtomicInteger reprojectCount = new AtomicInteger(0);
    public final AtomicInteger lateCount = new AtomicInteger(0);
    public final AtomicInteger earlyCount = new AtomicInteger(0);
    public final AtomicInteger rejectCount = new AtomicInteger(0);
    public final AtomicInteger resyncCount = new AtomicInteger(0);
    public final AtomicInteger underrunCount = new AtomicInteger(0);
    public final AtomicInteger overrunCount = new AtomicInteger(0);
    public final AtomicInteger jitterCount = new AtomicInteger(0);
    public final AtomicInteger spikeCount = new AtomicInteger(0);
    public final AtomicInteger gapCount = new AtomicInteger(0);
    public final AtomicInteger burstCount = new AtomicInteger(0);
    /**
     * 64 bins of width 4 filled by recordBucketA; bin 63 also takes every value of 252 and above.
     */
    public final AtomicIntegerArray bucketsA = new AtomicIntegerArray(64);
    public final AtomicInteger bucketTotal = new AtomicInteger(0);
    public final AtomicIntegerArray bucketsB = new AtomicIntegerArray(64);
    public final AtomicIntegerArray bucketsC = new AtomicIntegerArray(64);
    public final AtomicLong sumCapture = new AtomicLong(0L);
    public final AtomicInteger captureCount = new AtomicInteger(0);
    public volatile double peakLatency2;
    public volatile float brightnessLow = -1.0F;
    public volatile float brightnessHigh = -1.0F;
    public volatile float brightnessMid = -1.0F;
    public final AtomicIntegerArray bucketsD = new AtomicIntegerArray(64);
    public final AtomicInteger lostCount = new AtomicInteger(0);
    public final AtomicInteger restoredCount = new AtomicInteger(0);
    public final AtomicInteger timeoutCount = new AtomicInteger(0);
    public final AtomicLong sumIdle = new AtomicLong(0L);
    /**
     * These start at the extreme longs so that the first value folded in replaces each one.
     */
    public final AtomicLong maxGap = new AtomicLong(Long.MIN_VALUE);
    public final AtomicLong minGap = new AtomicLong(Long.MAX_VALUE);
    public final AtomicIntegerArray bucketsE = new AtomicIntegerArray(64);
    public volatile long lastSeenNanos = -1L;
    public final AtomicLong sumWindow = new AtomicLong(0L);
    public final AtomicLong maxWindow = new AtomicLong(0L);
    /**
     * Stays Long.MAX_VALUE until the first recordWindow call, so a reader should check windowCount
     * before using it.
     */
    public final AtomicLong minWindow = new AtomicLong(Long.MAX_VALUE);
    public final AtomicInteger windowCount = new AtomicInteger(0);
    /**
     * Slots 0 to 63 are 5-unit bins from recordWindow and slot 64 gathers every value of 320 and
     * above, which is why this array has one slot more than the others.
     */
    public final AtomicIntegerArray windowBuckets = new AtomicIntegerArray(65);
    public final Histogram histogram = new Histogram();
    public volatile StatsSnapshot snapshot;
    public boolean started;
    /**
     * Bound to the main looper at construction, so work posted through it runs on the main thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Receives this while the object is still being built, before the fields declared below are
     * set, so TaskRunner2's constructor must not read them.
     */
    public final TaskRunner2 taskRunner = new TaskRunner2(this, 0);
    // Counters written by the tracking and analysis code and read by the 1-s report (TaskRunner2 kind 0).
    public final AtomicLong latencySum = new AtomicLong(0L);
    public final AtomicLong scaleAccum = new AtomicLong(0L);
    /**
     * Same array object as bucketsA, so counts added under either name appear under both.
     */
    public final AtomicIntegerArray bucketCounts = bucketsA;
    public final AtomicLong timingSum = new AtomicLong(0L);
    public final AtomicLong overheadSum = new AtomicLong(0L);
    public final AtomicInteger callCount = new AtomicInteger(0);
    public final AtomicLong maxTiming = new AtomicLong(0L);
    public final AtomicIntegerArray errorBuckets = new AtomicIntegerArray(64);
    public final AtomicLong scaledSum = new AtomicLong(0L);
    public final AtomicInteger scaledCount = new AtomicInteger(0);
    public final AtomicInteger framesSubmitted = new AtomicInteger(0);
    public final AtomicInteger faceFrames = new AtomicInteger(0);
    public final AtomicInteger emptyFrames = new AtomicInteger(0);
    // Counters only the report reads and zeroes.
    public final AtomicInteger previewCount = new AtomicInteger(0);
    public final AtomicInteger closeCount = new AtomicInteger(0);
    public final AtomicInteger directDroppedCount = new AtomicInteger(0);
    public final AtomicInteger directBusyCount = new AtomicInteger(0);
    public final AtomicInteger coalesced = new AtomicInteger(0);
    public final AtomicInteger leftover = new AtomicInteger(0);
    public final AtomicInteger cadenceResetCount = new AtomicInteger(0);
    public final AtomicInteger warpTierA = new AtomicInteger(0);
    public final AtomicInteger warpTierB = new AtomicInteger(0);
    public final AtomicInteger warpTierC = new AtomicInteger(0);
    public final AtomicInteger warpTierD = new AtomicInteger(0);
    public final AtomicInteger warpTierE = new AtomicInteger(0);
    public final AtomicInteger rawExact = new AtomicInteger(0);
    public final AtomicInteger rawInterp = new AtomicInteger(0);
    public final AtomicInteger rawClamp = new AtomicInteger(0);
    public final AtomicInteger rawFallback = new AtomicInteger(0);
    public final AtomicInteger cameraFakeFull = new AtomicInteger(0);
    public final AtomicInteger cameraFakeFast = new AtomicInteger(0);
    public final AtomicInteger analysisCount = new AtomicInteger(0);
    public final AtomicLong analysisNanos = new AtomicLong(0L);
    public final AtomicLong analysisMaxNanos = new AtomicLong(0L);
    // Figures the report derives for its readers.
    public volatile long totalLatency;
    // Read by the render-tier check (PresetJob): GPU stage ms per frame and frames per window.
    public volatile double headroom;
    public volatile double lowLatency;
    public volatile long fps;
    public final java.util.ArrayDeque<Integer> recent = new java.util.ArrayDeque<>();
    public volatile kotlin.jvm.functions.Function0<kotlin.Unit> refreshCallback;

    // Index of the first bucket at which the running count reaches the given percentile, or -1 when empty.
    public static final int percentileIndex(PerfStats stats, AtomicIntegerArray buckets, double percentile) {
        int length = buckets.length();
        int index = 0;
        int total = 0;
        for (int i = 0; i < length; i++) {
            total += buckets.get(i);
        }
        if (total == 0) {
            return -1;
        }
        // Target is a share of the total, floored at 1: buckets [2,0,5,3] at 50 give total 10 and
        // target 5, the running sum goes 2, 2, 7, so the result is 2; at 0 the target becomes 1
        // and the result is 0.
        double target = percentile / 100.0 * total;
        if (target < 1.0) {
            target = 1.0;
        }
        int count = buckets.length();
        int running = 0;
        for (; index < count; index++) {
            running += buckets.get(index);
            if (running >= target) {
                return index;
            }
        }
        // Reached when the target is never met, as with a percentile above 100: 150 on the buckets
        // above sets target 15 against 10 samples and returns the last index.
        return buckets.length() - 1;
    }

    public final double getAvgLatency() {
        return avgLatency;
    }

    public final int getDroppedCount() {
        return droppedCount;
    }

    // Walks a snapshot of the window buckets up to the given percentile; the result is not kept.
    public final void scanWindowPercentile(double percentile) {
        // Copying the slots first makes the total and the running sum use the same counts, even
        // while other threads keep adding.
        int[] counts = new int[65];
        int index = 0;
        for (int i = 0; i < 65; i++) {
            counts[i] = windowBuckets.get(i);
        }
        int total = 0;
        for (int i = 0; i < 65; i++) {
            total += counts[i];
        }
        if (total == 0) {
            return;
        }
        double target = percentile / 100.0 * total;
        if (target < 1.0) {
            target = 1.0;
        }
        int running = 0;
        for (; index < 65; index++) {
            running += counts[index];
            if (running >= target) {
                return;
            }
        }
    }

    /**
     * The sum, maximum (mode 2) and count are lock-free; the double minimum is a check followed by
     * a write, so it runs under this object's monitor so that two threads cannot both pass the
     * check and leave the larger value written last.
     */
    public final void recordScale(long value, double scale) {
        sumScale.addAndGet(value);
        maxScale.updateAndGet(new LongClampOperator(value, 2));
        scaleCount.incrementAndGet();
        synchronized (this) {
            if (scale < minScale) {
                minScale = scale;
            }
        }
    }

    /**
     * Modes 13 and 14, and mode 15 through the default branch, all keep the larger value, so
     * maxFirst, maxSecond and maxThird are running maxima.
     */
    public final void recordTimings(long first, long second, long third) {
        sumFirst.addAndGet(first);
        maxFirst.updateAndGet(new LongClampOperator(first, 13));
        sumSecond.addAndGet(second);
        maxSecond.updateAndGet(new LongClampOperator(second, 14));
        sumThird.addAndGet(third);
        maxThird.updateAndGet(new LongClampOperator(third, 15));
        // Each caller gets its own cursor value, but calls 256 apart share a slot and the later
        // write wins.
        int slot = ringCursor.getAndIncrement() & 0xff;
        this.recentLatencies[slot] = third;
        // The combined figure covers first and second only: with first 3 and second 4, 7 is added
        // to sumCombined and folded into maxCombined.
        long combined = first + second;
        sumCombined.addAndGet(combined);
        maxCombined.updateAndGet(new LongClampOperator(combined, 1));
        // Incremented last, so a reader dividing a sum by timingCount may briefly count a sample
        // that is not yet in the count.
        timingCount.incrementAndGet();
    }

    public final void readWindowBuckets() {
        for (int i = 0; i < 65; i++) {
            windowBuckets.get(i);
        }
    }

    public final void readWindowOverflow() {
        windowBuckets.get(64);
    }

    public final void recordBucketA(long value) {
        // Integer division truncates toward zero: 10 goes to bin 2, 300 gives 75 and is clamped to
        // 63, and -3 gives 0.
        int bucket = MathUtils.clamp((int) (value / 4), 0, 63);
        bucketsA.incrementAndGet(bucket);
    }

    public final void setBrightness(float brightness) {
        this.brightness = brightness;
    }

    public final void recordPeak(long value) {
        peakSum.addAndGet(value);
        // Running maxima start at 0, so negative values never lower peakMax.
        peakMax.updateAndGet(new LongClampOperator(value, 3));
        peakCount.incrementAndGet();
    }

    /**
     * Only the minimum here uses mode 6. The value is binned by 5: 17 goes to slot 3 and 400 to
     * slot 64.
     */
    public final void recordWindow(long value) {
        sumWindow.addAndGet(value);
        windowCount.incrementAndGet();
        maxWindow.updateAndGet(new LongClampOperator(value, 5));
        minWindow.updateAndGet(new LongClampOperator(value, 6));
        int bucket = MathUtils.clamp((int) (value / 5), 0, 64);
        windowBuckets.incrementAndGet(bucket);
    }

    public final void addTotals(long first, long second) {
        long[] sums = totals;
        // Both additions happen under the array's monitor, so a reader holding the same lock never
        // sees one sum updated without the other.
        synchronized (sums) {
            sums[0] += first;
            sums[1] += second;
            sums[2] = sums[2];
        }
    }
}
