/*
 * Wraps the app's default SharedPreferences in static, typed getters and setters so that each
 * setting is read and written under a single key. Most public accessors resolve their key from a
 * string resource through the given Context, then delegate to one of the private get or put
 * helpers, which read with a fallback or write with apply(). Some values are kept as strings
 * (backup interval, maximum backups, auto-logout timer, self-destruct count, directories), while
 * generator counts, sort type, clipboard count and floating-window geometry are ints, so each key
 * must be written with the type its getter reads. The master key record is stored as JSON text
 * under a literal key and rebuilt into MasterKeyData on read.
 */
package eu.selvoza.passkeep.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import eu.selvoza.passkeep.R;
import eu.selvoza.passkeep.model.MasterKeyData;
import eu.selvoza.passkeep.utils.BackupUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Getter & Setter functions for preferences of the PasswordKeep app
 */
public class AppPrefs {

    /**
     * Built once when the class is initialised, from the external storage root; it is only the
     * fallback that getDbLocation returns when no location is saved, and nothing here creates the
     * directory.
     */
    private static final String DB_DIR = Environment.getExternalStorageDirectory() + "/Passkeep/DB";
    /**
     * Built the same way as DB_DIR and used as the fallback for getCsvLocation; the two share the
     * /Passkeep parent and differ only in the last path segment.
     */
    private static final String CSV_DIR = Environment.getExternalStorageDirectory() + "/Passkeep/CSV";

    /**
     * The return type is a boxed Integer, but it wraps the primitive result of getInt, so it is
     * never null and unboxing it at a call site cannot throw; the literal is used until a colour
     * is stored.
     */
    public static Integer getPrimaryColor(Context context) {
        final String pref_primary_color_key = context.getString(R.string.pref_key_primary_color);
        return getInt(pref_primary_color_key, 0xfff44336, context);
    }

    public static boolean isDarkTheme(Context context) {
        final String pref_dark_theme_key = context.getString(R.string.pref_key_dark_theme);
        return getBoolean(pref_dark_theme_key, false, context);
    }

    /**
     * Reader and writer resolve the same resource key, so whatever setAutoFillEnabled writes is
     * what this returns; false is returned until the first write.
     */
    public static boolean isAutoFillEnabled(Context context) {
        final String pref_autofill_enabled_key = context.getString(R.string.pref_key_enable_auto_fill);
        return getBoolean(pref_autofill_enabled_key, false, context);
    }

    public static void setAutoFillEnabled(boolean enabled, Context context) {
        final String pref_autofill_enabled_key = context.getString(R.string.pref_key_enable_auto_fill);
        putBoolean(pref_autofill_enabled_key, enabled, context);
    }

    /**
     * Serialises the whole object with toString() and stores it under the literal key "master"
     * rather than a resource key, replacing any earlier record; getMaster reads that same key
     * back.
     */
    public static void saveMaster(JSONObject master, Context context) {
        putString("master", master.toString(), context);
    }

    /**
     * Returns the empty string when no master record has been saved, so this helper never hands
     * null to the parser.
     */
    private static String loadMasterJson(Context context) {
        return getString("master", "", context);
    }

    /**
     * Reads the raw JSON and then parses it; a stored string that is not a JSON object, including
     * the empty fallback, reaches the caller as JSONException.
     */
    public static MasterKeyData getMaster(Context context) throws JSONException {
        return parseMaster(loadMasterJson(context));
    }

    /**
     * Only parses and never touches preferences; the JSONObject built here goes straight into the
     * MasterKeyData constructor and is not kept.
     */
    private static MasterKeyData parseMaster(String masterJson) throws JSONException {
        return new MasterKeyData(new JSONObject(masterJson));
    }

    public static boolean isDonateHidden(Context context) {
        final String pref_hide_donate_key = context.getString(R.string.pref_key_hide_donate);
        return getBoolean(pref_hide_donate_key, false, context);
    }

