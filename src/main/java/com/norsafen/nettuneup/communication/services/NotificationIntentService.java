/*
 * Unbound service whose only job is to register a repeating wake-up alarm that broadcasts to
 * AutoSyncAlarm. It schedules the alarm when created and again on every start command. Both calls
 * use an identical PendingIntent, so each new registration replaces the earlier alarm instead of
 * adding another.
 */
package com.norsafen.nettuneup.communication.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

public class NotificationIntentService extends Service {
    @Override
    public void onCreate() {
        super.onCreate();

        try {
            final AlarmManager m = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            Intent i = new Intent(getApplicationContext(), AutoSyncAlarm.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, i, 0);
            // The first broadcast fires 100 ms from now, then every 60000 ms (one minute);
            // RTC_WAKEUP wakes the device if it is asleep.
            m.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (100), 60000, pendingIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart(@Nullable Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        try {
            final AlarmManager m = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            Intent i = new Intent(getApplicationContext(), AutoSyncAlarm.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, i, 0);
            // Uses the same schedule as onCreate, so on the first start the alarm is registered
            // twice and the second call only resets the start time.
            m.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (100), 60000, pendingIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
