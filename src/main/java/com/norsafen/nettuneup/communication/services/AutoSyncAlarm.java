package com.norsafen.nettuneup.communication.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives NotificationIntentService's repeating alarm and starts the limit check.
 */
public class AutoSyncAlarm extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, NotificationsServices.class));
    }
}