    /**
     * The four minimum counts (lower, upper, special, numeric) each default to 3 and the length
     * defaults to 12, so with nothing stored the minimums sum to the default length exactly: 3 + 3
     * + 3 + 3 = 12. These keys are written with putInt, so they must always be read with getInt.
     */
    public static int getGenLowerAlpha(Context context) {
        final String pref_gen_lower_alpha_key = context.getString(R.string.pref_key_gen_lower_alpha);
        return getInt(pref_gen_lower_alpha_key, 3, context);
    }

    /**
     * Stores the value as given, with no range check and no comparison against getGenLength; any
     * limit on the minimums has to be applied by the caller.
     */
    public static void setGenLowerAlpha(int minNum, Context context) {
        final String pref_gen_lower_alpha_key = context.getString(R.string.pref_key_gen_lower_alpha);
        putInt(pref_gen_lower_alpha_key, minNum, context);
    }

    public static int getGenUpperAlpha(Context context) {
        final String pref_gen_upper_alpha_key = context.getString(R.string.pref_key_gen_upper_alpha);
        return getInt(pref_gen_upper_alpha_key, 3, context);
    }

    public static void setGenUpperAlpha(int minNum, Context context) {
        final String pref_gen_upper_alpha_key = context.getString(R.string.pref_key_gen_upper_alpha);
        putInt(pref_gen_upper_alpha_key, minNum, context);
    }

    public static int getGenSpecChars(Context context) {
        final String pref_gen_spec_chars_key = context.getString(R.string.pref_key_gen_spec_chars);
        return getInt(pref_gen_spec_chars_key, 3, context);
    }

    public static void setGenSpecChars(int minNum, Context context) {
        final String pref_gen_spec_chars_key = context.getString(R.string.pref_key_gen_spec_chars);
        putInt(pref_gen_spec_chars_key, minNum, context);
    }

    public static int getGenNumeric(Context context) {
        final String pref_gen_numeric_key = context.getString(R.string.pref_key_gen_numeric);
        return getInt(pref_gen_numeric_key, 3, context);
    }

    public static void setGenNumeric(int minNum, Context context) {
        final String pref_gen_numeric_key = context.getString(R.string.pref_key_gen_numeric);
        putInt(pref_gen_numeric_key, minNum, context);
    }

    /**
     * Falls back to 12 when unset; setGenLength writes an int under the same key, so this key must
     * stay int-typed.
     */
    public static int getGenLength(Context context) {
        final String pref_gen_length_key = context.getString(R.string.pref_key_gen_length);
        return getInt(pref_gen_length_key, 12, context);
    }

    public static void setGenLength(int minNum, Context context) {
        final String pref_gen_length_key = context.getString(R.string.pref_key_gen_length);
        putInt(pref_gen_length_key, minNum, context);
    }

    /**
     * Auto-logout, hiding passwords, the notification, blocking screenshots and the restore
     * warning default to true, so they are on until the user turns them off; every other boolean
     * flag in this class defaults to false.
     */
    public static boolean isAutoLogoutEnabled(Context context) {
        final String pref_auto_logout_key = context.getString(R.string.pref_key_auto_logout_enabled);
        return getBoolean(pref_auto_logout_key, true, context);
    }

    public static boolean isHidePasswords(Context context) {
        final String pref_hide_passwords_key = context.getString(R.string.pref_key_hide_passwords);
        return getBoolean(pref_hide_passwords_key, true, context);
    }

    public static boolean isHideUsernames(Context context) {
        final String pref_hide_usernames_key = context.getString(R.string.pref_key_hide_usernames);
        return getBoolean(pref_hide_usernames_key, false, context);
    }

    public static boolean isHideCopyButton(Context context) {
        final String pref_hide_copy_key = context.getString(R.string.pref_key_hide_copy_button);
        return getBoolean(pref_hide_copy_key, false, context);
    }

