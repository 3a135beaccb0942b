/*
 * Drives the password list screen end to end under Robolectric. Each test signs up through the
 * launcher's sign-up form to reach the list, then stores entries through the content provider and
 * checks the list's rows, toolbar menu, action mode, snackbar and category spinner. Every helper
 * that acts on the UI ends with idle(), so posted work and provider change notifications have run
 * before any assertion reads a view. rows() forces a fixed measure and layout so row views exist
 * as children of the RecyclerView. Undo state for deletions lives in a shared AppSettings
 * instance, which reset() empties before each test.
 */
package eu.selvoza.passkeep;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.ActionMode;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import eu.selvoza.passkeep.activities.BackupRestoreActivity;
import eu.selvoza.passkeep.activities.CategoryManagerActivity;
import eu.selvoza.passkeep.activities.DonateActivity;
import eu.selvoza.passkeep.activities.PasswordEntryActivity;
import eu.selvoza.passkeep.activities.PasswordGeneratorActivity;
import eu.selvoza.passkeep.activities.PasswordsActivity;
import eu.selvoza.passkeep.activities.SettingsActivity;
import eu.selvoza.passkeep.activities.SplashActivity;
import eu.selvoza.passkeep.db.PasswordContentProvider;
import eu.selvoza.passkeep.helpers.AppPrefs;
import eu.selvoza.passkeep.helpers.AppSettings;
import eu.selvoza.passkeep.model.CustomField;
import eu.selvoza.passkeep.model.Password;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The password list, run from the launcher after signing up, on entries stored the way the app
 * stores them.
 */
@RunWith(RobolectricTestRunner.class)
public class ListTest {

    @Before
    public void reset() throws Exception {
        // AppHost.newProcess() runs first, so the calls below act on the settings instance that is
        // in place once it returns.
        AppHost.newProcess();
        // The deleted-passwords holder is reached through a singleton that can outlive one test.
        // Its timer is cancelled and its pending entries are dropped so an undo window left by an
        // earlier test cannot fire or restore entries here.
        AppSettings.getInstance().getDeletedPasswords().cancelTimeout();
        AppSettings.getInstance().getDeletedPasswords().clearPending();
        // Runs every AsyncTask body directly on the calling thread, so its result is ready by the
        // time the looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Signs up through the sign-up form and starts the list it opens. */
    private static ActivityController<PasswordsActivity> signUp() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        // The empty loop above drains earlier started intents, so the next getNextStartedActivity
        // call returns the one started by the sign-in click. Both fields get the same password
        // because the second one is the confirmation.
        Activity login = AppHost.launch();
        ((TextInputLayout) login.findViewById(R.id.til_signin_password)).getEditText().setText("secret1");
        ((TextInputLayout) login.findViewById(R.id.til_confirm_signin_password)).getEditText().setText("secret1");
        login.findViewById(R.id.btn_sign_in).performClick();
        // The list is built from the intent the login actually started, so it receives whatever
        // extras the login put on it.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PasswordsActivity.class.getName(), next.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and becoming visible before the
        // looper is drained.
        ActivityController<PasswordsActivity> list = Robolectric.buildActivity(PasswordsActivity.class, next).setup();
        idle();
        return list;
    }

    /** Stores an entry the way the entry screen saves a new one. */
    private static void add(String title, String user, String category, int color, String edited, CustomField... fields) {
        // Id -1 marks an entry that has not been stored yet. The password and three other text
        // fields are fixed values. The custom fields are copied into a mutable list.
        Password p = new Password(-1, title, "pw", user, category, "", "", "", edited, color,
                new ArrayList<>(Arrays.asList(fields)));
        // Inserting through the provider, not the entry screen, reaches the list only through its
        // change notification, which is why idle() follows.
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(PasswordContentProvider.PASSWORDS_URI, p.toContentValues());
        idle();
    }

    /**
     * Shorthand for entries that have only a title: no username, no category, color -1 and no
     * edited time.
     */
    private static void add(String... titles) {
        for (String title : titles) add(title, "", "", -1, null);
    }

    /**
     * Three passes, because running one batch of messages can queue more, for example a change
     * notification that leads to an adapter update.
     */
    private static void idle() {
        for (int i = 0; i < 3; i++) ShadowLooper.idleMainLooper();
    }

