/*
 * Keeps at most one exact RTC_WAKEUP alarm, whose listener runs on a main-thread handler. schedule
 * cancels any earlier listener before storing and setting the new one. cancel clears the field, so
 * a second cancel does nothing. Both methods are synchronized, so calls from different threads
 * can't interleave between the field and AlarmManager.
 */
package app.timer;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.effects.ActionListener;

/** One wall-clock alarm at a time; a new schedule replaces the previous one. */
public final class AlarmScheduler {
    private final AlarmManager alarmManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ActionListener listener;

    public AlarmScheduler(Context context) {
        this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    public synchronized void schedule(long triggerAtMillis, ActionListener action) {
        cancel();
        listener = action;
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, "gravix:detector", action, handler);
    }

    public synchronized void cancel() {
        if (listener != null) {
            alarmManager.cancel(listener);
            listener = null;
        }
    }
}