    /**
     * @param context Context
     * @return Timer on exit machine by default
     */
    public static int getAutoLogoutTimer(Context context) {
        final String pref_auto_logout_key = context.getString(R.string.pref_key_auto_logout);
        // The fallback comes from a string resource, so the default timer can differ between
        // resource configurations and is not fixed in this class.
        final String timerDef = context.getString(R.string.timer_on_exit_machine);
        // The timer is stored as text and parsed on every call. The stored value and the resource
        // default must both be decimal integer text, or Integer.parseInt throws
        // NumberFormatException; if the key was ever written as a non-string, getString throws
        // ClassCastException first.
        return Integer.parseInt(getString(pref_auto_logout_key, timerDef, context));
    }

    /**
     * Returns the stored path string without checking that it exists or can be written;
     * setDbLocation overwrites it, and removing the key brings back DB_DIR.
     */
    public static String getDbLocation(Context context) {
        final String pref_db_location_key = context.getString(R.string.pref_key_db_location);
        return getString(pref_db_location_key, DB_DIR, context);
    }

    /**
     * Follows the same pattern as getDbLocation, with CSV_DIR as the fallback and setCsvLocation
     * writing the same resource key.
     */
    public static String getCsvLocation(Context context) {
        final String pref_csv_location_key = context.getString(R.string.pref_key_csv_location);
        return getString(pref_csv_location_key, CSV_DIR, context);
    }

    public static boolean isSortFilesDescending(Context context) {
        final String pref_sort_files_desc_key = context.getString(R.string.pref_key_sort_files_descending);
        return getBoolean(pref_sort_files_desc_key, false, context);
    }

    public static void setSortFilesDescending(boolean value, Context context) {
        final String pref_sort_files_desc_key = context.getString(R.string.pref_key_sort_files_descending);
        putBoolean(pref_sort_files_desc_key, value, context);
    }

    /**
     * Puts a boolean into Shared Preferences using the preferences key
     */
    private static void putBoolean(String preferenceKey, boolean value, Context context) {
        // Every helper here fetches the default preferences for the context, so all settings,
        // including the master record, live in the same preferences file.
        SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
        // apply() updates the in-memory preferences at once, so a following getBoolean sees the
        // new value, while the disk write runs in the background and reports no success or
        // failure.
        prefsEditor.putBoolean(preferenceKey, value).apply();
    }

    /**
     * Gets a boolean from Shared Preferences using the preferences key
     */
    private static boolean getBoolean(String preferenceKey, boolean defaultValue, Context context) {
        SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The default is returned only when the key is absent; if the key holds a value of another
        // type, SharedPreferences throws ClassCastException instead of falling back.
        return appSharedPrefs.getBoolean(preferenceKey, defaultValue);
    }

    /**
     * Puts an Integer into Shared Preferences using the preferences key
     */
    private static void putInt(String preferenceKey, int value, Context context) {
        SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
        prefsEditor.putInt(preferenceKey, value).apply();
    }

    /**
     * Gets an Integer from Shared Preferences using the preferences key
     */
    private static int getInt(String preferenceKey, int defaultValue, Context context) {
        SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // As with getBoolean, defaultValue covers only an absent key, and a key stored as a String
        // makes this throw.
        return appSharedPrefs.getInt(preferenceKey, defaultValue);
    }

    /**
     * Returns a String from Shared Preferences using the preferences key
     */
    private static String getString(String preferenceKey, String defaultValue, Context context) {
        SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return appSharedPrefs.getString(preferenceKey, defaultValue);
    }

    /**
     * Puts a String using the preferences passed in
     */
    private static void putString(String preferenceKey, String value, Context context) {
        SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
        // SharedPreferences keeps the type each value was written with, so writing a string here
        // under a key that another accessor reads with getInt or getBoolean would make that reader
        // throw ClassCastException.
        prefsEditor.putString(preferenceKey, value).apply();
    }

