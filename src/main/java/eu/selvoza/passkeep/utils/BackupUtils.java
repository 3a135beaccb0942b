package eu.selvoza.passkeep.utils;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import eu.selvoza.passkeep.R;
import eu.selvoza.passkeep.db.DatabaseHelper;
import eu.selvoza.passkeep.helpers.AppPrefs;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class BackupUtils {

    public static final String TAG = BackupUtils.class.getSimpleName();

    // private constructor to make class non instantiable
    private BackupUtils() {
    }

    /**
     * Ensures if backup and correct directories are in place and if not creates them.
     *
     * @param context the current application context
     * @return true if the directories exists otherwise false
     */
    public static boolean ensureBackupDirectories(Context context) {
        boolean directoriesEnsured = true;

        File passkeepFolder = new File(Environment.getExternalStorageDirectory() + "/Passkeep");
        File csvFolder = new File(passkeepFolder, "/CSV");
        File dbFolder = new File(passkeepFolder, "/DB");

        if (!passkeepFolder.exists()) {
            if (passkeepFolder.mkdirs()) {
                if (!csvFolder.mkdirs() || !dbFolder.mkdirs()) {
                    directoriesEnsured = false;
                }
            } else {
                directoriesEnsured = false;
            }
        }

        // The DB and CSV paths are written to AppPrefs only when the result is true.
        if (directoriesEnsured) {
            // initial save of csv and db paths
            AppPrefs.setDbLocation(dbFolder.getAbsolutePath(), context);
            AppPrefs.setCsvLocation(csvFolder.getAbsolutePath(), context);
        }

        return directoriesEnsured;
    }

    /**
     * Formats the given hour and minutes passed in as integers
     * Formatted as dd/MM/yyyy HH:mm
     *
     * @param hourOfDay   the current hour of time selected
     * @param minuteOfDay the current minute of time selected
     * @return formatted hours and minutes as String dd/MM/yyyy HH:mm
     */
    @SuppressLint("SimpleDateFormat")
    public static String formatTimeOfDay(int hourOfDay, int minuteOfDay) {
        // Keeps today's date. For example, (14, 5) gives today's date followed by 14:05.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minuteOfDay);
        calendar.set(Calendar.SECOND, 0);

        DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ENGLISH);
        return formatter.format(calendar.getTime());
    }

    /**
     * Parses a date with format dd/MM/yyyy HH:mm into a {@link java.util.Calendar}
     *
     * @param date the date to parse e.g. dd/MM/yyyy HH:mm
     * @return the parsed Calendar object from the given string date
     */
    private static Calendar parseDateTime(String date) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ENGLISH);
        Calendar calendar = Calendar.getInstance();
        try {
            // On a ParseException the calendar keeps the current time.
            calendar.setTime(sdf.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return calendar;
    }

    /**
     * Schedule auto backup alarm
     * Parse date of given date string
     * If date and time is less than current time, add interval day until greater than current time.
     * Starts alarm for desired date and time
     *
     * @param date    the start date of auto backup alarm
     * @param context the current application context
     */
    public static void scheduleBackupAlarm(String date, Context context) {
        // Steps the start forward by whole intervals until it is strictly after now, which keeps
        // its time of day. For example, a start 10 days ago with a 7 day interval becomes 4 days
        // ahead. The interval must parse as a positive int; 0 never leaves the loop.
        Calendar calendar = parseDateTime(date);

        // get days to repeat from interval
        int daysToRepeat = Integer.parseInt(AppPrefs.getAutoBackupInterval(context));

        Calendar currentCal = Calendar.getInstance();
        while (calendar.compareTo(currentCal) <= 0) {
            // increment until time is greater than current time
            calendar.add(Calendar.DAY_OF_MONTH, daysToRepeat);
        }

        Intent alarmIntent = new Intent(context, AlarmReceiver.class);
        // cancelBackupAlarm builds the same intent and request code 1, so it matches this
        // PendingIntent. Scheduling again replaces the existing alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, alarmIntent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Set repeating alarm for the given date, time and daysToRepeat
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                TimeUnit.DAYS.toMillis(daysToRepeat), pendingIntent);
    }

    /**
     * Cancel auto backup alarm
     *
     * @param context the current application context
     */
    public static void cancelBackupAlarm(Context context) {
        Intent alarmIntent = new Intent(context, AlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, alarmIntent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Cancel auto backup alarm.
        alarmManager.cancel(pendingIntent);
    }

    /**
     * Checks if current amount of backups is less than backup number
     * if is less than total then true is returned otherwise false
     *
     * @param context the current application context
     * @return true if current backups is less than total otherwise false
     */
    static boolean canBackup(Context context) {
        String numAutoBackup = AppPrefs.getMaxNumBackups(context);
        String dbLocation = AppPrefs.getDbLocation(context);
        if (dbLocation != null && !TextUtils.isEmpty(dbLocation)) {
            File backupDir = new File(dbLocation);
            if (!backupDir.exists()) {
                backupDir.mkdirs();
            }
            // A null value, the unlimited string or a non-digit value all mean no limit. "" passes
            // isDigitsOnly, then fails parseInt, and the backup is allowed.
            if (numAutoBackup == null || numAutoBackup.equalsIgnoreCase(context.getString(R.string.pref_default_backup_amount_unlimited))
                    || !TextUtils.isDigitsOnly(numAutoBackup)) {
                numAutoBackup = "0";
            }

            if (!numAutoBackup.equals("0")) {
                // backup limit is set
                try {
                    // Every entry in the folder counts toward the limit. For example, a limit of 5
                    // with 5 files returns false. If listFiles returns null, the limit is not
                    // checked.
                    if (backupDir.listFiles() != null && backupDir.listFiles().length >= Integer.parseInt(numAutoBackup)) {
                        // if files in directory is greater than or equal to backup limit return false, backup not possible
                        return false;
                    }
                } catch (java.lang.NumberFormatException e) {
                    Log.e(TAG, "Number format exception checking backup limit, setting to unlimited to backup can continue");
                }
            }
        }

        return true;
    }

    /**
     * Runs the database backup.
     *
     * @param context             the current application context
     * @param showToastWhenFinish whether to show the toast on complete or not {@code true} if should
     *                            show otherwise {@code false}
     */
    public static void runBackup(final Context context, boolean showToastWhenFinish) {

        boolean result = false;

        File backupDir = new File(AppPrefs.getDbLocation(context));

        // The timestamp has second precision, so two backups in the same second get the same path.
        String backupFileLocation = backupDir.getAbsolutePath()
                + context.getString(R.string.backup_restore_file_name_db,
                DateFormatter.getFileTimestamp());

        if (!backupDir.exists()) {
            backupDir.mkdirs();
        }

        // result stays false if an IOException is thrown, so the toast reports failure.
        try {
            result = DatabaseHelper.backupDatabase(backupFileLocation, context);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (showToastWhenFinish) {
                // the toast is posted to the main thread as this may run on a background thread
                final boolean finalResult = result;
                new Handler(context.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(
                                context,
                                finalResult ? context
                                        .getString(R.string.toast_message_autobackup_success)
                                        : context
                                        .getString(R.string.toast_message_autobackup_failed),
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Gets the current timestamp for backup
     *
     * @return the formatted timestamp dd/MM/yyyy HH:mm
     */
    public static String getTimestamp() {
        // Same pattern as parseDateTime, so the value can be parsed back, at minute precision.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ENGLISH);
        return sdf.format(new Date());
    }
}
