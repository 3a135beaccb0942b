/*
 * Restores, when its broadcast arrives (the log calls it boot), the features the preferences mark
 * as on. It reschedules the repeating auto backup alarm from the saved start date, restarts the
 * quick access notification, and starts the autofill service. Each feature is checked on its own,
 * so any mix of them may run, and the autofill branch shows a toast either way.
 */
package eu.selvoza.passkeep.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import eu.selvoza.passkeep.helpers.AppPrefs;
import eu.selvoza.passkeep.services.AutoLogoutIntentService;
import eu.selvoza.passkeep.services.AutofillService;

public class BootReceiver extends BroadcastReceiver {

    /**
     * Reschedules the auto backup alarm, restarts the quick access notification
     * and starts the autofill service if they are enabled
     *
     * @param context The context of the application
     * @param intent  The intent calling the broadcast
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(BootReceiver.class.getSimpleName(), "Boot receiver called!!");
        if (AppPrefs.isAutoBackupEnabled(context)) {
            String autoBackupStartDate = AppPrefs.getAutoBackupDate(context);
            // scheduleBackupAlarm moves the saved start date forward by the interval until it is
            // in the future, so an old stored date still gives a valid next run.
            BackupUtils.scheduleBackupAlarm(autoBackupStartDate, context);
        }
        if (AppPrefs.isShowQuickAccess(context)) {
            AutoLogoutIntentService.startNotificationService(context, true);
        }

        if (AppPrefs.isAutoFillEnabled(context)) {
            Log.i(BootReceiver.class.getSimpleName(), "Boot receiver: starting service");
            Toast.makeText(context, "Autofill service started", Toast.LENGTH_LONG).show();
            context.startService(new Intent(context, AutofillService.class));
            // startService is asynchronous, so the instance may not exist yet; entries are
            // reloaded only if one is already running.
            if (AutofillService.getInstance() != null) {
                AutofillService.getInstance().reloadEntries();
            }
        } else {
            Log.i(BootReceiver.class.getSimpleName(), "Boot receiver: NOT starting service");
            Toast.makeText(context, "Autofill service not enabled", Toast.LENGTH_LONG).show();
        }
    }

}