    /**
     * Remove a preference from Shared Preferences using the preferences key
     */
    public static void removePreference(String key, Context context) {
        SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Unlike the other accessors, the key is used exactly as passed and not resolved from a
        // resource, so callers must pass the stored key itself; afterwards the matching getter
        // returns its fallback again.
        appSharedPrefs.edit().remove(key).apply();
    }

    /**
     * Pairs with getDbLocation through the same resource key, and the path is stored unchanged.
     */
    public static void setDbLocation(String dbPath, Context context) {
        final String pref_db_location_key = context.getString(R.string.pref_key_db_location);
        putString(pref_db_location_key, dbPath, context);
    }

    public static void setCsvLocation(String path, Context context) {
        final String pref_csv_location_key = context.getString(R.string.pref_key_csv_location);
        putString(pref_csv_location_key, path, context);
    }

    public static boolean isShowSystemApps(Context context) {
        final String pref_show_system_apps_key = context.getString(R.string.pref_key_show_system_apps);
        return getBoolean(pref_show_system_apps_key, false, context);
    }

    public static boolean isShowNotification(Context context) {
        final String pref_show_notification_key = context.getString(R.string.pref_key_show_notification);
        return getBoolean(pref_show_notification_key, true, context);
    }

    public static boolean isShowQuickAccess(Context context) {
        final String pref_show_quickaccess_key = context.getString(R.string.pref_key_show_quickaccess);
        return getBoolean(pref_show_quickaccess_key, false, context);
    }

    public static boolean isClearClipboard(Context context) {
        final String pref_clear_clipboard_key = context.getString(R.string.pref_key_clear_clipboard);
        return getBoolean(pref_clear_clipboard_key, false, context);
    }


    /**
     * The interval, max-backups and self-destruct-count values are stored as strings, not ints.
     * Callers must parse them, and writing them with putInt under the same key would make these
     * getters throw ClassCastException.
     */
    public static String getAutoBackupInterval(Context context) {
        final String pref_auto_backup_interval_key = context.getString(R.string.pref_key_auto_backup_interval);
        final String pref_auto_backup_interval_default = context.getString(R.string.pref_default_interval_value);
        return getString(pref_auto_backup_interval_key, pref_auto_backup_interval_default, context);
    }

    public static int getClearClipboardCount(Context context) {
        final String pref_clear_clipboard_count_key = context.getString(R.string.pref_key_clear_clipboard_count);
        // This count is an int with fallback 20, unlike the backup and self-destruct counts, which
        // are stored as strings.
        final int pref_clear_clipboard_count_default = 20;
        return getInt(pref_clear_clipboard_count_key, pref_clear_clipboard_count_default, context);
    }

    public static void setAutoBackupInterval(String interval, Context context) {
        final String pref_auto_backup_interval_key = context.getString(R.string.pref_key_auto_backup_interval);
        putString(pref_auto_backup_interval_key, interval, context);
    }

    public static String getMaxNumBackups(Context context) {
        final String pref_max_num_backups_key = context.getString(R.string.pref_key_max_num_backups);
        // An unset key returns the text of this default resource, exactly as if that text had been
        // saved with setMaxNumBackups.
        final String pref_max_num_backups_default = context.getString(R.string.pref_default_backup_amount_unlimited);
        return getString(pref_max_num_backups_key, pref_max_num_backups_default, context);
    }

    public static void setMaxNumBackups(String max, Context context) {
        final String pref_max_num_backups_key = context.getString(R.string.pref_key_max_num_backups);
        putString(pref_max_num_backups_key, max, context);
    }

    public static boolean isAutoBackupEnabled(Context context) {
        final String pref_auto_backup_enabled_key = context.getString(R.string.pref_key_auto_backup_enabled);
        return getBoolean(pref_auto_backup_enabled_key, false, context);
    }

