package app.effects;

import android.app.AlarmManager;

/** What runs when a scheduled alarm goes off. */
public interface ActionListener extends AlarmManager.OnAlarmListener {
}
