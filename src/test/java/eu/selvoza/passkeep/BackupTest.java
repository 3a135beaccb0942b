/*
 * Robolectric tests for backup and restore: copying the encrypted database, exporting and
 * importing CSV, sharing files, choosing folders, the runtime storage permission and scheduled
 * automatic backups. Most tests sign up, add two entries through the real entry screen and open
 * BackupRestoreActivity, then drive its buttons, its dialogs and the FilePickerActivity it starts,
 * handing the picker's result back by hand. setUp resets static state, makes AsyncTasks finish
 * within the call that starts them and empties one external storage folder shared by the whole
 * run. The last tests call DatabaseHelper, CsvImporter, CsvWriter, AlarmReceiver and the provider
 * directly.
 */
package eu.selvoza.passkeep;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import eu.selvoza.passkeep.activities.BackupRestoreActivity;
import eu.selvoza.passkeep.activities.FilePickerActivity;
import eu.selvoza.passkeep.activities.PasswordEntryActivity;
import eu.selvoza.passkeep.activities.PasswordsActivity;
import eu.selvoza.passkeep.adapters.FileBrowserAdapter;
import eu.selvoza.passkeep.db.DatabaseHelper;
import eu.selvoza.passkeep.db.PasswordContentProvider;
import eu.selvoza.passkeep.dialogs.RestoreFailedDialogFragment;
import eu.selvoza.passkeep.helpers.AppPrefs;
import eu.selvoza.passkeep.helpers.AppSettings;
import eu.selvoza.passkeep.helpers.CsvImporter;
import eu.selvoza.passkeep.helpers.CsvWriter;
import eu.selvoza.passkeep.model.Password;
import eu.selvoza.passkeep.utils.AlarmReceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    /** One storage folder for the run: AppPrefs and FilePickerActivity keep the first they see. */
    private static File storage;

    /**
     * The password list opened by start(), kept so tests can add entries to it or check it after a
     * restore.
     */
    private PasswordsActivity list;

    /**
     * Singletons outlive a test in Robolectric's shared class loader, so each test starts with a
     * fresh database helper, cleared flags and an empty storage folder; AsyncTasks run in line.
     */
    @Before
    public void setUp() throws Exception {
        AppHost.newProcess();
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        if (storage == null) {
            // the folder AppPrefs took when any earlier test class first loaded it
            storage = new File(AppPrefs.getDbLocation(app())).getParentFile().getParentFile();
        }
        // Emptied before every test, so the files one test writes are gone before the next starts;
        // the DB location sits two levels below this root, matching dbDir's Passkeep/DB.
        delete(storage);
        storage.mkdirs();
        // External storage points at the same folder, so the app's default locations fall inside
        // it.
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
    }

    /**
     * Children are deleted first because File.delete fails on a non-empty directory; listFiles
     * returns null for a plain file, which ends the recursion.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static File dbDir() {
        return new File(storage, "Passkeep/DB");
    }

    private static File csvDir() {
        return new File(storage, "Passkeep/CSV");
    }

    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

    private static void type(Activity a, int layout, String text) {
        ((TextInputLayout) a.findViewById(layout)).getEditText().setText(text);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void ok() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private PasswordsActivity signUp() {
        return (PasswordsActivity) AppHost.signUp("secret1");
    }

    private void addEntry(PasswordsActivity list, String title, String fieldKey, String fieldValue) {
        // The fab opens a new entry screen, which follow returns.
        list.findViewById(R.id.fab).performClick();
        PasswordEntryActivity entry = (PasswordEntryActivity) AppHost.follow(list);
        type(entry, R.id.til_password_title, title);
        type(entry, R.id.til_password_username, title + "@mail");
        type(entry, R.id.til_password_password, "pw-" + title);
        type(entry, R.id.til_password_notes, title + ", notes");
        if (fieldKey != null) {
            // A custom field goes in through its own dialog before the entry is saved.
            shadowOf(entry).clickMenuItem(R.id.action_custom_field);
            idle();
            Dialog d = ShadowDialog.getLatestDialog();
            ((TextInputLayout) d.findViewById(R.id.til_custom_entry_key)).getEditText().setText(fieldKey);
            ((TextInputLayout) d.findViewById(R.id.til_custom_entry_value)).getEditText().setText(fieldValue);
            ok();
        }
        shadowOf(entry).clickMenuItem(R.id.action_save);
        idle();
        // Finishing the entry screen returns to the list, so the next follow starts from there.
        entry.finish();
        idle();
    }

    /** Signs up, saves alpha (with a custom field) and beta, and opens Backup & restore. */
    private BackupRestoreActivity start() {
        list = signUp();
        addEntry(list, "alpha", "pin", "1234");
        addEntry(list, "beta", null, null);
        shadowOf(list).clickMenuItem(R.id.action_backup_restore);
        return (BackupRestoreActivity) AppHost.follow(list);
    }

    /** Clicks a storage action; the first one asks for the permission, which the user grants. */
    private void tap(BackupRestoreActivity backup, int id) {
        backup.findViewById(id).performClick();
        idle();
        // Peeking leaves a start that is not a permission request in the queue for the caller's
        // follow.
        Intent asked = shadowOf(backup).peekNextStartedActivity();
        if (asked != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(asked.getAction())) {
            // Takes the permission intent off the queue so follow never tries to start it as an
            // activity.
            shadowOf(backup).getNextStartedActivity();
            ShadowActivity.PermissionsRequest request = shadowOf(backup).getLastRequestedPermission();
            // Grants first, then delivers the result, in the order the system uses.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            backup.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
            idle();
        }
    }

    private File backupDb(BackupRestoreActivity backup) {
        tap(backup, R.id.btn_backup_db);
        // Keeps the file name the dialog proposes; the backup is written to the DB location with
        // .sqlite added.
        String name = ((TextView) dialog().findViewById(R.id.et_dialog_value)).getText().toString();
        ok();
        return new File(AppPrefs.getDbLocation(app()), name + ".sqlite");
    }

    private File exportCsv(BackupRestoreActivity backup) {
        tap(backup, R.id.btn_backup_csv);
        String name = ((TextView) dialog().findViewById(R.id.et_dialog_value)).getText().toString();
        ok();
        return new File(AppPrefs.getCsvLocation(app()), name + ".csv");
    }

    private FilePickerActivity picker(BackupRestoreActivity backup, int id) {
        tap(backup, id);
        FilePickerActivity picker = (FilePickerActivity) AppHost.follow(backup);
        idle();
        return picker;
    }

    private static List<String> rows(FilePickerActivity picker) {
        // Names in adapter order; an adapter not yet set gives an empty list.
        FileBrowserAdapter adapter = (FileBrowserAdapter) ((RecyclerView) picker.findViewById(R.id.browser_list)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            names.add(adapter.getItem(i).getName());
        }
        return names;
    }

    private static RecyclerView.ViewHolder row(FilePickerActivity picker, String name) {
        RecyclerView list = picker.findViewById(R.id.browser_list);
        // A large measure and layout bind every row, so findViewHolderForAdapterPosition finds a
        // holder for any position.
        list.measure(1000, 5000);
        list.layout(0, 0, 1000, 5000);
        int position = rows(picker).indexOf(name);
        // The name is the failure message, so a missing row says which one.
        assertTrue(name, position >= 0);
        return list.findViewHolderForAdapterPosition(position);
    }

    private static void click(FilePickerActivity picker, String name) {
        row(picker, name).itemView.performClick();
        idle();
    }

    /** Hands the picker's result back to the screen that started it. */
    private static void result(BackupRestoreActivity backup, FilePickerActivity picker) {
        // Only a finishing picker has set its result.
        assertTrue(picker.isFinishing());
        // receiveResult calls onActivityResult with the request code the picker was started for.
        shadowOf(backup).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
    }

    private static int count(Uri uri) {
        // No selection means every row is counted.
        android.database.Cursor cursor = app().getContentResolver().query(uri, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void backUpDatabaseNow() {
        BackupRestoreActivity backup = start();
        File file = backupDb(backup);
        assertEquals("Backup saved", ShadowToast.getTextOfLatestToast());
        assertEquals(dbDir(), file.getParentFile());
        assertTrue(file.length() > 0);
        // Opening the copy read-only with the master password proves it is keyed with it, and both
        // saved entries are in it.
        net.sqlcipher.database.SQLiteDatabase copy = net.sqlcipher.database.SQLiteDatabase.openDatabase(
                file.getPath(), "secret1", null, net.sqlcipher.database.SQLiteDatabase.OPEN_READONLY);
        assertEquals(2, copy.rawQuery("SELECT * FROM passkeep_main", null).getCount());
        copy.close();
    }

    @Test
    public void exportCsvWritesEveryEntryWithFields() throws IOException {
        BackupRestoreActivity backup = start();
        File file = exportCsv(backup);
        assertEquals("Backup saved", ShadowToast.getTextOfLatestToast());
        assertEquals(csvDir(), file.getParentFile());
        // A header line plus one line per entry, with alpha's custom field at the end of its line.
        String[] lines = read(file).split("\n");
        assertEquals(3, lines.length);
        assertTrue(lines[0], lines[0].startsWith("\"_id\",\"_title\",\"_username\",\"_password\""));
        assertTrue(lines[1], lines[1].startsWith("\"1\",\"alpha\",\"alpha@mail\",\"pw-alpha\""));
        assertTrue(lines[1], lines[1].endsWith("\"pin\",\"1234\",\"1\",\"0\",\"0\""));
        assertTrue(lines[2], lines[2].startsWith("\"2\",\"beta\",\"beta@mail\",\"pw-beta\""));

        // a full disk: the file named full.csv is the device that takes no byte
        Files.createSymbolicLink(new File(csvDir(), "full.csv").toPath(), new File("/dev/full").toPath());
        // Writing to the link fails, and the screen reports Backup failed instead of Backup saved.
        tap(backup, R.id.btn_backup_csv);
        ((TextView) dialog().findViewById(R.id.et_dialog_value)).setText("full");
        ok();
        assertEquals("Backup failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void restoreDatabaseReplacesEntries() {
        BackupRestoreActivity backup = start();
        File file = backupDb(backup);
        // gamma is added after the backup, so the restore should take the count from 3 back to 2.
        addEntry(list, "gamma", null, null);
        assertEquals(3, count(PasswordContentProvider.PASSWORDS_URI));

        FilePickerActivity picker = picker(backup, R.id.btn_restore_db);
        ((CheckBox) dialog().findViewById(R.id.cbx_dont_show_again)).setChecked(true);
        // The warning shown before the picker is confirmed with don't-show-again ticked, which
        // turns the pref off.
        ok();
        assertFalse(AppPrefs.isDbRestoreWarning(app()));
        assertEquals(Arrays.asList(file.getName()), rows(picker));
        // Picking a file asks for confirmation with a Restore button.
        click(picker, file.getName());
        assertEquals("Restore", dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        ok();
        result(backup, picker);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Imported"));
        // The screen finishes after the restore, and the list, once idled, shows the two restored
        // rows.
        assertTrue(backup.isFinishing());
        assertEquals(2, count(PasswordContentProvider.PASSWORDS_URI));
        idle();
        assertEquals(2, ((RecyclerView) list.findViewById(R.id.rv_main_passwords)).getAdapter().getItemCount());
    }

    @Test
    public void restoreRefusesBackupOfAnotherMasterPassword() {
        BackupRestoreActivity backup = start();
        dbDir().mkdirs();
        // A file keyed with a different password.
        keyed(new File(dbDir(), "foreign.sqlite"), "other");
        FilePickerActivity picker = picker(backup, R.id.btn_restore_db);
        // Confirms the restore warning.
        ok();
        click(picker, "foreign.sqlite");
        // Confirms the file; the restore is refused, RestoreFailedDialogFragment is shown, the
        // screen stays open and the two entries remain.
        ok();
        result(backup, picker);
        assertTrue(backup.getFragmentManager().findFragmentByTag("restoreFailedDialog") instanceof RestoreFailedDialogFragment);
        assertTrue(dialog().isShowing());
        assertFalse(backup.isFinishing());
        assertEquals(2, count(PasswordContentProvider.PASSWORDS_URI));
    }

    @Test
    public void importCsvAddsEntriesWithFields() {
        BackupRestoreActivity backup = start();
        // A title with a comma checks that quoting survives the export and import round trip.
        addEntry(list, "Club, gym", null, null);
        File csv = exportCsv(backup);
        FilePickerActivity picker = picker(backup, R.id.btn_restore_csv);
        click(picker, csv.getName());
        ok();
        result(backup, picker);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Imported"));
        // Import adds rather than replaces: 3 entries plus 3 imported copies makes 6, so the comma
        // title appears twice.
        assertEquals(6, count(PasswordContentProvider.PASSWORDS_URI));
        android.database.Cursor club = app().getContentResolver().query(PasswordContentProvider.PASSWORDS_URI, null,
                "_title = ? AND _username = ? AND _password = ? AND _notes = ?",
                new String[]{"Club, gym", "Club, gym@mail", "pw-Club, gym", "Club, gym, notes"}, null);
        assertEquals(2, club.getCount());
        club.close();
        // Ids 1 to 3 belong to the originals, so id 4 is the first imported row, the copy of
        // alpha, which must carry its single custom field.
        android.database.Cursor field = app().getContentResolver().query(PasswordContentProvider.CUSTOM_FIELDS_URI,
                null, "_password_id = ?", new String[]{"4"}, null);
        assertTrue(field.moveToFirst());
        assertEquals("pin", field.getString(field.getColumnIndex("_key")));
        assertEquals("1234", field.getString(field.getColumnIndex("_value")));
        assertEquals(1, field.getCount());
        field.close();
    }

    @Test
    public void shareBackupAndCsvFile() {
        BackupRestoreActivity backup = start();
        File db = backupDb(backup);
        File csv = exportCsv(backup);
        for (File file : new File[]{db, csv}) {
            // Each share button opens a picker; confirming Share hands the file back, and the
            // screen then starts a chooser wrapping an ACTION_SEND.
            FilePickerActivity picker = picker(backup, file == db ? R.id.ib_share_db : R.id.ib_share_csv);
            click(picker, file.getName());
            assertEquals("Share", dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
            ok();
            result(backup, picker);
            Intent chooser = shadowOf(backup).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("*/*", send.getType());
            // The stream is a content Uri with read permission granted, and querying it gives the
            // file's display name and size.
            assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals("content", uri.getScheme());
            android.database.Cursor sent = app().getContentResolver().query(uri, null, null, null, null);
            assertTrue(sent.moveToFirst());
            assertEquals(file.getName(), sent.getString(sent.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(file.length(), sent.getLong(sent.getColumnIndex(OpenableColumns.SIZE)));
            sent.close();
        }
    }

    @Test
    public void chooseCsvAndDbFolders() {
        BackupRestoreActivity backup = start();
        int[] buttons = {R.id.ib_csv_open_file_explorer, R.id.ib_db_open_file_explorer};
        int[] shown = {R.id.tv_csv_backup_restore_location, R.id.tv_db_backup_restore_location};
        File[] dirs = {csvDir(), dbDir()};
        for (int i = 0; i < 2; i++) {
            FilePickerActivity picker = picker(backup, buttons[i]);
            assertEquals(dirs[i].getPath(), ((TextView) picker.findViewById(R.id.toolbarSubTitleTV)).getText().toString());
            // No backup has been made yet, so the folder starts empty and the no-data view shows.
            assertEquals(View.VISIBLE, picker.findViewById(R.id.tvNoData).getVisibility());
            shadowOf(picker).clickMenuItem(R.id.action_new_directory);
            idle();
            ((TextView) dialog().findViewById(R.id.et_dialog_value)).setText("mine");
            ok();
            assertEquals("Folder created", ShadowToast.getTextOfLatestToast());
            // After mine is created, selecting returns it as the chosen folder, and the screen
            // shows its path.
            picker.findViewById(R.id.selectFolderBtn).performClick();
            result(backup, picker);
            File mine = new File(dirs[i], "mine");
            assertEquals(mine.getPath(), ((TextView) backup.findViewById(shown[i])).getText().toString());
        }
        // Both choices are saved in AppPrefs, and new backups and exports are then written there.
        assertEquals(new File(csvDir(), "mine").getPath(), AppPrefs.getCsvLocation(app()));
        assertEquals(new File(dbDir(), "mine").getPath(), AppPrefs.getDbLocation(app()));
        assertTrue(exportCsv(backup).exists());
        assertTrue(backupDb(backup).exists());
    }

    @Test
    public void pickerListsFoldersThenFilesAndSorts() throws IOException {
        BackupRestoreActivity backup = start();
        new File(dbDir(), "b-folder").mkdirs();
        new File(dbDir(), "b-folder/inner.sqlite").createNewFile();
        new File(dbDir(), "A-folder").mkdirs();
        new File(dbDir(), "c.sqlite").createNewFile();
        new File(dbDir(), "B.sqlite").createNewFile();
        FilePickerActivity picker = picker(backup, R.id.ib_share_db);
        // Folders come before files, each group sorted ignoring case (A-folder before b-folder,
        // B.sqlite before c.sqlite), with a header row named HeaderDummyItem between them.
        assertEquals(Arrays.asList("A-folder", "b-folder", "HeaderDummyItem", "B.sqlite", "c.sqlite"), rows(picker));
        assertEquals("Files", ((TextView) row(picker, "HeaderDummyItem").itemView.findViewById(R.id.headerTV)).getText().toString());
        String date = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(new File(dbDir(), "c.sqlite").lastModified());
        assertEquals("Modified " + date, ((TextView) row(picker, "c.sqlite").itemView.findViewById(R.id.item_modified)).getText().toString());

        // Sorting reverses both groups and keeps the header between them.
        picker.findViewById(R.id.sortFilesBtn).performClick();
        idle();
        List<String> descending = Arrays.asList("b-folder", "A-folder", "HeaderDummyItem", "c.sqlite", "B.sqlite");
        assertEquals(descending, rows(picker));
        // Opening a folder lists its contents; going back returns to the parent, still in
        // descending order.
        click(picker, "b-folder");
        assertEquals(Arrays.asList("inner.sqlite"), rows(picker));
        picker.onBackPressed();
        idle();
        assertEquals(descending, rows(picker));
        picker.findViewById(R.id.cancelFolderBtn).performClick();
        assertTrue(picker.isFinishing());
        // A new picker also opens in descending order, so the sort choice persists.
        assertEquals(descending, rows(picker(backup, R.id.ib_share_db)));
    }

    @Test
    public void automaticBackups() {
        BackupRestoreActivity backup = start();
        AlarmManager alarmManager = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager alarms = shadowOf(alarmManager);
        // Turning the switch on shows the options and schedules a repeating AlarmReceiver alarm
        // every 7 days.
        backup.findViewById(R.id.switch_auto_backup).performClick();
        assertEquals(View.VISIBLE, backup.findViewById(R.id.rl_auto_backup).getVisibility());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertEquals(TimeUnit.DAYS.toMillis(7), alarm.getIntervalMs());

        backup.findViewById(R.id.rl_freq).performClick();
        idle();
        // Checking the first item picks daily; the alarm is replaced rather than added, so only
        // one remains.
        dialog().getListView().setItemChecked(0, true);
        ok();
        assertEquals("Every day", ((TextView) backup.findViewById(R.id.tv_backup_frequency_value)).getText().toString());
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(TimeUnit.DAYS.toMillis(1), alarms.peekNextScheduledAlarm().getIntervalMs());

        backup.findViewById(R.id.rl_time).performClick();
        idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 5);
        time.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("09:05", ((TextView) backup.findViewById(R.id.tv_backup_time_value)).getText().toString());
        // The trigger time is read back in the default time zone to check the 09:05 choice.
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarms.peekNextScheduledAlarm().getTriggerAtMs());
        assertEquals(9, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(5, at.get(Calendar.MINUTE));

        backup.findViewById(R.id.rl_max).performClick();
        idle();
        ((NumberPicker) dialog().findViewById(R.id.max_backups_np)).setValue(1);
        // With a maximum of 1, the first alarm writes one file and the second still leaves one.
        ok();
        assertEquals("1", ((TextView) backup.findViewById(R.id.tv_backup_max_value)).getText().toString());

        alarm = alarms.peekNextScheduledAlarm();
        alarms.fireAlarm(alarm);
        idle();
        assertEquals("Automatic backup saved", ShadowToast.getTextOfLatestToast());
        assertEquals(1, dbDir().list().length);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        idle();
        assertEquals(1, dbDir().list().length);

        // With every alarm cancelled, a boot broadcast reschedules at the same trigger time.
        alarmManager.cancelAll();
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(alarm.getTriggerAtMs(), alarms.peekNextScheduledAlarm().getTriggerAtMs());

        backup.findViewById(R.id.switch_auto_backup).performClick();
        assertEquals(View.GONE, backup.findViewById(R.id.rl_auto_backup).getVisibility());
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void frequencyOkWithNothingPickedKeepsTheInterval() {
        // An interval of 3 is stored beforehand; OK with no item checked closes the dialog and
        // leaves the value as it was.
        AppPrefs.setAutoBackupInterval("3", app());
        list = signUp();
        shadowOf(list).clickMenuItem(R.id.action_backup_restore);
        BackupRestoreActivity backup = (BackupRestoreActivity) AppHost.follow(list);
        backup.findViewById(R.id.rl_freq).performClick();
        idle();
        assertEquals(-1, dialog().getListView().getCheckedItemPosition());
        ok();
        assertFalse(dialog().isShowing());
        assertEquals("3", AppPrefs.getAutoBackupInterval(app()));
    }

    @Test
    public void refusedPermissionStopsTheAction() {
        BackupRestoreActivity backup = start();
        // Denied: a toast names the permission, no backup dialog opens and no DB folder is
        // created.
        backup.findViewById(R.id.btn_backup_db).performClick();
        idle();
        ShadowActivity.PermissionsRequest request = shadowOf(backup).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(request.requestedPermissions);
        backup.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals("Permission denied: " + Manifest.permission.WRITE_EXTERNAL_STORAGE, ShadowToast.getTextOfLatestToast());
        assertNull(backup.getFragmentManager().findFragmentByTag("dbBackupDialog"));
        assertFalse(dbDir().exists());
    }

    @Test
    public void permissionAnswerAfterInterruptionOrRotation() {
        // A controller is built around a fresh screen from the same intent so that it can be
        // recreated later.
        ActivityController<BackupRestoreActivity> screen = Robolectric.buildActivity(BackupRestoreActivity.class, start().getIntent()).setup();
        BackupRestoreActivity backup = screen.get();
        backup.findViewById(R.id.btn_restore_csv).performClick();
        idle();
        // Drops the permission request intent from the queue.
        shadowOf(backup).getNextStartedActivity();
        ShadowActivity.PermissionsRequest request = shadowOf(backup).getLastRequestedPermission();
        // an interrupted request answers with empty arrays
        backup.onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);
        idle();
        assertEquals("Permission denied: " + Manifest.permission.WRITE_EXTERNAL_STORAGE, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(backup).getNextStartedActivity());

        // asked again, the screen turns before the user grants
        backup.findViewById(R.id.btn_restore_csv).performClick();
        idle();
        shadowOf(backup).getNextStartedActivity();
        // recreate gives a new activity instance, and the grant delivered to it must still open
        // the picker for the restore.
        backup = screen.recreate().get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        backup.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent opened = shadowOf(backup).getNextStartedActivity();
        assertEquals(FilePickerActivity.class.getName(), opened.getComponent().getClassName());
        // The picker opens with type 0 at the CSV location.
        assertEquals(0, opened.getIntExtra("pickerTypeKey", -1));
        assertEquals(AppPrefs.getCsvLocation(app()), opened.getStringExtra("curentPathKey"));
    }

    /**
     * Creates an SQLCipher file keyed with key, with one table so it has content, and returns its
     * path.
     */
    private static String keyed(File file, String key) {
        net.sqlcipher.database.SQLiteDatabase db = net.sqlcipher.database.SQLiteDatabase.openDatabase(file.getPath(), key, null,
                net.sqlcipher.database.SQLiteDatabase.OPEN_READWRITE | net.sqlcipher.database.SQLiteDatabase.CREATE_IF_NECESSARY);
        db.execSQL("CREATE TABLE t (x)");
        db.close();
        return file.getPath();
    }

    @Test
    public void validBackupOpensWithTheMasterPasswordOrNone() {
        // Accepted: same.sqlite and plain.sqlite; rejected: a file keyed with another password, a
        // name with no extension and a .db name.
        AppSettings.getInstance().setMasterPassword("secret1");
        assertTrue(DatabaseHelper.isValidBackup(keyed(new File(storage, "same.sqlite"), "secret1")));
        assertTrue(DatabaseHelper.isValidBackup(keyed(new File(storage, "plain.sqlite"), "")));
        assertFalse(DatabaseHelper.isValidBackup(keyed(new File(storage, "other.sqlite"), "other")));
        assertFalse(DatabaseHelper.isValidBackup(keyed(new File(storage, "nodot"), "secret1")));
        assertFalse(DatabaseHelper.isValidBackup(keyed(new File(storage, "old.db"), "")));
    }

    @Test
    public void csvImporterReadsEachLayout() throws IOException {
        File old = new File(storage, "old.csv");
        // Three older layouts told apart by column count (7, 8 and 10 values), plus a 3-value line
        // that is skipped; the first line is a header and gives no entry.
        Files.write(old.toPath(), ("header\n"
                + "t7,u7,p7,s7,n7,2016-01-01,5\n"
                + "t8,u8,p8,s8,n8,2016-01-02,6,com.eight\n"
                + "t10,u10,p10,second,s10,n10,March 5 2016 14:30,cat,com.ten,7\n"
                + "not,a,row\n").getBytes(StandardCharsets.UTF_8));
        List<Password> read = CsvImporter.importCsv(old.getPath(), app());
        assertEquals(3, read.size());
        Password p = read.get(0);
        assertEquals(Arrays.asList("t7", "u7", "p7", "s7", "n7", "2016-01-01", "", 5),
                Arrays.<Object>asList(p.getTitle(), p.getUserName(), p.getPassword(), p.getSite(), p.getNotes(), p.getLastEdited(), p.getPackageName(), p.getColor()));
        assertEquals("com.eight", read.get(1).getPackageName());
        p = read.get(2);
        // The 10-value date is rewritten as yyyy-MM-dd HH:mm:ss, and the fourth value becomes a
        // password custom field named Password2.
        assertEquals(Arrays.asList("t10", "u10", "p10", "s10", "n10", "2016-03-05 14:30:00", "cat", "com.ten", 7),
                Arrays.<Object>asList(p.getTitle(), p.getUserName(), p.getPassword(), p.getSite(), p.getNotes(), p.getLastEdited(), p.getCategory(), p.getPackageName(), p.getColor()));
        assertEquals("Password2", p.getCustomFields().get(0).getKey());
        assertEquals("second", p.getCustomFields().get(0).getValue());
        assertTrue(p.getCustomFields().get(0).isPassword());

        File fields = new File(storage, "fields.csv");
        // Current layout: one line per custom field, with the entry's columns repeated, so lines
        // sharing an _id fold into one entry; an entry whose field columns are empty gets no
        // fields.
        Files.write(fields.toPath(), ("\"_id\",\"_title\",\"_username\",\"_password\",\"_site\",\"_notes\",\"_last_edited\",\"_color\","
                + "\"_apk_package\",\"_category\",\"_cf_id\",\"_key\",\"_value\",\"_password_id\",\"_is_password\",\"_is_dirty\"\n"
                + "\"5\",\"mail\",\"me\",\"pw\",\"site\",\"notes\",\"2020-01-01\",\"3\",\"pkg\",\"cat\",\"1\",\"pin\",\"12\",\"5\",\"1\",\"0\"\n"
                + "\"5\",\"mail\",\"me\",\"pw\",\"site\",\"notes\",\"2020-01-01\",\"3\",\"pkg\",\"cat\",\"2\",\"q\",\"a\",\"5\",\"0\",\"0\"\n"
                + "\"6\",\"bank\",\"you\",\"pw2\",\"\",\"\",\"2020-01-02\",\"4\",\"\",\"\",,,,,,\n").getBytes(StandardCharsets.UTF_8));
        read = CsvImporter.importCsv(fields.getPath(), app());
        assertEquals(2, read.size());
        p = read.get(0);
        assertEquals(Arrays.asList("mail", "me", "pw", "site", "notes", "2020-01-01", "pkg", "cat", 3),
                Arrays.<Object>asList(p.getTitle(), p.getUserName(), p.getPassword(), p.getSite(), p.getNotes(), p.getLastEdited(), p.getPackageName(), p.getCategory(), p.getColor()));
        assertEquals(2, p.getCustomFields().size());
        assertEquals("pin", p.getCustomFields().get(0).getKey());
        assertTrue(p.getCustomFields().get(0).isPassword());
        assertEquals("a", p.getCustomFields().get(1).getValue());
        assertFalse(p.getCustomFields().get(1).isPassword());
        assertEquals("bank", read.get(1).getTitle());
        assertTrue(read.get(1).getCustomFields().isEmpty());
    }

    @Test
    public void autoBackupStopsAtTheMaximum() throws IOException {
        AppSettings.getInstance().setMasterPassword("secret1");
        // Opens the database so the receiver has one to copy.
        DatabaseHelper.getInstance(app()).getDatabase(app());
        File dir = new File(storage, "auto");
        dir.mkdirs();
        new File(dir, "one").createNewFile();
        new File(dir, "two").createNewFile();
        AppPrefs.setDbLocation(dir.getPath(), app());
        // Starting from 2 files: a maximum of 2 writes nothing, 0 adds one for 3 files, and 3
        // writes nothing more.
        String[] maximum = {"2", "0", "3"};
        int[] files = {2, 3, 3};
        for (int i = 0; i < maximum.length; i++) {
            AppPrefs.setMaxNumBackups(maximum[i], app());
            new AlarmReceiver().onReceive(app(), new Intent(app(), AlarmReceiver.class));
            assertEquals(maximum[i], files[i], dir.list().length);
        }
    }

    @Test
    public void providerTellsWhatItStored() {
        AppSettings.getInstance().setMasterPassword("secret1");
        ContentValues[] rows = {new ContentValues(), new ContentValues()};
        rows[0].put("_title", "alpha");
        rows[1].put("_title", "beta");
        // bulkInsert returns how many rows were stored; an insert whose cf value is cut-off JSON
        // returns null.
        assertEquals(2, app().getContentResolver().bulkInsert(PasswordContentProvider.PASSWORDS_URI, rows));
        ContentValues broken = new ContentValues();
        broken.put("_title", "gamma");
        broken.put("cf", "[{\"_key\": \"pin\"");
        assertNull(app().getContentResolver().insert(PasswordContentProvider.PASSWORDS_URI, broken));
    }

    @Test
    public void csvWriterQuotesEveryValue() throws IOException {
        StringWriter out = new StringWriter();
        CsvWriter writer = new CsvWriter(out);
        writer.writeNext(new String[]{"say \"hi\"", null, "a,b"});
        writer.writeNext(new String[]{""});
        writer.close();
        // Every value is quoted with inner quotes doubled, a null becomes an empty unquoted field,
        // and each row ends with a newline.
        assertEquals("\"say \"\"hi\"\"\",,\"a,b\"\n\"\"\n", out.toString());
    }
}