    public static void setAutoBackupEnabled(boolean isEnabled, Context context) {
        final String pref_auto_backup_enabled_key = context.getString(R.string.pref_key_auto_backup_enabled);
        putBoolean(pref_auto_backup_enabled_key, isEnabled, context);
    }

    public static String getAutoBackupDate(Context context) {
        final String pref_auto_backup_date_key = context.getString(R.string.pref_key_auto_backup_date);
        // The fallback is computed by BackupUtils.getTimestamp() on each call and is never written
        // back, so nothing is persisted under this key until setAutoBackupDate runs.
        return getString(pref_auto_backup_date_key, BackupUtils.getTimestamp(), context);
    }

    public static void setAutoBackupDate(String date, Context context) {
        final String pref_auto_backup_date_key = context.getString(R.string.pref_key_auto_backup_date);
        putString(pref_auto_backup_date_key, date, context);
    }

    public static boolean isWatchSignin(Context context) {
        final String pref_watch_signin_key = context.getString(R.string.pref_key_watch_signin);
        return getBoolean(pref_watch_signin_key, false, context);
    }

    public static boolean isShowNumericKey(Context context) {
        final String pref_show_numeric_key_key = context.getString(R.string.pref_key_show_numeric_key);
        return getBoolean(pref_show_numeric_key_key, false, context);
    }

    public static void setShowNumericKey(boolean isShow, Context context) {
        final String pref_show_numeric_key_key = context.getString(R.string.pref_key_show_numeric_key);
        putBoolean(pref_show_numeric_key_key, isShow, context);
    }

    public static boolean isSelfDestruct(Context context) {
        final String pref_self_destruct_key = context.getString(R.string.pref_key_self_destruct);
        return getBoolean(pref_self_destruct_key, false, context);
    }

    public static String getSelfDestructCount(Context context) {
        final String pref_self_destruct_count_key = context.getString(R.string.pref_key_self_destruct_count);
        // The default is the text "5", not an int; callers parse the result, so a non-numeric
        // stored value fails when they parse it, not here.
        return getString(pref_self_destruct_count_key, "5", context);
    }

    /**
     * The floating-window size and position getters take their fallback from the caller, so the
     * first read before any setter runs decides the starting geometry; all four keys are
     * int-typed.
     */
    public static int getFloatingWindowHeight(int defaultVal, Context context) {
        final String pref_floating_window_height_key = context.getString(R.string.pref_key_floating_window_height);
        return getInt(pref_floating_window_height_key, defaultVal, context);
    }

    public static int getFloatingWindowWidth(int defaultVal, Context context) {
        final String pref_floating_window_width_key = context.getString(R.string.pref_key_floating_window_width);
        return getInt(pref_floating_window_width_key, defaultVal, context);
    }

    public static void setFloatingWindowWidth(int width, Context context) {
        final String pref_floating_window_width_key = context.getString(R.string.pref_key_floating_window_width);
        putInt(pref_floating_window_width_key, width, context);
    }

    public static void setFloatingWindowHeight(int height, Context context) {
        final String pref_floating_window_height_key = context.getString(R.string.pref_key_floating_window_height);
        putInt(pref_floating_window_height_key, height, context);
    }

    public static int getFloatingWindowXPos(int defaultVal, Context context) {
        final String pref_floating_window_xPos_key = context.getString(R.string.pref_key_floating_window_xPos);
        return getInt(pref_floating_window_xPos_key, defaultVal, context);
    }

    public static void setFloatingWindowXPos(int xPos, Context context) {
        final String pref_floating_window_xPos_key = context.getString(R.string.pref_key_floating_window_xPos);
        putInt(pref_floating_window_xPos_key, xPos, context);
    }

    public static int getFloatingWindowYPos(int defaultVal, Context context) {
        final String pref_floating_window_yPos_key = context.getString(R.string.pref_key_floating_window_yPos);
        return getInt(pref_floating_window_yPos_key, defaultVal, context);
    }

