/*
 * Robolectric tests for the category manager. Each test signs up fresh and adds entries through
 * the list screen's own entry form, then opens the manager from the list menu. It checks the pie
 * by reading the drawn pixel colours and by sending touch events at polar positions. It then
 * checks the selection panel, the overflow actions and what the list screen shows afterwards. The
 * list activity and the manager's controller and intent are kept in fields, so later helpers can
 * rotate the manager or hand its result back to the list.
 */
package eu.selvoza.passkeep;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import eu.selvoza.passkeep.activities.CategoryManagerActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Category manager (list menu → Categories) on entries made through the app: "one" without a
 * category, "two" and "three" in Mail, "four" in Work. The pie starts at 3 o'clock and runs
 * clockwise: none 0-90°, Mail 90-270°, Work 270-360°.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CategoryTest {

    /**
     * List screen returned by sign-up; every entry is added through it and filtered results are
     * read from it.
     */
    private Activity list;
    /**
     * Kept so the manager's result can later be handed back to the list as the answer to this
     * exact start request.
     */
    private Intent categoriesIntent;
    private ActivityController<CategoryManagerActivity> controller;

    @Before
    public void signUp() {
        // the helper keeps the database of the test before
        AppHost.newProcess();
        // Every later helper needs this list activity, so sign-up has to run before any test body.
        list = AppHost.signUp("secret1");
        AppHost.settle();
    }

    /** FAB, title, category (a new one through "add new"), save, back */
    @SuppressWarnings("unchecked")
    private void addEntry(String title, String category) {
        list.findViewById(R.id.fab).performClick();
        Activity entry = AppHost.follow(list);
        AppHost.settle();
        ((TextInputLayout) entry.findViewById(R.id.til_password_title)).getEditText().setText(title);
        if (category != null) {
            Spinner spinner = entry.findViewById(R.id.spinner_password_category);
            // getPosition returns -1 for a name the adapter lacks; the last spinner position then
            // stands for creating a new name. The second "Mail" entry finds Mail already present,
            // so only the first Mail entry and the Work entry open the dialog.
            int known = ((ArrayAdapter<String>) spinner.getAdapter()).getPosition(category);
            spinner.setSelection(known >= 0 ? known : spinner.getCount() - 1);
            AppHost.settle();
            if (known < 0) {
                AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
                ((EditText) dialog.findViewById(R.id.et_dialog_value)).setText(category);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                AppHost.settle();
            }
        }
        // Saving comes before Home, so the entry is stored before the form closes and the list is
        // current again.
        shadowOf(entry).clickMenuItem(R.id.action_save);
        AppHost.settle();
        shadowOf(entry).clickMenuItem(android.R.id.home);
        AppHost.settle();
    }

    private CategoryManagerActivity openCategories() {
        shadowOf(list).clickMenuItem(R.id.action_categories);
        // The list only records the intent rather than launching it, so the manager is built from
        // that intent by hand below.
        categoriesIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        controller = Robolectric.buildActivity(CategoryManagerActivity.class, categoriesIntent).setup();
        AppHost.settle();
        // the slices grow from nothing over 1400 ms
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        return controller.get();
    }

    private CategoryManagerActivity openWithEntries() {
        addEntry("one", null);
        addEntry("two", "Mail");
        addEntry("three", "Mail");
        addEntry("four", "Work");
        return openCategories();
    }

    private CategoryManagerActivity rotate() {
        // Needs the controller set by openCategories; the recreated instance is returned because
        // the old reference belongs to the destroyed activity.
        controller.recreate();
        AppHost.settle();
        return controller.get();
    }

    private static float chartField(PieChart chart, String name) throws Exception {
        // Reads private float fields of PieChart by reflection; a name the class lacks makes
        // getDeclaredField throw and fails the test.
        Field field = PieChart.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.getFloat(chart);
    }

    /**
     * Draws the screen, then touches the pie at the angle and share of the radius given; returns
     * the colour that was drawn there
     */
    private static int touch(Activity cat, float degrees, float distance) throws Exception {
        View root = cat.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // The picture is drawn before the touch, so the colour returned reflects the screen before
        // this touch changes the selection.
        root.draw(new Canvas(picture));
        PieChart chart = cat.findViewById(R.id.chart1);
        float radius = distance * chartField(chart, "radius");
        float x = chartField(chart, "centerX") + radius * (float) Math.cos(Math.toRadians(degrees));
        // Screen y grows downward, so positive degrees turn clockwise from 3 o'clock. For example,
        // 30° at 0.9 of the radius lands at about 0.78r right of the centre and 0.45r below it.
        float y = chartField(chart, "centerY") + radius * (float) Math.sin(Math.toRadians(degrees));
        int[] at = new int[2];
        chart.getLocationInWindow(at);
        // x and y are in the chart's own coordinates, which is what its touch events expect; the
        // bitmap covers the whole window, so the chart's window offset is added for the pixel.
        int colour = picture.getPixel(at[0] + (int) x, at[1] + (int) y);
        long now = SystemClock.uptimeMillis();
        chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        AppHost.settle();
        return colour;
    }

    private static int touch(Activity cat, float degrees) throws Exception {
        // 0.9 of the radius stays inside the slices, away from the centre and the rim.
        return touch(cat, degrees, 0.9f);
    }

    /** The overflow button, then the item of its menu */
    private static void overflow(Activity cat, int item) {
        cat.findViewById(R.id.ib_category_overflow).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's listener directly with the menu item, so the item is handled just as
        // if it had been tapped.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        AppHost.settle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void assertSelected(Activity cat, String name, String count) {
        assertEquals(View.GONE, cat.findViewById(R.id.rl_touch_pie_slice_hint).getVisibility());
        assertEquals(View.VISIBLE, cat.findViewById(R.id.ll_category_info).getVisibility());
        assertEquals(name, text(cat, R.id.tv_category_name));
        assertEquals(count, text(cat, R.id.tv_category_count));
    }

    private static void assertNoneSelected(Activity cat) {
        assertEquals(View.VISIBLE, cat.findViewById(R.id.rl_touch_pie_slice_hint).getVisibility());
        assertEquals(View.GONE, cat.findViewById(R.id.ll_category_info).getVisibility());
    }

    private int listed() {
        // Settling first lets the list catch up with changes made from the manager before it is
        // counted.
        AppHost.settle();
        return ((RecyclerView) list.findViewById(R.id.rv_main_passwords)).getAdapter().getItemCount();
    }

    @Test
    public void pieShowsEachCategoryInItsColourWithTotalOrEmptyText() throws Exception {
        CategoryManagerActivity cat = openCategories();
        // With no entries, the empty text replaces the whole chart layout.
        assertEquals(View.VISIBLE, cat.findViewById(R.id.tv_empty_categories).getVisibility());
        assertEquals(View.GONE, cat.findViewById(R.id.ll_category_layout).getVisibility());
        // Finishing the empty manager lets openWithEntries start a new one and replace the
        // controller and intent fields.
        cat.finish();

        cat = openWithEntries();
        assertEquals(View.GONE, cat.findViewById(R.id.tv_empty_categories).getVisibility());
        assertEquals("4", text(cat, R.id.tv_total_password_count));
        String[] colours = cat.getResources().getStringArray(R.array.material_colors);
        // The colour string has its first character dropped and the rest parsed as hex; the pixel
        // is masked to its low 24 bits, so alpha is ignored. 100° and 260° sit near both ends of
        // Mail's 90-270° slice.
        assertEquals(Long.parseLong(colours[0].substring(1), 16), touch(cat, 30) & 0xFFFFFFL);
        assertEquals(Long.parseLong(colours[1].substring(1), 16), touch(cat, 100) & 0xFFFFFFL);
        assertEquals(Long.parseLong(colours[1].substring(1), 16), touch(cat, 260) & 0xFFFFFFL);
        assertEquals(Long.parseLong(colours[2].substring(1), 16), touch(cat, 300) & 0xFFFFFFL);
    }

    @Test
    public void touchSelectsAndClearsSliceAndSelectionSurvivesRotation() throws Exception {
        CategoryManagerActivity cat = openWithEntries();
        assertNoneSelected(cat);
        touch(cat, 150);
        assertSelected(cat, "Mail", "2");
        assertEquals(View.VISIBLE, cat.findViewById(R.id.ib_category_overflow).getVisibility());
        // Touching another slice moves the selection; the none slice leaves no space for the
        // overflow button, but the button still takes up its place.
        touch(cat, 30);
        assertSelected(cat, cat.getString(R.string.title_category_none), "1");
        assertEquals(View.INVISIBLE, cat.findViewById(R.id.ib_category_overflow).getVisibility());
        // A second touch on the selected slice clears the selection.
        touch(cat, 30);
        assertNoneSelected(cat);

        touch(cat, 300);
        cat = rotate();
        assertSelected(cat, "Work", "1");
        // 1.1 of the radius falls outside the pie, and a touch there clears the selection.
        touch(cat, 90, 1.1f);
        assertNoneSelected(cat);
        cat = rotate();
        assertNoneSelected(cat);
    }

    @Test
    public void viewReturnsToListFilteredByCategory() throws Exception {
        CategoryManagerActivity cat = openWithEntries();
        assertEquals(4, listed());
        touch(cat, 150);
        overflow(cat, R.id.action_view);
        assertTrue(cat.isFinishing());
        // Hands the finished manager's result code and intent to the list, just as the framework
        // would after the manager closes.
        shadowOf(list).receiveResult(categoriesIntent, shadowOf(cat).getResultCode(), shadowOf(cat).getResultIntent());
        assertEquals(2, listed());
        Spinner categories = list.findViewById(R.id.spinner_nav_category);
        // Column 1 of the spinner's cursor row holds the category name.
        assertEquals("Mail", ((Cursor) categories.getSelectedItem()).getString(1));
    }

    @Test
    public void renameRenamesEveryEntryOfTheCategory() throws Exception {
        CategoryManagerActivity cat = openWithEntries();
        touch(cat, 150);
        overflow(cat, R.id.action_rename);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = dialog.findViewById(R.id.et_dialog_value);
        // The rename dialog starts filled with the selected category's current name.
        assertEquals("Mail", input.getText().toString());
        input.setText("Zip");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        // the slices are now none, Work, Zip: the renamed one, not whatever took its place
        assertSelected(cat, "Zip", "2");
        // With none holding 1, Work 1 and Zip 2, Zip spans 180-360°, so 300° still lands on Zip.
        touch(cat, 300);
        assertSelected(cat, "Zip", "2");

        AppHost.settle();
        Spinner categories = list.findViewById(R.id.spinner_nav_category);
        // The list's category spinner is updated without any result being passed back; positions 1
        // and 2 hold the two remaining names in this order.
        assertEquals(3, categories.getCount());
        assertEquals("Work", ((Cursor) categories.getItemAtPosition(1)).getString(1));
        assertEquals("Zip", ((Cursor) categories.getItemAtPosition(2)).getString(1));
    }

    @Test
    public void deleteCategoryKeepsOrRemovesItsEntriesAfterConfirm() throws Exception {
        CategoryManagerActivity cat = openWithEntries();
        touch(cat, 150);
        overflow(cat, R.id.action_delete_category);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Cancelling must leave both the category and the selection unchanged.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHost.settle();
        assertSelected(cat, "Mail", "2");

        overflow(cat, R.id.action_delete_category);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(cat.getString(R.string.alert_message_confirm_category_delete),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        assertNoneSelected(cat);
        // Deleting only the category keeps its entries, so the total stays at 4.
        assertEquals("4", text(cat, R.id.tv_total_password_count));
        // none now holds one and the two Mail entries: 0-270°
        touch(cat, 200);
        assertSelected(cat, cat.getString(R.string.title_category_none), "3");

        // Work now spans 270-360°, so 300° selects it before its entries are deleted together with
        // it.
        touch(cat, 300);
        overflow(cat, R.id.action_delete_cat_passwords);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(cat.getString(R.string.alert_message_confirm_category_and_pas_delete),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        assertNoneSelected(cat);
        // Deleting the entries with the category drops the total to 3, and the list screen shows
        // the same count.
        assertEquals("3", text(cat, R.id.tv_total_password_count));
        assertEquals(3, listed());
    }
}
