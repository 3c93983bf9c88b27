/*
 * Checks that HistogramDetector waits by setting wall-clock wake-up alarms through AlarmScheduler,
 * and that closing or releasing it ends those waits. Robolectric's shadow AlarmManager records
 * each alarm and lets the test fire it. Coroutines start undispatched on an unconfined scope, so
 * each runs up to its first suspension before async returns, and its alarm is already scheduled
 * when the test looks.
 */
package app.camera

import android.app.AlarmManager
import android.content.Context
import android.os.Looper
import app.timer.AlarmScheduler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CancellationException

@RunWith(RobolectricTestRunner::class)
class HistogramDetectorTest {
    private val context = RuntimeEnvironment.getApplication()
    private val alarms = shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    private val scope = CoroutineScope(Dispatchers.Unconfined)

    /**
     * Fires the earliest alarm, then runs the main looper, where the alarm's delivery resumes the
     * waiting coroutine.
     */
    private fun fireNextAlarm() {
        alarms.fireAlarm(alarms.peekNextScheduledAlarm()!!)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun delaySchedulesAnAlarmAndWaitsForIt() {
        val detector = HistogramDetector(AlarmScheduler(context), { 0 }, 1000L, 1)
        val before = System.currentTimeMillis()
        val waited = scope.async(start = CoroutineStart.UNDISPATCHED) { detector.delay(5000L) }
        val alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        // The exact start time is unknown, so the trigger must fall 5000 ms after some moment
        // between the two clock reads.
        assertTrue(alarm.triggerAtTime in before + 5000..System.currentTimeMillis() + 5000)
        assertTrue(waited.isActive)
        fireNextAlarm()
        assertTrue(waited.isCompleted)
    }

    @Test
    fun closeCancelsTheAlarmAndTheWait() {
        val detector = HistogramDetector(AlarmScheduler(context), { 0 }, 1000L, 1)
        val waited = scope.async(start = CoroutineStart.UNDISPATCHED) { detector.delay(5000L) }
        scope.async(start = CoroutineStart.UNDISPATCHED) { detector.close() }
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertTrue(waited.getCompletionExceptionOrNull() is CancellationException)
        // Without a scheduler nothing is set and a delay ends at once.
        scope.async(start = CoroutineStart.UNDISPATCHED) { detector.release() }
        assertTrue(scope.async(start = CoroutineStart.UNDISPATCHED) { detector.delay(5000L) }.isCompleted)
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun samplesAreTakenOneAlarmApart() {
        var level = 10
        // The sampler returns 10, 11 and 12 in turn because level++ yields the value before
        // incrementing.
        val detector = HistogramDetector(AlarmScheduler(context), { level++ }, 250L, 3)
        val samples = scope.async(start = CoroutineStart.UNDISPATCHED) { detector.collectSamples() }
        // Three samples need three fired alarms, and the collection is still running before each
        // one.
        repeat(3) {
            assertTrue(samples.isActive)
            fireNextAlarm()
        }
        val (values, times) = samples.getCompleted() as Pair<*, *>
        assertEquals(listOf(10, 11, 12), values)
        assertEquals(3, (times as List<*>).size)
    }
}