    /**
     * Moves the paused main looper clock forward by millis and runs delayed tasks that fall due in
     * that time, then settles whatever they queued. Used for the undo timeout, the back-press
     * window and animations.
     */
    private static void later(int millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        idle();
    }

    /**
     * The fixed 480 by 4000 pixel layout is tall enough for every row the tests create, so all
     * rows become children. The only exception is the scrolling test, which lays the list out
     * again at a smaller height.
     */
    private static RecyclerView rows(Activity list) {
        RecyclerView rv = list.findViewById(R.id.rv_main_passwords);
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 4000);
        return rv;
    }

    /**
     * Reads titles from the laid-out children in child order, which is on-screen order. Rows
     * outside the laid-out height would be missing from the result.
     */
    private static List<String> titles(Activity list) {
        RecyclerView rv = rows(list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            titles.add(((TextView) rv.getChildAt(i).findViewById(R.id.tv_password_title)).getText().toString());
        }
        return titles;
    }

    /**
     * Runs the toolbar item with this id as if it were tapped, with no flags.
     */
    private static void menu(Activity list, int id) {
        ((Toolbar) list.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    private static MenuItem item(Activity list, int id) {
        return ((Toolbar) list.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /**
     * Expands the search item first so the query goes to the SearchView that is shown. Passing
     * false for submit fires only the text-change path, as typing would.
     */
    private static void search(Activity list, String query) {
        item(list, R.id.search_view).expandActionView();
        ((SearchView) item(list, R.id.search_view).getActionView()).setQuery(query, false);
        idle();
    }

    /**
     * Opens the sort dialog from the menu, finds the fragment tagged "sortDialog" and clicks the
     * option at index which. The tests expect AppPrefs.getSortType to return that same index
     * afterwards.
     */
    private static void sort(Activity list, int which) {
        menu(list, R.id.action_sort);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) list.getFragmentManager()
                .findFragmentByTag("sortDialog")).getDialog();
        dialog.getListView().performItemClick(null, which, which);
        idle();
    }

    /**
     * Selecting a spinner position changes the category filter. The layout pass afterwards has its
     * result ignored, but it makes the next read see the rows of the new filter.
     */
    private static void pickCategory(Activity list, int position) {
        ((Spinner) list.findViewById(R.id.spinner_nav_category)).setSelection(position);
        idle();
        rows(list);
    }

    /**
     * Reads the private actionMode field through reflection. The tests expect null whenever
     * selection mode is not active, for example right after a successful delete.
     */
    private static ActionMode actionMode(Activity list) throws Exception {
        Field f = PasswordsActivity.class.getDeclaredField("actionMode");
        f.setAccessible(true);
        return (ActionMode) f.get(list);
    }

    private static void action(Activity list, int id) throws Exception {
        actionMode(list).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /**
     * With longPress set, a long click is followed by an ordinary click on the same row. The tests
     * expect that pair to leave exactly that one row selected and selection mode open.
     */
    private static void press(Activity list, int row, boolean longPress) {
        View v = rows(list).getChildAt(row);
        if (longPress) v.performLongClick();
        v.performClick();
        idle();
    }

    /**
     * Null while no snackbar is shown, which the tests use to detect that the undo offer has gone.
     */
    private static View snackbarAction(Activity list) {
        return list.findViewById(R.id.snackbar_action);
    }

    /**
     * Counts rows in the provider directly, so search, category and pending-undo state in the list
     * do not affect the count. A null selection counts every row.
     */
    private static int count(String selection, String... args) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(PasswordContentProvider.PASSWORDS_URI, null, selection, args, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /**
     * Takes the first match, so it relies on titles being unique within a test.
     */
    private static long idOf(String title) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(PasswordContentProvider.PASSWORDS_URI, null, "_title = ?", new String[]{title}, null);
        c.moveToFirst();
        long id = c.getLong(c.getColumnIndex("_id"));
        c.close();
        return id;
    }

    @Test
    public void listShowsEntriesAndOpensThem() {
        // A fresh account shows the empty-list text and an animated add button.
        PasswordsActivity list = signUp().get();
        assertEquals(View.VISIBLE, list.findViewById(R.id.tv_empty_passwords).getVisibility());
        assertNotNull(list.findViewById(R.id.fab).getAnimation());

        // Github has a username and color -1. Alpha has no username and a different color. The
        // expected order alpha then Github shows that the default order compares titles without
        // regard to case.
        add("Github", "me@x", "", -1, null);
        add("alpha", "", "", -16776961, null);
        assertEquals(Arrays.asList("alpha", "Github"), titles(list));
        assertEquals(View.GONE, list.findViewById(R.id.tv_empty_passwords).getVisibility());
        RecyclerView rv = rows(list);
        View alpha = rv.getChildAt(0), github = rv.getChildAt(1);
        // A blank username hides its view instead of showing empty text.
        assertEquals(View.GONE, alpha.findViewById(R.id.tv_password_username).getVisibility());
        assertEquals("me@x", ((TextView) github.findViewById(R.id.tv_password_username)).getText().toString());
        // The row for alpha shows the upper-cased first letter of its title as icon text. The
        // Github row, which has color -1, keeps the icon text hidden.
        assertEquals("A", ((TextView) alpha.findViewById(R.id.icon_text)).getText().toString());
        assertEquals(View.VISIBLE, alpha.findViewById(R.id.icon_text).getVisibility());
        assertEquals(View.GONE, github.findViewById(R.id.icon_text).getVisibility());
        assertFalse(((TextView) github.findViewById(R.id.tv_password_last_edited)).getText().toString().isEmpty());

        // Tapping a row must open the entry screen for a result with that row's stored _id. The
        // add button opens the same screen with no _id, which means a new entry.
        github.performClick();
        ShadowActivity.IntentForResult open = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(PasswordEntryActivity.class.getName(), open.intent.getComponent().getClassName());
        assertEquals(idOf("Github"), open.intent.getLongExtra("_id", -1));
        list.findViewById(R.id.fab).performClick();
        open = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(PasswordEntryActivity.class.getName(), open.intent.getComponent().getClassName());
        assertFalse(open.intent.hasExtra("_id"));
    }

    @Test
    public void searchFiltersTitlesAsYouType() {
        PasswordsActivity list = signUp().get();
        add("Github", "Gitlab", "Bank");
        // "git" matches Github and Gitlab but not Bank, so matching ignores case. A query with no
        // match shows the empty-search text, not the no-passwords text.
        search(list, "git");
        assertEquals(Arrays.asList("Github", "Gitlab"), titles(list));
        search(list, "zzz");
        assertEquals(View.VISIBLE, list.findViewById(R.id.tv_empty_search).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.tv_empty_passwords).getVisibility());
        // Collapsing the search item clears the filter and brings every row back.
        item(list, R.id.search_view).collapseActionView();
        idle();
        assertEquals(Arrays.asList("Bank", "Github", "Gitlab"), titles(list));
        assertEquals(View.GONE, list.findViewById(R.id.tv_empty_search).getVisibility());
    }

    @Test
    public void sortOrdersAreAppliedAndKept() {
        PasswordsActivity list = signUp().get();
        // Titles, colors and edited times all differ, so every sort key gives a different order.
        // Index 0 sorts by title ascending and index 1 by title descending. Index 2 sorts by
        // edited time oldest first (Charlie 2019, Bravo 2020, alpha 2021) and index 3 newest
        // first. Indexes 4 and 5 give orders that mirror each other.
        add("Bravo", "", "", -65536, "2020-01-02 10:00:00");
        add("alpha", "", "", -16776961, "2021-01-01 10:00:00");
        add("Charlie", "", "", -16711936, "2019-01-01 10:00:00");
        String[][] expected = {{"alpha", "Bravo", "Charlie"}, {"Charlie", "Bravo", "alpha"},
                {"Charlie", "Bravo", "alpha"}, {"alpha", "Bravo", "Charlie"},
                {"Charlie", "alpha", "Bravo"}, {"Bravo", "alpha", "Charlie"}};
        for (int which = 0; which < expected.length; which++) {
            sort(list, which);
            assertEquals(Arrays.asList(expected[which]), titles(list));
            assertEquals(which, AppPrefs.getSortType(list));
        }
        // Title-descending order is chosen before logging out. The second sign-in fills only the
        // password field because the account already exists, and the list it leads to must come
        // back in that same order.
        sort(list, 1);
        menu(list, R.id.action_logout);
        assertTrue(list.isFinishing());
        Activity login = AppHost.launch();
        ((TextInputLayout) login.findViewById(R.id.til_signin_password)).getEditText().setText("secret1");
        login.findViewById(R.id.btn_sign_in).performClick();
        idle();
        Activity again = AppHost.follow(login);
        idle();
        assertTrue(again instanceof PasswordsActivity);
        assertEquals(Arrays.asList(expected[1]), titles(again));
    }

    @Test
    public void categoryFilterListsCategoriesAndSurvivesRotation() {
        // Two entries share Home, one is in Work and Zed has no category. The spinner must hold an
        // "all" row followed by Home and Work in that order, with nothing added for an empty
        // category.
        ActivityController<PasswordsActivity> c = signUp();
        add("Mail", "", "Work", -1, null);
        add("Bank", "", "Home", -1, null);
        add("Shop", "", "Home", -1, null);
        add("Zed");
        Spinner spinner = c.get().findViewById(R.id.spinner_nav_category);
        assertEquals(3, spinner.getCount());
        Cursor all = (Cursor) spinner.getItemAtPosition(0);
        assertEquals(c.get().getString(R.string.title_category_all), all.getString(all.getColumnIndex("_category")));
        pickCategory(c.get(), 1);
        assertEquals(Arrays.asList("Bank", "Shop"), titles(c.get()));
        pickCategory(c.get(), 2);
        assertEquals(Arrays.asList("Mail"), titles(c.get()));

        // After recreation the Work selection must still be in place. Sorting and searching then
        // act only within that category: "a" would match Bank too, but only Mail is shown.
        c.recreate();
        idle();
        assertEquals(2, ((Spinner) c.get().findViewById(R.id.spinner_nav_category)).getSelectedItemPosition());
        assertEquals(Arrays.asList("Mail"), titles(c.get()));
        sort(c.get(), 1);
        assertEquals(Arrays.asList("Mail"), titles(c.get()));
        search(c.get(), "a");
        assertEquals(Arrays.asList("Mail"), titles(c.get()));
        item(c.get(), R.id.search_view).collapseActionView();
        // Returning to all categories shows every entry, still in the title-descending order
        // chosen above: Zed, Shop, Mail, Bank.
        pickCategory(c.get(), 0);
        assertEquals(Arrays.asList("Zed", "Shop", "Mail", "Bank"), titles(c.get()));
    }

    @Test
    public void selectionDeleteAndUndo() throws Exception {
        PasswordsActivity list = signUp().get();
        // Alpha carries one custom field, so the undo check below can confirm that its fields come
        // back too.
        add("Alpha", "", "", -1, null, new CustomField(-1, "pin", "1234", true, false));
        add("Beta", "Gamma");
        long alphaId = idOf("Alpha");

        press(list, 0, true);
        assertNotNull(actionMode(list));
        assertEquals(list.getString(R.string.action_mode_title_items_selected, 1), actionMode(list).getTitle());
        // A second tap on the same row deselects it, so the count returns to one.
        press(list, 1, false);
        press(list, 1, false);
        assertEquals(list.getString(R.string.action_mode_title_items_selected, 1), actionMode(list).getTitle());
        // The first select-all selects all three rows. The second clears every selection but keeps
        // selection mode open, which shows as the default title.
        action(list, R.id.am_action_select_all);
        assertEquals(list.getString(R.string.action_mode_title_items_selected, 3), actionMode(list).getTitle());
        action(list, R.id.am_action_select_all);
        assertEquals(list.getString(R.string.action_title_default), actionMode(list).getTitle());
        press(list, 0, false);
        press(list, 1, false);
        // Deleting two rows closes selection mode, removes the rows from the list and offers undo
        // with a count of 2.
        action(list, R.id.am_action_delete);
        assertNull(actionMode(list));
        assertEquals(Arrays.asList("Gamma"), titles(list));
        assertEquals(list.getString(R.string.snackbar_message_deleted_items, 2),
                ((TextView) list.findViewById(R.id.snackbar_text)).getText().toString());

        // Undo must restore both entries with Alpha's original _id and its custom field, not as
        // new rows.
        snackbarAction(list).performClick();
        idle();
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), titles(list));
        assertEquals(alphaId, idOf("Alpha"));
        Cursor fields = list.getContentResolver().query(PasswordContentProvider.CUSTOM_FIELDS_URI, null,
                "_password_id = ?", new String[]{String.valueOf(alphaId)}, null);
        assertEquals(1, fields.getCount());
        fields.close();

        press(list, 2, true);
        action(list, R.id.am_action_delete);
        // 6100 ms passes the undo window. By then the pending list is empty, the snackbar is gone
        // and Gamma is absent from the provider.
        later(6100);
        assertEquals(0, AppSettings.getInstance().getDeletedPasswords().getPendingCount());
        assertNull(list.findViewById(R.id.snackbar_action));
        assertEquals(Arrays.asList("Alpha", "Beta"), titles(list));
        assertEquals(0, count("_title = ?", "Gamma"));
    }

    @Test
    public void rowSelectedRightAfterSelectionEndsCanBeDeselected() throws Exception {
        PasswordsActivity list = signUp().get();
        add("Alpha", "Beta");
        // Selection mode ends right after a row is selected. Row 1 is then long-pressed, and half
        // the card flip time is allowed to pass before it is tapped again.
        press(list, 0, true);
        actionMode(list).finish();
        press(list, 1, true);
        later(list.getResources().getInteger(R.integer.card_flip_time_half));
        // That tap must deselect row 1. A following tap on row 0 must select exactly one row, so
        // row 0 kept no selection from the earlier mode.
        press(list, 1, false);
        assertEquals(list.getString(R.string.action_title_default), actionMode(list).getTitle());
        press(list, 0, false);
        assertEquals(list.getString(R.string.action_mode_title_items_selected, 1), actionMode(list).getTitle());
    }

    @Test
    public void menuOpensScreensLogsOutAndBackExits() {
        PasswordsActivity list = signUp().get();
        add("Mail", "", "Work", -1, null);
        add("Bank", "", "Home", -1, null);
        // These two screens are started without a result. The three screens after them must be
        // started for a result with the request codes given next to them.
        Object[][] screens = {{R.id.action_password_generator, PasswordGeneratorActivity.class},
                {R.id.action_donate, DonateActivity.class}};
        for (Object[] s : screens) {
            menu(list, (Integer) s[0]);
            assertEquals(((Class<?>) s[1]).getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        }
        Object[][] forResult = {{R.id.action_categories, CategoryManagerActivity.class, 29},
                {R.id.action_backup_restore, BackupRestoreActivity.class, 31},
                {R.id.action_settings, SettingsActivity.class, 2122}};
        ShadowActivity.IntentForResult categories = null;
        for (Object[] s : forResult) {
            menu(list, (Integer) s[0]);
            ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
            assertEquals(((Class<?>) s[1]).getName(), started.intent.getComponent().getClassName());
            assertEquals(s[2], started.requestCode);
            if (categories == null) categories = started;
        }
        // A category-manager result naming Work must filter the list to Work and move the spinner
        // to Work's position, which is 2 after the "all" row and Home.
        shadowOf(list).receiveResult(categories.intent, Activity.RESULT_OK, new Intent().putExtra("viewCategory", "Work"));
        idle();
        assertEquals(Arrays.asList("Mail"), titles(list));
        assertEquals(2, ((Spinner) list.findViewById(R.id.spinner_nav_category)).getSelectedItemPosition());

        menu(list, R.id.action_about);
        assertNotNull(list.getFragmentManager().findFragmentByTag("aboutDialog"));

        // The first back press only shows the double-tap toast. Once 2100 ms has passed the window
        // has lapsed, so the next press only warns again, and the press right after it finishes
        // the activity.
        list.onBackPressed();
        assertFalse(list.isFinishing());
        assertEquals(list.getString(R.string.toast_message_double_tap_to_exit_passkeep), ShadowToast.getTextOfLatestToast());
        later(2100);
        list.onBackPressed();
        assertFalse(list.isFinishing());
        list.onBackPressed();
        assertTrue(list.isFinishing());

        // Clears the finishing flag so logout can be checked on its own.
        shadowOf(list).resetIsFinishing();
        menu(list, R.id.action_logout);
        assertTrue(list.isFinishing());
    }

    @Test
    public void settingsChangesReachTheList() {
        ActivityController<PasswordsActivity> c = signUp();
        PasswordsActivity list = c.get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(list);
        // The preferences are written first. Each broadcast then names one result code, and the
        // list is expected to re-read the matching preference. The broadcasts go through
        // LocalBroadcastManager with the action string shown.
        prefs.edit().putInt(list.getString(R.string.pref_key_primary_color), 0xff2196f3)
                .putBoolean(list.getString(R.string.pref_key_keep_screen_on), true)
                .putBoolean(list.getString(R.string.pref_key_block_screenshots), false)
                .putBoolean(list.getString(R.string.pref_key_lock_rotation), true)
                .putBoolean(list.getString(R.string.pref_key_hide_donate), true).commit();
        for (int result : new int[]{2183, 2185, 2186, 2187, 2188}) {
            LocalBroadcastManager.getInstance(list).sendBroadcast(
                    new Intent("ACTION_SCREEN_ON").putExtra("keySettingsResult", result));
        }
        idle();
        // The expected results are the app bar color, keep-screen-on set, the secure flag cleared,
        // portrait lock and a hidden donate item.
        assertEquals(0xff2196f3, ((ColorDrawable) list.findViewById(R.id.appbar_main).getBackground()).getColor());
        int flags = list.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_SECURE);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, list.getRequestedOrientation());
        assertFalse(item(list, R.id.action_donate).isVisible());

        // Only the rotation and donate preferences change here, and only the last two codes are
        // re-sent. The test expects the orientation to return to sensor and the donate item to
        // show again.
        prefs.edit().putBoolean(list.getString(R.string.pref_key_lock_rotation), false)
                .putBoolean(list.getString(R.string.pref_key_hide_donate), false).commit();
        for (int result : new int[]{2187, 2188}) {
            LocalBroadcastManager.getInstance(list).sendBroadcast(
                    new Intent("ACTION_SCREEN_ON").putExtra("keySettingsResult", result));
        }
        idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, list.getRequestedOrientation());
        assertTrue(item(list, R.id.action_donate).isVisible());

        menu(list, R.id.action_settings);
        Intent settings = shadowOf(list).getNextStartedActivityForResult().intent;
        // A theme-refresh result from settings must recreate the list, so the controller then
        // holds a new activity instance.
        shadowOf(list).receiveResult(settings, Activity.RESULT_OK, new Intent().putExtra("keyRefreshThemeResult", 2182));
        idle();
        assertTrue(c.get() != list);
        list = c.get();
        menu(list, R.id.action_settings);
        settings = shadowOf(list).getNextStartedActivityForResult().intent;
        // This settings result must restart from the splash screen with CLEAR_TOP set and finish
        // the list.
        shadowOf(list).receiveResult(settings, Activity.RESULT_OK, new Intent().putExtra("keySettingsResult", 2184));
        Intent restart = shadowOf(list).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(list.isFinishing());
    }

    @Test
    public void rotationKeepsSelectionSearchCategorySortAndUndo() throws Exception {
        ActivityController<PasswordsActivity> c = signUp();
        add("Mail", "", "Work", -1, null);
        add("Bank", "", "Home", -1, null);
        add("Bill", "", "Home", -1, null);
        add("Shop", "", "Home", -1, null);
        // Home category with title-descending order, then the top row, Shop, is selected before
        // the activity is recreated.
        pickCategory(c.get(), 1);
        sort(c.get(), 1);
        press(c.get(), 0, true);
        c.recreate();
        idle();
        // Selection mode, the count of 1 and the filtered and sorted order (Shop, Bill, Bank) must
        // all survive recreation.
        assertNotNull(actionMode(c.get()));
        assertEquals(c.get().getString(R.string.action_mode_title_items_selected, 1), actionMode(c.get()).getTitle());
        assertEquals(Arrays.asList("Shop", "Bill", "Bank"), titles(c.get()));
        action(c.get(), R.id.am_action_delete);

        // The undo snackbar must still be offered after the activity is recreated following the
        // delete.
        c.recreate();
        idle();
        assertEquals(Arrays.asList("Bill", "Bank"), titles(c.get()));
        assertNotNull(snackbarAction(c.get()));
        // The expanded search item and the query "b" must survive recreation. Bill and Bank both
        // match "b".
        search(c.get(), "b");
        c.recreate();
        idle();
        assertTrue(item(c.get(), R.id.search_view).isActionViewExpanded());
        assertEquals("b", ((SearchView) item(c.get(), R.id.search_view).getActionView()).getQuery().toString());
        assertEquals(Arrays.asList("Bill", "Bank"), titles(c.get()));
        // Undo pressed after two recreations must still restore Shop in the provider.
        snackbarAction(c.get()).performClick();
        idle();
        assertEquals(1, count("_title = ?", "Shop"));
    }

    @Test
    public void secondDeleteWithinUndoWindowIsUndoneWithTheFirst() throws Exception {
        PasswordsActivity list = signUp().get();
        add("One", "Two", "Three");
        // The first delete removes One. Three seconds later the top row is Three, which is deleted
        // next.
        press(list, 0, true);
        action(list, R.id.am_action_delete);
        later(3000);
        press(list, 0, true);
        action(list, R.id.am_action_delete);
        // 7000 ms after the first delete is more than the 6100 ms that ended the undo window in
        // the earlier test, yet both entries are still pending. So the second delete starts a new
        // window that holds both, and the snackbar counts 2.
        later(4000);
        assertEquals(2, AppSettings.getInstance().getDeletedPasswords().getPendingCount());
        assertEquals(list.getString(R.string.snackbar_message_deleted_items, 2),
                ((TextView) list.findViewById(R.id.snackbar_text)).getText().toString());
        // A single undo restores both deletions.
        snackbarAction(list).performClick();
        idle();
        assertEquals(Arrays.asList("One", "Three", "Two"), titles(list));
    }

    @Test
    public void rowRulesFollowSettingsAndScrolling() throws Exception {
        PasswordsActivity list = signUp().get();
        add("Github", "me", "", -1, null);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(list);
        // Hides usernames and brand icons. The change notification makes the list reload, so the
        // rows are bound again under the new settings.
        prefs.edit().putBoolean(list.getString(R.string.pref_key_hide_usernames), true)
                .putBoolean(list.getString(R.string.pref_key_dont_show_brand_icons), true).commit();
        list.getContentResolver().notifyChange(PasswordContentProvider.PASSWORDS_URI, null);
        idle();
        View row = rows(list).getChildAt(0);
        assertEquals(View.GONE, row.findViewById(R.id.tv_password_username).getVisibility());
        // With brand icons off, even a color -1 entry shows its initial as icon text.
        assertEquals("G", ((TextView) row.findViewById(R.id.icon_text)).getText().toString());

        // Thirteen more entries, "Entry a" to "Entry m", make 14 in all. With that many, the fast
        // scroller must be visible.
        for (int i = 0; i < 13; i++) add("Entry " + (char) ('a' + i));
        assertEquals(View.VISIBLE, list.findViewById(R.id.fast_scroller).getVisibility());
        RecyclerView rv = list.findViewById(R.id.rv_main_passwords);
        // A 300 pixel height makes the list scrollable. Scrolling down 160 pixels must move the
        // add button down out of place, and scrolling back up 70 pixels must return it to zero
        // translation.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 300);
        View fab = list.findViewById(R.id.fab);
        for (int dy : new int[]{150, 10}) rv.scrollBy(0, dy);
        later(1000);
        assertTrue(fab.getTranslationY() > 0);
        for (int dy : new int[]{-60, -10}) rv.scrollBy(0, dy);
        later(1000);
        assertEquals(0f, fab.getTranslationY(), 0f);

        // Select-all pressed twice leaves nothing selected. Delete with an empty selection then
        // keeps selection mode open and removes nothing, so all 14 rows remain in the provider.
        press(list, 0, true);
        action(list, R.id.am_action_select_all);
        action(list, R.id.am_action_select_all);
        action(list, R.id.am_action_delete);
        assertNotNull(actionMode(list));
        assertEquals(14, count(null));
    }
}
