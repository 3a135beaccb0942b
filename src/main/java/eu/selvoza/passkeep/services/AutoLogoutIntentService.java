/*
 * Runs an auto-logout countdown and posts the app's ongoing notifications from an IntentService.
 * Callers use startTimerService or startNotificationService, which send action intents that
 * onHandleIntent routes to startTimer or showNotification. startTimer posts a task that runs once
 * a second and counts up elapsedMillis. When the count reaches the stored timeout, the task calls
 * closeApp. closeApp cancels the running notification, requests the quick-access notification when
 * that preference is on, and broadcasts a local close-activity intent. The static timerRunning and
 * timerDisabled flags are shared across instances.
 */
package eu.selvoza.passkeep.services;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import eu.selvoza.passkeep.R;
import eu.selvoza.passkeep.activities.LoginActivity;
import eu.selvoza.passkeep.activities.PasswordsActivity;
import eu.selvoza.passkeep.helpers.AppSettings;
import eu.selvoza.passkeep.helpers.AppPrefs;
import eu.selvoza.passkeep.utils.CloseAppBroadcastReceiver;

public class AutoLogoutIntentService extends IntentService {

    /**
     * Read on each tick, so setting it false from anywhere ends the countdown at the next tick;
     * startTimer sets it back to true.
     */
    public static volatile boolean timerRunning = true;
    /**
     * When true, startTimer does nothing, so it neither starts a countdown nor shows the running
     * notification.
     */
    public static volatile boolean timerDisabled = false;

    public static final String TAG = AutoLogoutIntentService.class.getSimpleName();

    // Static, so that a timer started by a later instance removes the one still ticking.
    private static Handler handler;
    private static Runnable timerTask;
    /**
     * Starts at 1000 because the first check happens one second after posting, and each tick
     * compares this value before adding another second.
     */
    private int elapsedMillis = 1000;

    public AutoLogoutIntentService() {
        super("AutoLogoutIntentService");
    }

    public void startTimer() {
        if (!timerDisabled) {
            // The earlier timer is removed and the count reset, so that a restarted timer counts
            // from the start again.
            stopTimer();
            elapsedMillis = 1000;
            if (AppPrefs.isShowNotification(this)) showNotification(false);
            timerRunning = true;
            final int timeout = AppPrefs.getAutoLogoutTimer(getApplicationContext());
            // Bound to the main looper, so ticks run on the main thread rather than on the worker
            // thread that onHandleIntent uses.
            handler = new Handler(Looper.getMainLooper());
            timerTask = new Runnable() {
                @Override
                public void run() {
                    // Example: with a timeout of 5000, the ticks at 1 to 4 seconds see 1000 to
                    // 4000 and re-post, and the tick at 5 seconds sees 5000 and logs out. Any
                    // timeout of 1000 or less logs out on the first tick.
                    if (elapsedMillis >= timeout) {
                        closeApp();
                        timerRunning = false;
                    }

                    // Reached either through the timeout above or because timerRunning was cleared
                    // elsewhere. In both cases the service stops and the task is removed instead
                    // of re-posted.
                    if (!timerRunning) {
                        stopSelf();
                        stopTimer();
                    } else {
                        // incremented every second
                        elapsedMillis += 1000;
                        // re-post to keep the timer running
                        handler.postDelayed(this, 1000);
                    }
                }
            };
            // start initial handler (timer)
            handler.postDelayed(timerTask, 1000);
        }
    }

    public void stopTimer() {
        if (handler != null && timerTask != null) {
            handler.removeCallbacks(timerTask);
        }
    }

    public static void startTimerService(Context context) {
        Intent intent = new Intent(context, AutoLogoutIntentService.class);
        intent.setAction("eu.selvoza.passkeep.services.action.TIMER");
        context.startService(intent);
    }

