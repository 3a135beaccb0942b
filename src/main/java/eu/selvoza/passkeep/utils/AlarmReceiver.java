package eu.selvoza.passkeep.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Fired by the repeating alarm that scheduleBackupAlarm sets; shows the result toast.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only run the backup if the backup limit has not been reached
        if (BackupUtils.canBackup(context)) {
            BackupUtils.runBackup(context, true);
        }
    }
}
