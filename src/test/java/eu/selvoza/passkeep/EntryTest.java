/*
 * Exercises the password entry screen, the password generator screen and the rules under them
 * through Robolectric, with a fresh signed-up database per test. Tests drive the UI through
 * helpers: menu and press perform an action and then settle, which drains every looper. db reads
 * the live database, so saved rows are checked directly rather than through the screens. setUp
 * installs a mail app with a launcher activity and a browser for http views, which the app-picker,
 * app-launch and open-site tests rely on. The rule tests at the end call PasswordGenerator,
 * PasswordStrength and the model classes without any screen.
 */
package eu.selvoza.passkeep;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.ContentObserver;
import android.graphics.drawable.ColorDrawable;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import eu.selvoza.passkeep.activities.PasswordEntryActivity;
import eu.selvoza.passkeep.activities.PasswordGeneratorActivity;
import eu.selvoza.passkeep.activities.PasswordsActivity;
import eu.selvoza.passkeep.db.DatabaseHelper;
import eu.selvoza.passkeep.db.PasswordContentProvider;
import eu.selvoza.passkeep.helpers.AppPrefs;
import eu.selvoza.passkeep.model.CustomField;
import eu.selvoza.passkeep.model.Password;
import eu.selvoza.passkeep.services.FloatingPasswordService;
import eu.selvoza.passkeep.utils.PasswordGenerator;
import eu.selvoza.passkeep.utils.PasswordStrength;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EntryTest {

    private static final String MAIL = "com.example.mail";

    @Before
    public void setUp() throws Exception {
        AppHost.newProcess();
        // AsyncTask work runs inline on the calling thread, so background loads and saves are done
        // by the time the call that started them returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // A package with a label and a launcher entry, so it is listed among installed apps and
        // can be launched.
        PackageInfo info = new PackageInfo();
        info.packageName = MAIL;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = MAIL;
        info.applicationInfo.nonLocalizedLabel = "Mail";
        pm.installPackage(info);
        ComponentName main = new ComponentName(MAIL, MAIL + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
        // Handles plain http views, the scheme the entry uses when it opens its site.
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        pm.addActivityIfNotPresent(browser);
        filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        pm.addIntentFilterForActivity(browser, filter);
    }

    // ---- helpers ----

    private static void settle() {
        // Six rounds of draining the background loopers and then the main one. Work that one
        // thread hands to another, and back again, also runs; a chain with more hand-offs than
        // rounds would be left pending.
        for (int i = 0; i < 6; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
            }
            ShadowLooper.idleMainLooper();
        }
    }

    private static EditText field(View root, int layout) {
        return ((TextInputLayout) root.findViewById(layout)).getEditText();
    }

    private static EditText field(Activity a, int layout) {
        return field(a.getWindow().getDecorView(), layout);
    }

    /**
     * Runs the toolbar item as if it were chosen, then settles.
     */
    private static void menu(Activity a, int id) {
        ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        settle();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Reads the message before clicking, because the click closes the dialog; returns it so a test
     * can check which prompt it answered.
     */
    private static String press(int button) {
        AlertDialog d = dialog();
        String text = ((TextView) d.findViewById(android.R.id.message)).getText().toString();
        d.getButton(button).performClick();
        settle();
        return text;
    }

    /** Values of the first column of an SQL query on the live database, comma-joined. */
    private static String db(String sql) {
        Context c = RuntimeEnvironment.getApplication();
        Cursor cursor = DatabaseHelper.getInstance(c).getDatabase(c).rawQuery(sql, null);
        StringBuilder b = new StringBuilder();
        while (cursor.moveToNext()) b.append(b.length() > 0 ? "," : "").append(cursor.getString(0));
        cursor.close();
        return b.toString();
    }

    private static String clip() {
        ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    private static PasswordsActivity signUp() {
        PasswordsActivity list = (PasswordsActivity) AppHost.signUp("secret1");
        settle();
        return list;
    }

    private static PasswordEntryActivity newEntry(PasswordsActivity list) {
        // The fab starts the entry screen; AppHost.follow returns the activity the list started.
        list.findViewById(R.id.fab).performClick();
        PasswordEntryActivity entry = (PasswordEntryActivity) AppHost.follow(list);
        settle();
        return entry;
    }

    /** Fills a new entry and saves it with Save, then leaves with back. */
    private static void saveNew(PasswordsActivity list, String title, String user, String pass) {
        PasswordEntryActivity e = newEntry(list);
        field(e, R.id.til_password_title).setText(title);
        field(e, R.id.til_password_username).setText(user);
        field(e, R.id.til_password_password).setText(pass);
        menu(e, R.id.action_save);
        e.onBackPressed();
        settle();
        // Back after a save must close without a prompt, which the finishing check confirms.
        assertTrue(e.isFinishing());
    }

    private static PasswordEntryActivity open(PasswordsActivity list, int position) {
        RecyclerView rv = list.findViewById(R.id.rv_main_passwords);
        // A RecyclerView binds no rows until it is measured and laid out, so
        // findViewHolderForAdapterPosition would return null without these two calls.
        rv.measure(0, 0);
        rv.layout(0, 0, 480, 800);
        rv.findViewHolderForAdapterPosition(position).itemView.performClick();
        PasswordEntryActivity entry = (PasswordEntryActivity) AppHost.follow(list);
        settle();
        return entry;
    }

    private static void addField(Activity e, String key, String value, boolean password) {
        menu(e, R.id.action_custom_field);
        AlertDialog d = dialog();
        field(d.getWindow().getDecorView(), R.id.til_custom_entry_key).setText(key);
        field(d.getWindow().getDecorView(), R.id.til_custom_entry_value).setText(value);
        // The radio button picks whether the field is stored as a password or as plain text.
        d.findViewById(password ? R.id.rb_password_entry : R.id.rb_text_entry).performClick();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    private static View fieldRow(Activity e, int position) {
        RecyclerView rv = e.findViewById(R.id.rv_custom_fields);
        rv.measure(0, 0);
        // A taller area than the list's, so every custom-field row used in these tests gets bound.
        rv.layout(0, 0, 480, 1600);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static int fieldCount(Activity e) {
        return ((RecyclerView) e.findViewById(R.id.rv_custom_fields)).getAdapter().getItemCount();
    }

    private static PasswordGeneratorActivity generator(PasswordsActivity list) {
        menu(list, R.id.action_password_generator);
        return (PasswordGeneratorActivity) AppHost.follow(list);
    }

    /** Moves a slider and lifts the finger, as a drag ends. */
    private static void drag(Activity g, int id, int progress) {
        SeekBar bar = g.findViewById(id);
        bar.setProgress(progress);
        // setProgress alone never ends a drag, and the generator reacts when the finger lifts, so
        // onStopTrackingTouch is called by hand.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    /** Clicks the in-entry generate button and runs its rotation to the end. */
    private static String generateInEntry(Activity e) {
        View button = e.findViewById(R.id.ib_generate_password);
        button.performClick();
        Animation animation = button.getAnimation();
        Transformation t = new Transformation();
        // A negative start time means the animation starts on its first frame, so stepping begins
        // at 0. Each step advances 100 ms until getTransformation reports the end.
        long start = animation.getStartTime() < 0 ? 0 : animation.getStartTime();
        for (long time = start; animation.getTransformation(time, t); time += 100) { }
        // The password field is read only after the animation has ended, when the generated value
        // is expected there.
        return field(e, R.id.til_password_password).getText().toString();
    }

    /** Picks the preset at the position in the colour picker; returns its colour. */
    private static int pickColour(Activity e, int position) {
        menu(e, R.id.action_pick_color);
        GridView colours = dialog().findViewById(com.jrummyapps.android.colorpicker.R.id.gridView);
        // Builds the swatch at that grid position, clicks its panel and confirms the dialog; the
        // adapter item at the same position is the colour that gets stored.
        colours.getAdapter().getView(position, null, colours)
                .findViewById(com.jrummyapps.android.colorpicker.R.id.cpv_color_panel_view).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        return (Integer) colours.getAdapter().getItem(position);
    }

    /** Taps the app row in edit mode and picks the package from the installed apps listed. */
    private static void pickApp(Activity e, String packageName) {
        e.findViewById(R.id.rl_app_package).performClick();
        settle();
        RecyclerView apps = dialog().findViewById(R.id.rv_app_selection);
        apps.measure(0, 0);
        apps.layout(0, 0, 480, 800);
        // Clicks every row whose package name matches; if none matches, nothing is picked and the
        // app row stays as it was.
        for (int i = 0; i < apps.getAdapter().getItemCount(); i++) {
            View row = apps.findViewHolderForAdapterPosition(i).itemView;
            if (packageName.equals(((TextView) row.findViewById(R.id.tvApkPackageName)).getText().toString())) {
                row.performClick();
            }
        }
        settle();
    }

    private static Intent floatingStart(Activity e) {
        Intent found = null;
        // Keeps the last started intent for FloatingPasswordService, or null when that service was
        // never started.
        for (Intent started : shadowOf(e.getApplication()).getAllStartedServices()) {
            if (started.getComponent().getClassName().equals(FloatingPasswordService.class.getName())) found = started;
        }
        return found;
    }

    // ---- one test a job ----

    @Test
    public void newEntryWithCategoryAppAndColourIsSavedAndListed() {
        PasswordsActivity list = signUp();
        saveNew(list, "Bank", "bob", "pa55Word!");
        PasswordEntryActivity e = newEntry(list);

        // Saving with a blank title shows the error and writes nothing: the count stays at the one
        // row saved above.
        menu(e, R.id.action_save);
        assertEquals("Title cannot be blank", ((TextInputLayout) e.findViewById(R.id.til_password_title)).getError().toString());
        assertEquals("1", db("select count(*) from passkeep_main"));

        AutoCompleteTextView title = (AutoCompleteTextView) field(e, R.id.til_password_title);
        // Title suggestions include a built-in "Google", while username and password suggestions
        // come from values already saved, here "bob" and "pa55Word!".
        assertTrue(((ArrayAdapter<String>) title.getAdapter()).getPosition("Google") >= 0);
        AutoCompleteTextView user = (AutoCompleteTextView) field(e, R.id.til_password_username);
        assertEquals("bob", user.getAdapter().getItem(0));
        AutoCompleteTextView pass = (AutoCompleteTextView) field(e, R.id.til_password_password);
        assertEquals("pa55Word!", pass.getAdapter().getItem(0));

        title.setText("Mail");
        user.setText("ann");
        pass.setText("s3cret!!");
        field(e, R.id.til_password_site).setText("mail.example.com");
        field(e, R.id.til_password_notes).setText("work mail");

        Spinner category = e.findViewById(R.id.spinner_password_category);
        // Choosing the last category opens a dialog for a new name; confirming "Work" makes it the
        // selected category.
        category.setSelection(category.getAdapter().getCount() - 1);
        settle();
        ((EditText) dialog().findViewById(R.id.et_dialog_value)).setText("Work");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Work", category.getSelectedItem());

        pickApp(e, MAIL);
        assertEquals(MAIL, ((TextView) e.findViewById(R.id.tv_app_package)).getText().toString());

        int colour = pickColour(e, 5);

        menu(e, R.id.action_save);
        e.onBackPressed();
        settle();
        assertTrue(e.isFinishing());
        // All fields of the new row joined with "|", so one comparison checks every column,
        // including the picked package and colour.
        assertEquals("Mail|ann|s3cret!!|mail.example.com|work mail|Work|" + MAIL + "|" + colour,
                db("select _title||'|'||_username||'|'||_password||'|'||_site||'|'||_notes||'|'||_category||'|'||_apk_package||'|'||_color from passkeep_main where _title = 'Mail'"));
        // The list now shows both saved entries.
        assertEquals(2, ((RecyclerView) list.findViewById(R.id.rv_main_passwords)).getAdapter().getItemCount());
    }

    @Test
    public void openedEntryIsReadOnlyAndSavesOrDiscardsChanges() {
        PasswordsActivity list = signUp();
        saveNew(list, "Bank", "bob", "pw");
        PasswordEntryActivity e = open(list, 0);
        Toolbar toolbar = e.findViewById(R.id.toolbar);
        assertEquals("Bank", toolbar.getTitle().toString());
        assertFalse(field(e, R.id.til_password_title).isEnabled());
        assertEquals(View.VISIBLE, e.findViewById(R.id.tv_entry_last_edited).getVisibility());
        // An opened entry shows its last-edit line and starts with its fields disabled.
        assertTrue(((TextView) e.findViewById(R.id.tv_entry_last_edited)).getText().toString().startsWith("Last edited 2"));

        int[] writes = {0};
        // Counts change notifications on the passwords URI, so the test can show that saving an
        // unchanged entry writes nothing.
        e.getContentResolver().registerContentObserver(PasswordContentProvider.PASSWORDS_URI, false, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                writes[0]++;
            }
        });
        menu(e, R.id.action_edit);
        assertTrue(field(e, R.id.til_password_title).isEnabled());
        field(e, R.id.til_password_title).setText("");
        // The toolbar title follows the title field and falls back to "Password entry" while it is
        // blank.
        assertEquals("Password entry", toolbar.getTitle().toString());
        field(e, R.id.til_password_title).setText("Bank");
        assertEquals("Bank", toolbar.getTitle().toString());
        menu(e, R.id.action_save);
        assertEquals(0, writes[0]);

        field(e, R.id.til_password_username).setText("bob2");
        e.onBackPressed();
        settle();
        // Back with an edited username asks whether to save. The neutral button keeps the screen
        // open, and the negative one below closes it with "bob" still in the database.
        assertEquals("Save your changes?", press(AlertDialog.BUTTON_NEUTRAL));
        assertFalse(e.isFinishing());
        e.onBackPressed();
        settle();
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(e.isFinishing());
        assertEquals("bob", db("select _username from passkeep_main"));

        e = open(list, 0);
        e.findViewById(R.id.fab_edit).performClick();
        field(e, R.id.til_password_username).setText("bob3");
        // The home button asks the same question; here the positive button saves "bob3".
        shadowOf(e).clickMenuItem(android.R.id.home);
        settle();
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(e.isFinishing());
        assertEquals("bob3", db("select _username from passkeep_main"));
    }

    @Test
    public void deleteConfirmedRemovesEntryAndCloses() {
        PasswordsActivity list = signUp();
        saveNew(list, "Bank", "bob", "pw");
        saveNew(list, "Shop", "sue", "pw");
        PasswordEntryActivity e = open(list, 0);
        menu(e, R.id.action_delete_no_overflow);
        // Position 0 is "Bank", as the prompt names it; confirming removes only that row.
        assertEquals("Delete Bank? This cannot be undone.", press(AlertDialog.BUTTON_POSITIVE));
        assertTrue(e.isFinishing());
        assertEquals("Shop", db("select _title from passkeep_main"));
    }

    @Test
    public void copiesOpensSiteAndLaunchesLinkedApp() {
        PasswordsActivity list = signUp();
        PasswordEntryActivity e = newEntry(list);
        field(e, R.id.til_password_title).setText("Mail");
        field(e, R.id.til_password_username).setText("ann");
        field(e, R.id.til_password_password).setText("s3cret");
        field(e, R.id.til_password_site).setText("mail.example.com");
        pickApp(e, MAIL);
        menu(e, R.id.action_save);
        e.onBackPressed();
        settle();

        e = open(list, 0);
        e.findViewById(R.id.ib_copy_username).performClick();
        assertEquals("ann", clip());
        e.findViewById(R.id.ib_copy_password).performClick();
        assertEquals("s3cret", clip());
        assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast());

        e.findViewById(R.id.ib_open_site_browser).performClick();
        assertEquals("http://mail.example.com", shadowOf(e).getNextStartedActivity().getDataString());

        e.findViewById(R.id.rl_app_package).performClick();
        assertEquals(MAIL, shadowOf(e).getNextStartedActivity().getComponent().getPackageName());

        // After the mail app is removed, the reopened entry says the app is missing, and a click
        // opens its market details page instead of launching it.
        shadowOf(e.getPackageManager()).removeActivity(new ComponentName(MAIL, MAIL + ".Main"));
        shadowOf(e.getPackageManager()).removePackage(MAIL);
        e.finish();
        e = open(list, 0);
        assertEquals("App not installed", ((TextView) e.findViewById(R.id.tv_app_name)).getText().toString());
        e.findViewById(R.id.rl_app_package).performClick();
        assertEquals("market://details?id=" + MAIL, shadowOf(e).getNextStartedActivity().getDataString());
    }

    @Test
    public void customFieldsAreAddedEditedDeletedCopiedSavedAndDiscarded() {
        PasswordsActivity list = signUp();
        PasswordEntryActivity e = newEntry(list);
        field(e, R.id.til_password_title).setText("Bank");
        addField(e, "pin", "1234", true);
        addField(e, "card", "visa", false);
        addField(e, "memo", "old", false);
        assertEquals(3, fieldCount(e));
        // Edits the third field, memo, from "old" to "new", then deletes the second field, card.
        fieldRow(e, 2).findViewById(R.id.ib_edit_cf).performClick();
        settle();
        field(dialog().getWindow().getDecorView(), R.id.til_custom_entry_value).setText("new");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        fieldRow(e, 1).findViewById(R.id.ib_delete_cf).performClick();
        settle();
        menu(e, R.id.action_save);
        e.onBackPressed();
        settle();
        // Only stored, non-dirty fields are listed, each tied to entry id 1: pin and the edited
        // memo, with card gone.
        assertEquals("pin=1234:1,memo=new:1", db("select _key||'='||_value||':'||_password_id from custom_fields where _is_dirty = 0"));

        e = open(list, 0);
        assertEquals(2, fieldCount(e));
        View pin = fieldRow(e, 0);
        assertEquals("pin", ((TextView) pin.findViewById(R.id.tv_label_custom_field_entry_title)).getText().toString());
        pin.findViewById(R.id.ib_copy_cf).performClick();
        assertEquals("1234", clip());
        e.findViewById(R.id.fab_edit).performClick();
        addField(e, "extra", "x", false);
        // Back after adding a field asks whether to save; the negative answer here leaves only pin
        // and memo stored.
        e.onBackPressed();
        settle();
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("pin,memo", db("select _key from custom_fields"));

        e = newEntry(list);
        field(e, R.id.til_password_title).setText("Shop");
        addField(e, "code", "9", false);
        // A new entry left by home with the negative answer stores neither the entry nor its
        // field.
        shadowOf(e).clickMenuItem(android.R.id.home);
        settle();
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(e.isFinishing());
        assertEquals("pin,memo", db("select _key from custom_fields"));
        assertEquals("Bank", db("select _title from passkeep_main"));

        e = newEntry(list);
        field(e, R.id.til_password_title).setText("Shop");
        menu(e, R.id.action_save);
        // A field added after the entry is already saved still counts as a change: back asks
        // whether to save, and the positive answer stores the field with the new entry's id, 2.
        addField(e, "late", "1", false);
        assertEquals(1, fieldCount(e));
        e.onBackPressed();
        settle();
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("pin:1,memo:1,late:2", db("select _key||':'||_password_id from custom_fields where _is_dirty = 0"));
    }

    @Test
    public void entryGeneratesWithSavedSettingsAndStrengthBarFollows() {
        PasswordsActivity list = signUp();
        PasswordGeneratorActivity g = generator(list);
        // Only digits remain selected, and the custom set is filled and then switched off, so the
        // entry's generate button must not use it.
        drag(g, R.id.sb_lowercase_az, 0);
        drag(g, R.id.sb_uppercase_az, 0);
        drag(g, R.id.sb_specchars_az, 0);
        drag(g, R.id.sb_numeric_az, 1);
        drag(g, R.id.sb_pass_length, 35);
        CheckBox custom = g.findViewById(R.id.cbx_custom_characters);
        custom.setChecked(true);
        ((EditText) g.findViewById(R.id.et_custom_characters)).setText("=?:;<>");
        custom.setChecked(false);
        g.finish();

        PasswordEntryActivity e = newEntry(list);
        String password = generateInEntry(e);
        // The entry uses the settings saved by the generator screen, which here give a password of
        // forty digits.
        assertTrue(password, password.matches("[0-9]{40}"));
        ProgressBar bar = e.findViewById(R.id.pb_password_strength);
        // The bar shows the strength score but never less than 1; "abc" scores 0, so the bar shows
        // 1.
        assertEquals(Math.max(1, PasswordStrength.calculateScore(password)), bar.getProgress());
        field(e, R.id.til_password_password).setText("abc");
        assertEquals(1, bar.getProgress());
    }

    @Test
    public void floatingWindowAsksForOverlayPermissionThenStartsService() {
        PasswordsActivity list = signUp();
        saveNew(list, "Bank", "bob", "pw");
        PasswordEntryActivity e = open(list, 0);
        // Without overlay permission the action asks first, and the positive answer opens the
        // system overlay settings without starting the service.
        ShadowSettings.setCanDrawOverlays(false);
        menu(e, R.id.action_floating_window);
        press(AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(e).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertNull(floatingStart(e));

        ShadowSettings.setCanDrawOverlays(true);
        // Once permission is granted and the settings screen returns, the service starts with the
        // entry's title, username and password as extras.
        shadowOf(e).receiveResult(settings, Activity.RESULT_OK, null);
        Intent service = floatingStart(e);
        assertEquals("Bank|bob|pw", service.getStringExtra("title") + "|" + service.getStringExtra("username") + "|" + service.getStringExtra("password"));
    }

    @Test
    public void generatorScreenSlidersCustomSetStrengthCopyAndKeptSettings() {
        PasswordsActivity list = signUp();
        PasswordGeneratorActivity g = generator(list);
        TextView generated = g.findViewById(R.id.tv_gen_pass_value);
        TextView length = g.findViewById(R.id.tv_pass_length_value);
        // The first generated password is 12 characters long.
        assertEquals(12, generated.getText().length());

        // Raising the digit minimum to 10 lifts the length to 19. The new length is shown, saved
        // in AppPrefs and used for the password, which holds at least 10 digits.
        drag(g, R.id.sb_numeric_az, 10);
        assertEquals("19", length.getText().toString());
        assertEquals(19, AppPrefs.getGenLength(g));
        assertEquals(19, generated.getText().length());
        assertTrue(generated.getText().toString().replaceAll("[^0-9]", "").length() >= 10);

        CheckBox custom = g.findViewById(R.id.cbx_custom_characters);
        custom.setChecked(true);
        // With the custom set switched on but empty, generating fails with a toast.
        menu(g, R.id.action_generate);
        assertEquals("Choose at least one kind of character", ShadowToast.getTextOfLatestToast());
        EditText set = g.findViewById(R.id.et_custom_characters);
        set.setText("a");
        menu(g, R.id.action_generate);
        // A one-letter set gives 19 copies of that letter, rated very weak, and the toolbar turns
        // dark red to match.
        assertEquals("aaaaaaaaaaaaaaaaaaa", generated.getText().toString());
        assertEquals("Strength: Very weak", ((TextView) g.findViewById(R.id.tv_gen_pass_strength_value)).getText().toString());
        assertEquals(g.getResources().getColor(R.color.material_dark_red), ((ColorDrawable) g.findViewById(R.id.toolbar).getBackground()).getColor());
        set.setText("xy");
        menu(g, R.id.action_generate);
        assertTrue(generated.getText().toString().matches("[xy]{19}"));

        // The fab copies the shown password to the clipboard.
        g.findViewById(R.id.fab).performClick();
        assertEquals(generated.getText().toString(), clip());
        g.finish();

        // Reopening the generator restores the length, the custom set and the slider positions.
        g = generator(list);
        assertEquals("19", ((TextView) g.findViewById(R.id.tv_pass_length_value)).getText().toString());
        assertTrue(((CheckBox) g.findViewById(R.id.cbx_custom_characters)).isChecked());
        assertEquals("xy", ((EditText) g.findViewById(R.id.et_custom_characters)).getText().toString());
        assertEquals(10, ((SeekBar) g.findViewById(R.id.sb_numeric_az)).getProgress());
    }

    // ---- rules ----

    @Test
    public void generatorKeepsMinimumsAndCustomSet() {
        for (int i = 0; i < 20; i++) {
            // The arguments are, in order, the minimums for lowercase, uppercase, digits and other
            // characters, the custom-set flag, the set, and the length. Every minimum must be met
            // within a length of 12.
            String p = PasswordGenerator.generatePassword(2, 3, 4, 1, false, null, 12);
            assertEquals(12, p.length());
            assertTrue(p, p.replaceAll("[^a-z]", "").length() >= 2 && p.replaceAll("[^A-Z]", "").length() >= 3
                    && p.replaceAll("[^0-9]", "").length() >= 4 && p.replaceAll("[a-zA-Z0-9]", "").length() >= 1);
            assertTrue(PasswordGenerator.generatePassword(0, 0, 2, 0, false, null, 30).matches("[0-9]{30}"));
            // With the custom flag on, the custom set takes the place of the other characters:
            // three are asked for, and all nine come from "#*-".
            assertTrue(PasswordGenerator.generatePassword(0, 0, 0, 3, true, "#*-", 9).matches("[#*-]{9}"));
        }
        // Nothing selected gives null, and so does the custom flag with an empty set and no other
        // minimum.
        assertNull(PasswordGenerator.generatePassword(0, 0, 0, 0, false, null, 8));
        assertNull(PasswordGenerator.generatePassword(0, 0, 0, 0, true, "", 8));
        // every selected set fills the rest, and only selected sets are used
        assertTrue(PasswordGenerator.generatePassword(1, 1, 0, 0, false, null, 60).replaceAll("[^A-Z]", "").length() > 1);
        // The custom set is ignored while its flag is off. With the flag on but an empty set, the
        // minimum for other characters is dropped, leaving only lowercase.
        assertTrue(PasswordGenerator.generatePassword(1, 0, 0, 0, false, "!#$%&*+-=?", 60).matches("[a-z]{60}"));
        assertTrue(PasswordGenerator.generatePassword(3, 0, 0, 2, true, "", 9).matches("[a-z]{9}"));
    }

    @Test
    public void entryModelKeepsItsContracts() throws Exception {
        Password a = new Password(1, "Bank", "pw", "me", "", "", "", "", null, 0, null);
        Password b = new Password(-1, "Bank", "pw", "me", "", "", "", "", null, 0, null);
        // Equality and hash ignore the id, here 1 against -1.
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        // A custom field rebuilt from its JSON keeps its password id, 7.
        assertEquals(7, new CustomField(new CustomField(7, "pin", "1234", true, false).toJson()).getPasswordId());
    }

    @Test
    public void strengthScoreFollowsItsRules() {
        // A common word and a short lowercase run both score 0; longer and more mixed input scores
        // higher, up to 100 for the last example.
        assertEquals(0, PasswordStrength.calculateScore("password"));
        assertEquals(0, PasswordStrength.calculateScore("abc"));
        assertEquals(22, PasswordStrength.calculateScore("9876543210"));
        assertEquals(34, PasswordStrength.calculateScore("Abc1"));
        assertEquals(80, PasswordStrength.calculateScore("Ab1!xY2@"));
        // Same length and character kinds as the line above, but repeating "Ab1!" lowers the score
        // from 80 to 66.
        assertEquals(66, PasswordStrength.calculateScore("Ab1!Ab1!"));
        assertEquals(100, PasswordStrength.calculateScore("Tr0ub4dor&3xK!9qZ"));
    }

    @Test
    public void unsavedChangesPromptDependsOnWhatChanged() {
        PasswordsActivity list = signUp();
        PasswordEntryActivity e = newEntry(list);
        // An untouched new entry closes at once, with no prompt.
        shadowOf(e).clickMenuItem(android.R.id.home);
        assertTrue(e.isFinishing());

        e = newEntry(list);
        field(e, R.id.til_password_title).setText("Bank");
        shadowOf(e).clickMenuItem(android.R.id.home);
        settle();
        // Once the title is set, the prompt offers Cancel as neutral and Save as negative; Save
        // stores "Bank".
        assertEquals("Cancel", dialog().getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        assertEquals("Save", dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(e.isFinishing());
        assertEquals("Bank", db("select _title from passkeep_main"));

        e = newEntry(list);
        field(e, R.id.til_password_title).setText("Shop");
        shadowOf(e).clickMenuItem(android.R.id.home);
        settle();
        // The positive answer on the next new entry stores nothing, so "Bank" stays the only row.
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(e.isFinishing());
        assertEquals("Bank", db("select _title from passkeep_main"));

        e = open(list, 0);
        // An opened entry with no changes closes on back without asking.
        e.onBackPressed();
        assertTrue(e.isFinishing());

        e = open(list, 0);
        e.findViewById(R.id.fab_edit).performClick();
        int colour = pickColour(e, 7);
        // The picked colour is carried through a saved-state bundle into a new activity, as on
        // rotation. The rebuilt screen still prompts, and the positive answer saves that colour.
        Bundle state = new Bundle();
        e.onSaveInstanceState(state);
        PasswordEntryActivity turned = Robolectric.buildActivity(PasswordEntryActivity.class, e.getIntent()).setup(state).get();
        settle();
        turned.onBackPressed();
        settle();
        assertEquals("Save your changes?", press(AlertDialog.BUTTON_POSITIVE));
        assertEquals(String.valueOf(colour), db("select _color from passkeep_main"));
    }
}
