/*
 * Drives the app's sign-up, sign-in, fingerprint, master-password change, self-destruct,
 * auto-logout and legacy-database upgrade flows through real activities under Robolectric. It
 * checks views, preferences, toasts, notifications and the database file. installKeyStore runs
 * before each test: it registers an in-memory key store provider, then calls restart so the app
 * starts as a fresh process. Tests that sign up and call restart again act out a later launch
 * against the stored data. Helpers type into the login form and follow the started screen, add
 * entries through the content provider, and write default shared preferences. They also advance
 * the main looper and hand started services to AutoLogoutIntentService, so logout timers run as
 * they would on a device.
 */
package eu.selvoza.passkeep;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Instrumentation;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.security.keystore.MemoryKeyStoreProvider;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.security.Security;
import java.time.Duration;

import eu.selvoza.passkeep.activities.LoginActivity;
import eu.selvoza.passkeep.activities.PasswordsActivity;
import eu.selvoza.passkeep.db.DatabaseSchema;
import eu.selvoza.passkeep.db.PasswordContentProvider;
import eu.selvoza.passkeep.helpers.AppPrefs;
import eu.selvoza.passkeep.helpers.AppSettings;
import eu.selvoza.passkeep.helpers.PasswordHasher;
import eu.selvoza.passkeep.services.AutoLogoutIntentService;
import eu.selvoza.passkeep.utils.AndroidUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sign-up, sign-in and the master password (issue 5): one test per job from the launcher, then
 * the rules they rest on. The host's parts (AndroidKeyStore, fingerprint sensor, started services,
 * leaving the app) are played as a device would.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void installKeyStore() throws Exception {
        // Registered with java.security so key store lookups made by the app find a provider;
        // Security.addProvider leaves an already installed provider name alone, so running this
        // before every test installs it once.
        Security.addProvider(new MemoryKeyStoreProvider());
        restart();
    }

    /** Clears what a new process of the app would not have. */
    private static void restart() {
        AppHost.newProcess();
    }

    /**
     * The cast is unchecked: the id must name a TextInputLayout in the activity's layout, or the
     * call throws ClassCastException.
     */
    private static TextInputLayout field(Activity activity, int id) {
        return (TextInputLayout) activity.findViewById(id);
    }

    private static String error(Activity activity, int id) {
        CharSequence error = field(activity, id).getError();
        // Null means the field shows no error, so an assertEquals against a message fails with a
        // readable difference instead of a NullPointerException.
        return error == null ? null : error.toString();
    }

    /** Types the password (and the confirmation, when given) and taps the button. */
    private static Activity submit(Activity login, String password, String confirm) {
        field(login, R.id.til_signin_password).getEditText().setText(password);
        // A null confirm leaves the confirmation field as it was last typed, which on sign-in is
        // hidden and unused, but on sign-up still takes part in validation.
        if (confirm != null) field(login, R.id.til_confirm_signin_password).getEditText().setText(confirm);
        login.findViewById(R.id.btn_sign_in).performClick();
        // Runs the work posted by the click, such as showing errors or starting the next activity,
        // before the started screen is looked up.
        ShadowLooper.idleMainLooper();
        // Tests check the returned screen's type: it stays the login screen when validation or the
        // password check fails, and is the list once sign-in succeeds.
        return AppHost.follow(login);
    }

    private static Activity signUp(String password) {
        // Only valid while no master password is stored, since the confirmation field is shown
        // only then.
        return submit(AppHost.launch(), password, password);
    }

    private static void addEntry(String title) {
        ContentValues values = new ContentValues();
        // Only the title column is filled; the tests just count rows or read values back.
        values.put("_title", title);
        RuntimeEnvironment.getApplication().getContentResolver().insert(PasswordContentProvider.PASSWORDS_URI, values);
    }

    /** Waits for the list's loader and returns the number of entries shown. */
    private static int shown(Activity list) throws InterruptedException {
        RecyclerView view = (RecyclerView) list.findViewById(R.id.rv_main_passwords);
        // The list's loader finishes off the main thread, so this polls up to 100 times at 20 ms,
        // about 2 s, idling the looper each round; it stops at the first non-empty adapter, and an
        // empty list uses the whole wait before 0 is returned.
        for (int i = 0; i < 100 && (view.getAdapter() == null || view.getAdapter().getItemCount() == 0); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return view.getAdapter() == null ? 0 : view.getAdapter().getItemCount();
    }

    private static void setPref(int key, Object value) {
        // Writes the same default store the app reads; commit is synchronous, so a launch made
        // right after sees the value.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        String name = RuntimeEnvironment.getApplication().getString(key);
        // Only Boolean and String values are handled, anything else fails the cast; list
        // preferences are stored as strings, such as "3" for the self-destruct count.
        if (value instanceof Boolean) editor.putBoolean(name, (Boolean) value);
        else editor.putString(name, (String) value);
        editor.commit();
    }

    @Test
    public void signUpRefusesBadPasswordsThenOpensEmptyList() throws Exception {
        Activity login = AppHost.launch();
        assertEquals(View.VISIBLE, login.findViewById(R.id.rl_confirm_password_sign_in_layout).getVisibility());
        // Each invalid submit keeps the same login screen, so the checks reuse it: blank password,
        // then fewer than 6 characters, then blank confirmation, then mismatch.
        assertEquals("Password cannot be blank", error(submit(login, "", ""), R.id.til_signin_password));
        assertEquals("Password must have at least 6 characters", error(submit(login, "abc12", "abc12"), R.id.til_signin_password));
        assertEquals("Password cannot be blank", error(submit(login, "secret1", ""), R.id.til_confirm_signin_password));
        assertEquals("Passwords do not match", error(submit(login, "secret1", "secret2"), R.id.til_confirm_signin_password));
        // The null confirm keeps "secret2" from the step before, so "secret1" still mismatches and
        // the screen stays on login.
        assertTrue(submit(login, "secret1", null) instanceof LoginActivity);

        Activity list = submit(login, "secret1", "secret1");
        assertTrue(list instanceof PasswordsActivity);
        // A fresh sign-up starts with no entries, so shown waits out its full poll and returns 0.
        assertEquals(0, shown(list));
    }

    @Test
    public void signInRefusesWrongPasswordAndOpensEntries() throws Exception {
        signUp("secret1");
        addEntry("Mail");
        addEntry("Bank");
        // Restarting before the launch makes the stored master password decide the sign-in, not
        // the session left in memory by the sign-up.
        restart();

        Activity login = AppHost.launch();
        // Once a master password exists, the confirmation row is hidden and the form signs in
        // instead of signing up.
        assertEquals(View.GONE, login.findViewById(R.id.rl_confirm_password_sign_in_layout).getVisibility());
        assertTrue(submit(login, "secret2", null) instanceof LoginActivity);
        assertEquals("Incorrect password", error(login, R.id.til_signin_password));

        Activity list = submit(login, "secret1", null);
        assertTrue(list instanceof PasswordsActivity);
        assertEquals(2, shown(list));
    }

    @Test
    public void selfDestructDeletesAllAfterTheLimit() throws Exception {
        signUp("secret1");
        addEntry("Mail");
        setPref(R.string.pref_key_self_destruct, true);
        // With a limit of "3", the first wrong attempt leaves 3 − 1 = 2, shown below; the third
        // wrong attempt opens the confirmation dialog handled next.
        setPref(R.string.pref_key_self_destruct_count, "3");
        restart();

        Activity login = AppHost.launch();
        submit(login, "wrong11", null);
        assertEquals("2 attempts left", ((TextView) login.findViewById(R.id.tv_self_destruct_msg)).getText().toString());
        submit(login, "wrong22", null);
        submit(login, "wrong33", null);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(login.isFinishing());
        // Confirming the dialog finishes the login screen and removes the "passkeep" database
        // file, so the next launch below is back at the sign-up form.
        assertFalse(login.getDatabasePath("passkeep").exists());

        Activity next = AppHost.launch();
        assertEquals(View.VISIBLE, next.findViewById(R.id.rl_confirm_password_sign_in_layout).getVisibility());
    }

    private static Activity openSettings(Activity list) {
        // Picks the menu item as the user would; AppHost.follow then returns the settings screen
        // it started, and idling lets its preference fragment attach.
        shadowOf(list).clickMenuItem(R.id.action_settings);
        Activity settings = AppHost.follow(list);
        ShadowLooper.idleMainLooper();
        return settings;
    }

    private static PreferenceFragment prefs(Activity settings) {
        // The settings screen hosts a framework PreferenceFragment in fragment_container; this
        // returns null before that fragment is attached.
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Taps the preference of the security category that has the title. */
    private static void tapPref(Activity settings, String title) {
        // Matching is by the visible title, so a title that no longer matches taps nothing and
        // only the assertions that follow reveal it.
        PreferenceGroup security = (PreferenceGroup) prefs(settings).findPreference(settings.getString(R.string.pref_key_category_security));
        for (int i = 0; i < security.getPreferenceCount(); i++) {
            // performClick with the screen runs the same path as a tap on the row, opening the
            // preference's dialog or calling its click listener.
            if (title.equals(security.getPreference(i).getTitle().toString())) security.getPreference(i).performClick(prefs(settings).getPreferenceScreen());
        }
        ShadowLooper.idleMainLooper();
    }

    private static ShadowFingerprintManager sensor() {
        // Shadow.extract exposes the fingerprint manager's shadow, which sets hardware presence,
        // enrolled fingerprints and the result of each scan.
        return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
    }

    private static View fingerprintView(Activity activity, String tag) {
        // Throws NullPointerException when no dialog fragment with that tag is attached.
        return ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getView();
    }

    @Test
    public void fingerprintEnrolsAndSignsIn() throws Exception {
        // Permission, hardware, one enrolled fingerprint and a secure keyguard are all set, so the
        // app offers fingerprint sign-in at all.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        sensor().setIsHardwareDetected(true);
        sensor().setDefaultFingerprints(1);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        Activity settings = openSettings(signUp("secret1"));
        tapPref(settings, "Fingerprint sign-in");
        sensor().authenticationSucceeds();
        // Two seconds of looper time lets the delayed work after a successful scan run before the
        // toast and stored fingerprint value are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Fingerprint sign-in enabled", ShadowToast.getTextOfLatestToast());
        assertTrue(AppPrefs.getMaster(settings).getFingerprint().length() > 0);

        restart();
        Activity login = AppHost.launch();
        // With a fingerprint stored, the login form stays invisible while the dialog tagged "fin"
        // waits for a scan.
        assertEquals(View.INVISIBLE, login.findViewById(R.id.rl_login_content_holder).getVisibility());
        sensor().authenticationFails();
        ShadowLooper.idleMainLooper();
        // A failed scan keeps the dialog open and only updates its status text.
        assertEquals("Fingerprint not recognized", ((TextView) fingerprintView(login, "fin").findViewById(R.id.tv_fingerprint_auth_status)).getText().toString());
        sensor().authenticationSucceeds();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(AppHost.follow(login) instanceof PasswordsActivity);
        // Signing in by fingerprint restores the same master password that was set at sign-up.
        assertEquals("secret1", AppSettings.getInstance().getMasterPassword());

        login = AppHost.launch();
        // "Use password" leaves the fingerprint dialog and reveals the password form.
        fingerprintView(login, "fin").findViewById(R.id.btn_use_password).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, login.findViewById(R.id.rl_login_content_holder).getVisibility());

        // a device without the sensor signs in by password only
        sensor().setIsHardwareDetected(false);
        login = AppHost.launch();
        assertEquals(View.VISIBLE, login.findViewById(R.id.rl_login_content_holder).getVisibility());
        // Without hardware the fingerprint dialog is never added, even though a fingerprint value
        // is still stored.
        assertNull(login.getFragmentManager().findFragmentByTag("fin"));
    }

    /** Fills the change-master-password dialog and taps OK; returns the dialog. */
    private static AlertDialog changeMaster(Activity settings, String old, String next, String confirm) {
        // The latest dialog must be the change-master-password dialog opened by tapPref; it is a
        // framework AlertDialog, unlike the support dialogs used elsewhere here.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextInputLayout) dialog.findViewById(R.id.tilOldPasskey)).getEditText().setText(old);
        ((TextInputLayout) dialog.findViewById(R.id.tilNewPasskey)).getEditText().setText(next);
        ((TextInputLayout) dialog.findViewById(R.id.tilConfirmPasskey)).getEditText().setText(confirm);
        // On a validation error the dialog stays open with the error on a field, so the same
        // dialog is read back; it closes only on success.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    private static String dialogError(AlertDialog dialog, int id) {
        CharSequence error = ((TextInputLayout) dialog.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    @Test
    public void changeMasterPasswordRekeysDatabase() throws Exception {
        Activity list = signUp("secret1");
        addEntry("Mail");
        Activity settings = openSettings(list);
        tapPref(settings, "Change master password");
        // Checks run in this order: blank old password, wrong old password, a new password under 6
        // characters (an empty one gets the length message), then mismatched confirmation.
        assertEquals("Password cannot be blank", dialogError(changeMaster(settings, "", "newpass1", "newpass1"), R.id.tilOldPasskey));
        assertEquals("Invalid password", dialogError(changeMaster(settings, "wrong11", "newpass1", "newpass1"), R.id.tilOldPasskey));
        assertEquals("Password must have at least 6 characters", dialogError(changeMaster(settings, "secret1", "", ""), R.id.tilNewPasskey));
        assertEquals("Passwords do not match", dialogError(changeMaster(settings, "secret1", "newpass1", "newpass2"), R.id.tilConfirmPasskey));
        AlertDialog dialog = changeMaster(settings, "secret1", "newpass1", "newpass1");
        assertFalse(dialog.isShowing());

        restart();
        Activity login = AppHost.launch();
        // After the change, the old password is refused, the new one opens the list, and the
        // existing entry is still read back.
        assertTrue(submit(login, "secret1", null) instanceof LoginActivity);
        Activity next = submit(login, "newpass1", null);
        assertTrue(next instanceof PasswordsActivity);
        assertEquals(1, shown(next));
    }

    @Test
    public void deleteAllEmptiesDatabase() throws Exception {
        Activity list = signUp("secret1");
        addEntry("Mail");
        Activity settings = openSettings(list);
        tapPref(settings, "Delete all passwords");
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("All passwords deleted", ShadowToast.getTextOfLatestToast());
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        // Settings finishes with RESULT_OK and an extra under "keySettingsResult" for the screen
        // that opened it.
        assertTrue(shadowOf(settings).getResultIntent().hasExtra("keySettingsResult"));
        Cursor cursor = settings.getContentResolver().query(PasswordContentProvider.PASSWORDS_URI, null, null, null, null);
        // The provider returns no rows once everything is deleted.
        assertEquals(0, cursor.getCount());
        cursor.close();
    }

    @Test
    public void watchSignInAndNumericKeypad() throws Exception {
        signUp("secret1");
        restart();
        // Set after restart and before the launch so the new login screen reads it.
        setPref(R.string.pref_key_watch_signin, true);
        Activity login = AppHost.launch();
        EditText password = field(login, R.id.til_signin_password).getEditText();
        shadowOf(login).clickMenuItem(R.id.action_toggle_numberic_input);
        // The menu item switches the password field to a numeric password keypad.
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, password.getInputType());
        // With watch sign-in on, typing alone triggers the check: "secret" is wrong and stays on
        // login, "secret1" opens the list without a tap.
        password.setText("secret");
        assertTrue(AppHost.follow(login) instanceof LoginActivity);
        password.setText("secret1");
        assertTrue(AppHost.follow(login) instanceof PasswordsActivity);

        login = AppHost.launch();
        ShadowLooper.idleMainLooper();
        // The numeric keypad choice is still applied on the next launch.
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, field(login, R.id.til_signin_password).getEditText().getInputType());
    }

    /** Runs the services the app started, as the host would. */
    private static boolean runServices() {
        boolean timer = false;
        Intent intent;
        // Drains every started service in order; each intent goes to AutoLogoutIntentService
        // whatever its component, and must carry an action because its name is tested.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            timer |= intent.getAction().endsWith("TIMER");
            // handleIntent runs the service's work synchronously, as the host's worker thread
            // would.
            Robolectric.buildIntentService(AutoLogoutIntentService.class, intent).create().handleIntent();
        }
        return timer;
    }

    /** Lets the seconds pass and runs the services started meanwhile; tells if a timer was started. */
    private static boolean idle(int seconds) {
        // idleFor moves the main looper's clock forward, running messages due in that window, such
        // as the delayed timer start after leaving the app.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        return runServices();
    }

    private static Notification running() {
        // Returns null once the notification is cancelled or was never posted.
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(12342);
    }

    @Test
    public void autoLogoutClosesEveryScreenAtTimeout() throws Exception {
        // The timeout is stored in milliseconds as a string, so "60000" is one minute.
        setPref(R.string.pref_key_auto_logout, "60000");
        Activity list = signUp("secret1");
        // Running the services started by sign-up posts the ongoing notification checked next.
        runServices();
        assertNotNull(running());
        Activity settings = openSettings(list);
        Instrumentation host = InstrumentationRegistry.getInstrumentation();

        host.callActivityOnPause(settings);
        // Pausing starts a delayed timer that fires within 4 s; resuming stops it, so 70 s later
        // the screen is still open.
        assertTrue(idle(4));
        host.callActivityOnResume(settings);
        idle(70);
        assertFalse(settings.isFinishing());

        host.callActivityOnPause(settings);
        idle(4);
        // The timer is handed to the service at the end of idle(4), so 4 + 58 = 62 s is short of
        // it and 64 s reaches it, closing both screens and removing the notification.
        idle(58);
        assertFalse(settings.isFinishing());
        idle(2);
        assertTrue(settings.isFinishing());
        assertTrue(list.isFinishing());
        assertNull(running());
    }

    @Test
    public void restartedTimerCountsFromTheStart() throws Exception {
        setPref(R.string.pref_key_auto_logout, "60000");
        Activity list = signUp("secret1");
        runServices();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(list);
        assertTrue(idle(4));
        idle(30);
        // Restarts the timer 34 s after the pause; counted afresh, it runs out 60 s later, so 40 s
        // is short and 65 s is past it.
        AutoLogoutIntentService.startTimerService(list);
        assertTrue(runServices());
        idle(40);
        assertFalse(list.isFinishing());
        idle(25);
        assertTrue(list.isFinishing());
    }

    @Test
    public void logoutActionClosesApp() throws Exception {
        Activity list = signUp("secret1");
        runServices();
        // The notification's first action is logout; sending its PendingIntent closes the list and
        // removes the notification.
        running().actions[0].actionIntent.send();
        ShadowLooper.idleMainLooper();
        assertTrue(list.isFinishing());
        assertNull(running());
    }

    @Test
    public void legacyDatabaseIsUpgradedAndDecoded() throws Exception {
        // Builds a database by hand with the app's main table before any launch, as an older
        // install would have left it.
        File file = RuntimeEnvironment.getApplication().getDatabasePath("passkeep");
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL(DatabaseSchema.createMainTable);
        String insert = "INSERT INTO passkeep_main VALUES (NULL,?,?,?,'',NULL,NULL,?,'-769226',NULL,NULL)";
        // The first row holds a hash of "oldpass1" and is not counted as an entry after sign-in;
        // the second row's text fields are xor'ed with that password.
        db.execSQL(insert, new Object[]{"aba02e4a4b312fcc0c590dcb2b31e493", "", PasswordHasher.hash("oldpass1"), ""});
        db.execSQL(insert, new Object[]{xor("Mail"), xor("me"), xor("pw"), xor("March 5 2015 14:30")});
        // Version 3 makes the app treat the file as an older schema when it opens it.
        db.setVersion(3);
        db.close();

        Activity login = AppHost.launch();
        // The stored hash counts as an existing master password, so the sign-in form is shown, not
        // sign-up.
        assertEquals(View.GONE, login.findViewById(R.id.rl_confirm_password_sign_in_layout).getVisibility());
        Activity list = submit(login, "oldpass1", null);
        ShadowLooper.idleMainLooper();
        assertTrue(list instanceof PasswordsActivity);
        assertEquals(1, shown(list));
        Cursor cursor = list.getContentResolver().query(PasswordContentProvider.PASSWORDS_URI, null, null, null, null);
        cursor.moveToFirst();
        // After the upgrade the entry's fields read back as plain text.
        assertEquals("Mail", cursor.getString(cursor.getColumnIndex("_title")));
        assertEquals("me", cursor.getString(cursor.getColumnIndex("_username")));
        cursor.close();
    }

    @Test
    public void failedUpgradeImportClosesTheUpgradeScreen() throws Exception {
        signUp("secret1");
        restart();
        AppSettings.getInstance().setUpgradePending(true);
        // delete returns true only if the file existed, which confirms sign-up created it; with it
        // gone, the pending import cannot run.
        assertTrue(RuntimeEnvironment.getApplication().getDatabasePath("passkeep").delete());
        Activity list = submit(AppHost.launch(), "secret1", null);
        ShadowLooper.idleMainLooper();
        assertTrue(list instanceof PasswordsActivity);
        // A failed import shows the restore-failed toast, leaves no upgrade dialog, and clears the
        // pending flag so it is not retried.
        assertEquals(list.getString(R.string.toast_message_restore_failed), ShadowToast.getTextOfLatestToast());
        assertNull(list.getFragmentManager().findFragmentByTag("upgradeDialog"));
        assertFalse(AppSettings.getInstance().isUpgradePending());
    }

    @Test
    public void passwordHasherRules() throws Exception {
        String hash = PasswordHasher.hash("secret1");
        // Format is "20000:" followed by two fields of 48 hex digits, 24 bytes each.
        assertTrue(hash.matches("20000:[0-9a-f]{48}:[0-9a-f]{48}"));
        // Hashing the same input twice gives different strings, so stored hashes must be checked
        // with verify, never compared.
        assertNotEquals(hash, PasswordHasher.hash("secret1"));
        assertTrue(PasswordHasher.verify("secret1", hash));
        assertFalse(PasswordHasher.verify("secret2", hash));
        // An empty password still hashes and verifies.
        assertTrue(PasswordHasher.verify("", PasswordHasher.hash("")));
        try {
            // A stored value not in the hash format throws instead of returning false.
            PasswordHasher.verify("secret1", "not a hash");
            fail();
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void selfDestructCountRules() throws Exception {
        signUp("secret1");
        restart();
        Activity login = AppHost.launch();
        TextView message = (TextView) login.findViewById(R.id.tv_self_destruct_msg);
        submit(login, "wrong11", null);
        // With self-destruct off, a wrong password shows no attempts message.
        assertEquals(View.GONE, message.getVisibility());

        setPref(R.string.pref_key_self_destruct, true);
        setPref(R.string.pref_key_self_destruct_count, "-1");
        login = AppHost.launch();
        message = (TextView) login.findViewById(R.id.tv_self_destruct_msg);
        // "abc12" fails the 6-character check before any password check, so it uses no attempt and
        // the message stays hidden.
        submit(login, "abc12", null);
        assertEquals(View.GONE, message.getVisibility());
        submit(login, "wrong11", null);
        // A count of "-1" is not used as given: one wrong attempt leaves 4, i.e. a limit of 5,
        // matching the default shown in the settings summary.
        assertEquals("4 attempts left", message.getText().toString());
        assertTrue(submit(login, "secret1", null) instanceof PasswordsActivity);
    }

    @Test
    public void autoLogoutTimerRules() throws Exception {
        Activity list = signUp("secret1");
        runServices();
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        host.callActivityOnPause(list);
        // Two seconds after pausing, the delayed timer start has not run yet; resuming cancels it,
        // so 4 s later still no timer starts.
        assertFalse(idle(2));
        host.callActivityOnResume(list);
        assertFalse(idle(4));

        setPref(R.string.pref_key_auto_logout_enabled, false);
        host.callActivityOnPause(list);
        // With auto-logout disabled, pausing starts no timer, and resuming leaves no notification.
        assertFalse(idle(4));
        host.callActivityOnResume(list);
        assertNull(running());

        setPref(R.string.pref_key_auto_logout_enabled, true);
        restart();
        // Pausing the login screen of a fresh process starts no timer; only screens after sign-in
        // do.
        host.callActivityOnPause(AppHost.launch());
        assertFalse(idle(4));
    }

    private static String xor(String value) {
        // Uses "oldpass1" as the key, the same password whose hash is in the legacy row, so the
        // upgrade decodes these fields with it.
        return AndroidUtils.xorStringsOrEmpty(value, "oldpass1");
    }
}
