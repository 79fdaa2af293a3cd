/*
 * Routes alarm broadcasts by action to the shared engine. Dismiss and snooze act on whatever alarm
 * event the engine reports as active. The alarm start action only brings up the playback service.
 * Any other action is ignored.
 */
package com.zenvira.whitenoise.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenvira.whitenoise.common.media.SimpleServiceUtils;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;

/**
 * The alarm notification's dismiss and snooze buttons, and the engine's alarm start, which brings
 * up the playback service and with it the alarm notification.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(context);
        if (WhiteNoiseEngine.ALARM_NOTIFICATION_DISMISS.equals(action)) {
            engine.dismissAlarm(engine.getActiveAlarmEvent());
        } else if (WhiteNoiseEngine.ALARM_NOTIFICATION_SNOOZE.equals(action)) {
            engine.snoozeAlarm(engine.getActiveAlarmEvent(), 0, false);
        } else if ((context.getPackageName() + "." + WhiteNoiseEngine.ALARM_START).equals(action)) {
            SimpleServiceUtils.startService(context, true);
        }
    }
}
