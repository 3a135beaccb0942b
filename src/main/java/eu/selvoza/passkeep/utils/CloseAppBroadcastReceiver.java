package eu.selvoza.passkeep.utils;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import eu.selvoza.passkeep.helpers.AppPrefs;
import eu.selvoza.passkeep.services.AutoLogoutIntentService;

public class CloseAppBroadcastReceiver extends BroadcastReceiver {

    /**
     * Close Passkeep app with broadcast and cancel notifications if showing activity has received this broadcast.
     *
     * @param context the current application context
     * @param intent  the intent calling the broadcast
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        AutoLogoutIntentService.timerDisabled = true;
        Log.i(CloseAppBroadcastReceiver.class.getSimpleName(), "Received broadcast to close app");

        AutoLogoutIntentService.timerRunning = false;

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // cancel only removes a notification posted with this same id.
        notificationManager.cancel(12342);

        // When enabled, the quick access notification is started again right after the cancel.
        if (AppPrefs.isShowQuickAccess(context)) {
            AutoLogoutIntentService.startNotificationService(context, true);
        }

        // close all other activities
        Intent closeActivitiesIntent = new Intent("android.intent.CLOSE_ACTIVITY");
        LocalBroadcastManager.getInstance(context).sendBroadcast(closeActivitiesIntent);
    }
}