    public static void setFloatingWindowYPos(int yPos, Context context) {
        final String pref_floating_window_yPos_key = context.getString(R.string.pref_key_floating_window_yPos);
        putInt(pref_floating_window_yPos_key, yPos, context);
    }

    /**
     * Reader and setter resolve the same key; only the flag is stored, and it reads false until
     * set.
     */
    public static boolean isFingerprintAuthEnabled(Context context) {
        final String fingerprint_enabled_key = context.getString(R.string.pref_key_enable_fingerprint_auth);
        return getBoolean(fingerprint_enabled_key, false, context);
    }

    public static void setFingerprintAuthEnabled(boolean isEnabled, Context context) {
        final String fingerprint_enabled_key = context.getString(R.string.pref_key_enable_fingerprint_auth);
        putBoolean(fingerprint_enabled_key, isEnabled, context);
    }

    public static boolean isKeepScreenOn(Context context) {
        final String pref_keep_screen_on_key = context.getString(R.string.pref_key_keep_screen_on);
        return getBoolean(pref_keep_screen_on_key, false, context);
    }

    public static boolean isCustomCharsetEnabled(Context context) {
        final String pref_custom_charset_enabled_key = context.getString(R.string.pref_key_custom_charset_enabled);
        return getBoolean(pref_custom_charset_enabled_key, false, context);
    }

    public static void setCustomCharsetEnabled(boolean isEnabled, Context context) {
        final String pref_custom_charset_enabled_key = context.getString(R.string.pref_key_custom_charset_enabled);
        putBoolean(pref_custom_charset_enabled_key, isEnabled, context);
    }

    public static void setCustomCharset(String charset, Context context) {
        final String pref_custom_charset_key = context.getString(R.string.pref_key_custom_charset);
        putString(pref_custom_charset_key, charset, context);
    }

    public static String getCustomCharset(Context context) {
        final String pref_custom_charset_key = context.getString(R.string.pref_key_custom_charset);
        // Returns the empty string until a charset is saved; the enabled flag is a separate key,
        // so turning it on with no charset stored still yields an empty string here.
        return getString(pref_custom_charset_key, "", context);
    }

    /**
     * The sort type is an int code that defaults to 0; what each value means is decided by the
     * callers that set and read it.
     */
    public static int getSortType(Context context) {
        final String pref_sort_type_key = context.getString(R.string.pref_key_sort_type);
        return getInt(pref_sort_type_key, 0, context);
    }

    public static void setSortType(int sortType, Context context) {
        final String pref_sort_type_key = context.getString(R.string.pref_key_sort_type);
        putInt(pref_sort_type_key, sortType, context);
    }

    public static void setDbRestoreWarning(boolean isShown, Context context) {
        final String pref_db_restore_warning_key = context.getString(R.string.pref_key_db_restore_warning);
        putBoolean(pref_db_restore_warning_key, isShown, context);
    }

    /**
     * Shares its key with setDbRestoreWarning and defaults to true, so the warning stays active
     * until false is stored.
     */
    public static boolean isDbRestoreWarning(Context context) {
        final String pref_db_restore_warning_key = context.getString(R.string.pref_key_db_restore_warning);
        return getBoolean(pref_db_restore_warning_key, true, context);
    }

    public static boolean isBlockScreenshots(Context context) {
        final String pref_block_screenshots_key = context.getString(R.string.pref_key_block_screenshots);
        return getBoolean(pref_block_screenshots_key, true, context);
    }

    public static boolean isLockRotation(Context context) {
        final String pref_lock_rotation_key = context.getString(R.string.pref_key_lock_rotation);
        return getBoolean(pref_lock_rotation_key, false, context);
    }

    public static boolean isDontShowBrandIcons(Context context) {
        final String pref_dont_show_brand_icons_key = context.getString(R.string.pref_key_dont_show_brand_icons);
        return getBoolean(pref_dont_show_brand_icons_key, false, context);
    }
}