    public static void startNotificationService(Context context, boolean isQuickAccess) {
        Intent intent = new Intent(context, AutoLogoutIntentService.class);
        intent.putExtra("quickAccess", isQuickAccess);
        intent.setAction("eu.selvoza.passkeep.services.action.NOTIFICATION");
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // These action strings must match the ones set by startTimerService and
            // startNotificationService. A null intent or any other action is ignored.
            if ("eu.selvoza.passkeep.services.action.TIMER".equals(action)) {
                startTimer();
            } else if ("eu.selvoza.passkeep.services.action.NOTIFICATION".equals(action)) {
                boolean isQuickAccess = intent.getBooleanExtra("quickAccess", false);
                showNotification(isQuickAccess);
            }
        }
    }

    /**
     * Close all activities on the app by cancelling the running notification and firing off
     * the close activity broadcast.
     */
    private void closeApp() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes the running notification, which showNotification posts under id 12342 when not
        // in quick-access mode.
        notificationManager.cancel(12342);
        // This goes through a new service intent, so a later onHandleIntent call posts the
        // quick-access notification, not this method.
        if (AppPrefs.isShowQuickAccess(getApplicationContext()))
            startNotificationService(getApplicationContext(), true);
        // Sent through LocalBroadcastManager, so only receivers registered in this process for
        // this action get it.
        Intent intent = new Intent("android.intent.CLOSE_ACTIVITY");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * @param isQuickAccess Are we displaying the quick access login
     */
    private void showNotification(boolean isQuickAccess) {
        // On Android O and later the channel must exist before notify is called; on older versions
        // this call does nothing.
        createNotificationChannel(getApplicationContext(), isQuickAccess);

        // opens the login activity for quick access, otherwise the passwords activity
        final Bundle extras = new Bundle();
        // The opened activity receives the master password from AppSettings as the masterKey
        // extra.
        extras.putString("masterKey", AppSettings.getInstance().getMasterPassword());
        Intent runningIntent = new Intent(getApplicationContext(), isQuickAccess ?  LoginActivity.class : PasswordsActivity.class);
        runningIntent.putExtras(extras);
        runningIntent.addCategory(Intent.ACTION_MAIN);
        runningIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        runningIntent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        runningIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // In running mode, FLAG_UPDATE_CURRENT makes an existing matching pending intent take the
        // current extras; quick-access mode passes no flags.
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(),
                0, runningIntent, isQuickAccess ? 0 : PendingIntent.FLAG_UPDATE_CURRENT);
        // close app intent
        Intent closeIntent = new Intent(this, CloseAppBroadcastReceiver.class);
        // This pending intent is attached only in running mode, as the logout action below.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(),
                0, closeIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The notification is ongoing and not auto-cancelled, so tapping it does not dismiss it.
        // Quick-access mode uses minimum priority and running mode uses maximum.
        NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(getApplicationContext(), "passkeep_channel")
                .setContentTitle(getString(R.string.app_name))
                .setContentText(isQuickAccess ? getString(R.string.notif_message_quick_access) : getString(R.string.notif_message_running))
                .setContentIntent(contentIntent)
                .setWhen(System.currentTimeMillis())
                .setOngoing(true)
                .setColor(AppPrefs.getPrimaryColor(getApplicationContext()))
                .setPriority(isQuickAccess ? NotificationCompat.PRIORITY_MIN : NotificationCompat.PRIORITY_MAX)
                .setAutoCancel(false)
                .setSmallIcon(R.drawable.ic_notif_security);
        // logout action
        if (!isQuickAccess) {
            notifBuilder.addAction(R.drawable.ic_action_exit_app,
                    getString(R.string.action_logout), pendingIntent)
                    .setLights(AppPrefs.getPrimaryColor(getApplicationContext()), 0, 1000);
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The two modes use separate ids, so both notifications can be shown at once and closeApp
        // can cancel the running one alone.
        notificationManager.notify(isQuickAccess ? 12341 : 12342, notifBuilder.build());
    }

    public void createNotificationChannel(Context context, boolean isQuickAccess) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Both modes register the same channel id the builder above uses; only the importance
            // differs.
            NotificationChannel channel = new NotificationChannel("passkeep_channel",
                    "PassKeep",
                    isQuickAccess ? NotificationManager.IMPORTANCE_MIN  : NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("Notification channel for PassKeep");
            // Register the channel with the system
            notificationManager.createNotificationChannel(channel);
        }
    }
}
