/*
 * Shows the user's password categories as a pie chart, one slice per category sized by its
 * password count, and lets the user view, rename or delete the selected category. onCreate sets up
 * the chart and calls loadCategories, an asynchronous query whose callback builds the slices,
 * passes them to showPieData and switches between the chart and the empty-state text. Tapping a
 * slice stores its index in selectedSliceValue and fills the info panel. The overflow menu acts on
 * the name shown in that panel and opens dialogs whose callbacks, onInputEntered and onConfirm,
 * run renameCategory or a delete and then reload. The view action stores the category so that
 * finish returns it to the caller as a result.
 */
package eu.selvoza.passkeep.activities;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.MPPointF;

import eu.selvoza.passkeep.R;
import eu.selvoza.passkeep.dialogs.ConfirmDialogFragment;
import eu.selvoza.passkeep.dialogs.EntryDialog;
import eu.selvoza.passkeep.helpers.AppPrefs;
import eu.selvoza.passkeep.db.PasswordContentProvider;
import eu.selvoza.passkeep.model.Password;
import eu.selvoza.passkeep.utils.AndroidUtils;
import eu.selvoza.passkeep.utils.ColumnIndexCache;
import eu.selvoza.passkeep.utils.WeakQueryHandler;

import java.util.ArrayList;

/**
 * This activity contains the overview of the user's categories and is used to interact with them
 */
public class CategoryManagerActivity extends BaseActivity implements OnChartValueSelectedListener, EntryDialog.Listener, ConfirmDialogFragment.OnConfirmListener {

    /**
     * Bundle key under which the highlighted slice index survives recreation; its value is the
     * class's simple name.
     */
    public static final String SAVED_SELECTED_VALUE = CategoryManagerActivity.class.getSimpleName();

    private PieChart pieChart;

    private TextView categoryNameView;
    private TextView categoryCountView;
    private TextView totalPasswordCountView;
    private TextView emptyCategoriesView;
    private RelativeLayout touchPieSliceHint;
    private ImageButton overflowButton;
    private LinearLayout categoryInfoLayout;
    private LinearLayout categoryLayout;

    /**
     * Counts the update callbacks that have finished during a rename; renameCategory compares it
     * with the number of queried rows and sets it back to 0 once they all match.
     */
    private int updateCount = 0;
    /**
     * Set only by the view menu action; when it is non-null, finish returns it as the
     * "viewCategory" extra with RESULT_OK.
     */
    private String viewCategory = null;
    /**
     * Index of the highlighted slice, or -1 when none is highlighted; showPieData highlights it
     * again after every reload, and onInputEntered and onConfirm reset it before the data changes.
     */
    private float selectedSliceValue = -1F;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the selection is saved; the chart data itself is queried again from the provider in
        // onCreate.
        outState.putFloat(SAVED_SELECTED_VALUE, selectedSliceValue);
    }

    @Override
    int getLayoutId() {
        return R.layout.activity_category_manager;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setupToolbar(toolbar, true);
        touchPieSliceHint = findViewById(R.id.rl_touch_pie_slice_hint);
        categoryLayout = findViewById(R.id.ll_category_layout);
        categoryInfoLayout = findViewById(R.id.ll_category_info);
        totalPasswordCountView = findViewById(R.id.tv_total_password_count);
        categoryNameView = findViewById(R.id.tv_category_name);
        emptyCategoriesView = findViewById(R.id.tv_empty_categories);
        categoryCountView = findViewById(R.id.tv_category_count);
        overflowButton = findViewById(R.id.ib_category_overflow);
        overflowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showOverflowMenu();
            }
        });
        // The intro animation runs only on a fresh start, not when the activity is recreated from
        // saved state.
        setupPieChart(savedInstanceState == null);
        // read before the load, whose result may come back before onRestoreInstanceState
        if (savedInstanceState != null)
            selectedSliceValue = savedInstanceState.getFloat(SAVED_SELECTED_VALUE, -1F);
        // load categories from DB
        loadCategories();
    }

    /**
     * The popup uses the dark or light popup style to match the theme preference and is anchored
     * to the overflow button; every action reads the category from categoryNameView, so it applies
     * to the slice selected last.
     */
    protected void showOverflowMenu() {
        ContextThemeWrapper popThem = new ContextThemeWrapper(CategoryManagerActivity.this,
                AppPrefs.isDarkTheme(CategoryManagerActivity.this) ? R.style.Popup_Dark : R.style.Popup_Light);
        final PopupMenu popMenu = new PopupMenu(popThem, overflowButton);
        popMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_view:
                        // Stored before finish so that the overridden finish can put it into the
                        // result intent.
                        viewCategory = categoryNameView.getText().toString();
                        finish();
                        break;
                    // The entry dialog is created with type 2, the only type onInputEntered acts
                    // on, so the name the user enters comes back there as a rename.
                    case R.id.action_rename:
                        // show rename dialog for category
                        EntryDialog.newInstance(categoryNameView.getText().toString(),
                                2)
                                .show(CategoryManagerActivity.this.getFragmentManager(),
                                        "renameCategory");
                        break;
                    // Both delete actions open the dialog with CATEGORY_DELETE_DIALOG, the only
                    // type onConfirm acts on; they differ only in the final flag.
                    case R.id.action_delete_category:
                        // show confirm category delete dialog for category
                        ConfirmDialogFragment.newInstance(categoryNameView.getText().toString(),
                                ConfirmDialogFragment.CATEGORY_DELETE_DIALOG, false)
                                .show(CategoryManagerActivity.this.getFragmentManager(),
                                        "categoryDeleteDialog");
                        break;
                    case R.id.action_delete_cat_passwords:
                        // show confirm category delete dialog for passwords of category
                        ConfirmDialogFragment.newInstance(categoryNameView.getText().toString(),
                                ConfirmDialogFragment.CATEGORY_DELETE_DIALOG, true)
                                .show(CategoryManagerActivity.this.getFragmentManager(),
                                        "categoryDeleteDialog");
                        break;
                    default:
                        // Item ids not listed here are reported as not handled.
                        return false;
                }
                return true;
            }
        });

        popMenu.inflate(R.menu.category_manager_menu);
        popMenu.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's home arrow closes the screen, which also goes through the overridden
        // finish.
        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Initialises the {@link PieChart} view
     *
     * @param animate bool if should animate or not
     */
    private void setupPieChart(boolean animate) {
        pieChart = findViewById(R.id.chart1);
        // Slice values are shown as shares of the whole rather than as raw counts; this call is
        // repeated further down.
        pieChart.setUsePercentValues(true);
        pieChart.getDescription().setEnabled(false);
        // Extra space in left, top, right, bottom order around the chart.
        pieChart.setExtraOffsets(5, 10, 5, 5);

        pieChart.setDragDecelerationFrictionCoef(0.95f);

        pieChart.setCenterText(getString(R.string.title_pie_chart_categories));

        pieChart.setCenterTextSize(16f);
        pieChart.setCenterTextColor(ContextCompat.getColor(this, AppPrefs.isDarkTheme(this)
                ? R.color.textPrimaryDark : R.color.textPrimaryLight));
        pieChart.setCenterTextTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));

        // Slice labels are turned off, so category names appear only in the legend and each slice
        // shows only its percentage.
        pieChart.setDrawEntryLabels(false);
        pieChart.setUsePercentValues(true);

        // A transparent hole with a semi-transparent ring leaves room for the centre title.
        pieChart.setDrawHoleEnabled(true);
        pieChart.setHoleColor(Color.TRANSPARENT);
        pieChart.setTransparentCircleColor(Color.WHITE);
        pieChart.setTransparentCircleAlpha(70);
        pieChart.setHoleRadius(56f);
        pieChart.setTransparentCircleRadius(62f);
        pieChart.setDrawCenterText(true);

        pieChart.setRotationAngle(0);
        pieChart.setRotationEnabled(true);
        pieChart.setHighlightPerTapEnabled(true);

        // Animates the slices in along the Y axis over 1400 ms.
        if (animate)
            pieChart.animateY(1400, Easing.EasingOption.EaseInOutQuad);

        // Slice taps come back to this activity's onValueSelected and onNothingSelected.
        pieChart.setOnChartValueSelectedListener(this);

        // The legend sits below the chart, centred and wrapping, with its text colour matching the
        // theme.
        final Legend legend = pieChart.getLegend();
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
        legend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        legend.setDrawInside(false);
        legend.setDirection(Legend.LegendDirection.LEFT_TO_RIGHT);
        legend.setFormSize(7f);
        legend.setXEntrySpace(0f);
        legend.setYEntrySpace(0f);
        legend.setYOffset(15f);
        legend.setTextColor(ContextCompat.getColor(this,
                AppPrefs.isDarkTheme(this) ? R.color.textPrimaryDark : R.color.textPrimaryLight));
        legend.setWordWrapEnabled(true);
        legend.setEnabled(true);

        // entry label styling
        pieChart.setEntryLabelColor(Color.WHITE);
        pieChart.setEntryLabelTextSize(14f);
    }

    /**
     * Loads user categories from the DB using a content resolver
     * After loading the categories the contents of the pie chart are displayed
     */
    private void loadCategories() {
        // Filled inside the query callback and then handed to showPieData.
        final ArrayList<PieEntry> pieEntries = new ArrayList<>();
        // The query runs asynchronously against the category info URI, and all screen updates
        // happen in the listener.
        new WeakQueryHandler(getContentResolver(), new WeakQueryHandler.QueryListener() {
            @Override
            public void onQueryComplete(int token, Object cookie, Cursor cursor) {
                // A null cursor leaves the screen as it was.
                if (cursor != null) {
                    String category;
                    int count, totalCount = 0;
                    // Caches column indexes so that each row does not look them up again.
                    final ColumnIndexCache cache = new ColumnIndexCache();
                    while (cursor.moveToNext()) {
                        category = cursor.getString(cache.getColumnIndex(cursor, "_category"));
                        count = cursor.getInt(cache.getColumnIndex(cursor, "_category_count"));
                        // Running sum of all category counts, shown as the total number of
                        // passwords.
                        totalCount += count;

                        // An empty or null category gets the "none" title as its label; for
                        // example, a row with category "" and count 3 becomes a slice with that
                        // label and value 3.
                        pieEntries.add(new PieEntry(count, TextUtils.isEmpty(category)
                                ? getString(R.string.title_category_none) : category));
                    }
                    // The chart is given the entries before the cursor is closed; the entries hold
                    // their own copies of the values they read.
                    showPieData(pieEntries);

                    cache.clear();
                    cursor.close();

                    totalPasswordCountView.setText(String.valueOf(totalCount));
                    // set layout visible or gone depending on if there are categories
                    // also show/hide info text
                    if (pieEntries.isEmpty()) {
                        categoryLayout.setVisibility(View.GONE);
                        emptyCategoriesView.setVisibility(View.VISIBLE);
                    } else {
                        categoryLayout.setVisibility(View.VISIBLE);
                        emptyCategoriesView.setVisibility(View.GONE);
                    }
                }
            }
        }).startQuery(
                8,
                null,
                PasswordContentProvider.CATEGORY_INFO_URI,
                null,
                null,
                null,
                null
        );
    }

    /**
     * Calculates and sets the data for the {@link PieChart}
     * Uses a pie data set to set the color for each piece
     *
     * @param pieEntries the ArrayList of {@link PieEntry} categories
     */
    private void showPieData(ArrayList<PieEntry> pieEntries) {
        // The data set gets an empty label, so no data-set title is drawn in the legend.
        final PieDataSet dataSet = new PieDataSet(pieEntries, "");

        dataSet.setDrawIcons(false);
        dataSet.setDrawValues(true);

        dataSet.setSelectionShift(5f);

        dataSet.setIconsOffset(new MPPointF(0f, 55f));

        // Slice colours come from the material_colors string array, parsed one hex string at a
        // time, and are assigned to the slices in order.
        final ArrayList<Integer> colors = new ArrayList<>();
        final String[] colorsStrArray = getResources().getStringArray(R.array.material_colors);
        for (String col : colorsStrArray) {
            colors.add(AndroidUtils.parseHexColor(col));
        }

        dataSet.setColors(colors);

        final PieData pieData = new PieData(dataSet);

        // Together with percent mode this shows each slice's share; for example, counts 3 and 1
        // appear as 75 % and 25 %.
        pieData.setValueFormatter(new PercentFormatter());
        pieData.setValueTextSize(11f);
        pieData.setValueTextColor(Color.WHITE);

        pieChart.setData(pieData);

        // undo all highlights
        pieChart.highlightValue(null);
        if (selectedSliceValue != -1F)
            pieChart.highlightValue(selectedSliceValue, 0, true);
        pieChart.invalidate();
    }

    @Override
    public void onValueSelected(Entry e, Highlight h) {// select the slices when touched/clicked
        // For a pie chart the highlight's x is the slice index, which is stored so that a reload
        // or recreation can highlight it again.
        if (e != null) {
            selectedSliceValue = h.getX();
            PieEntry pie = (PieEntry) e;
            touchPieSliceHint.setVisibility(View.GONE);
            categoryInfoLayout.setVisibility(View.VISIBLE);
            categoryNameView.setText(pie.getLabel());
            // The slice value is a float count, cast back to int for display.
            categoryCountView.setText(String.valueOf((int) pie.getY()));
            // The "none" category cannot be viewed, renamed or deleted, so the overflow button is
            // hidden but keeps its space; it is shown again only if it was hidden this way.
            if (pie.getLabel().equals(getString(R.string.title_category_none))) {
                overflowButton.setVisibility(View.INVISIBLE);
            } else if (overflowButton.getVisibility() == View.INVISIBLE) {
                overflowButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onNothingSelected() {
        // no slice selected, show the hint again
        selectedSliceValue = -1F;
        // The hint replaces the info panel until another slice is tapped.
        touchPieSliceHint.setVisibility(View.VISIBLE);
        categoryInfoLayout.setVisibility(View.GONE);
    }

    @Override
    public void finish() {
        // A result is set only after the view action; otherwise the activity closes without
        // setting one.
        if (viewCategory != null) {
            final Intent result = new Intent();
            final Bundle bundle = new Bundle();
            bundle.putString("viewCategory", viewCategory);
            result.putExtras(bundle);
            setResult(RESULT_OK, result);
        }
        super.finish();
        // Plays the slide-out exit animation after closing.
        overridePendingTransition(R.anim.do_not_move, R.anim.activity_exit_to_right);
    }

    /**
     * Function retrieves all passwords in category and changes each one to the new category name
     *
     * @param oldCategory the previous category
     * @param newCategory the new category name
     */
    private void renameCategory(String oldCategory, final String newCategory) {
        // The first query fetches every password in the old category; each row then gets its own
        // update, and the screen reloads only after the last one finishes.
        new WeakQueryHandler(getContentResolver(), new WeakQueryHandler.QueryListener() {
            @Override
            public void onQueryComplete(int token, Object cookie, Cursor cursor) {
                if (cursor != null) {
                    final ColumnIndexCache columnIndexCache = new ColumnIndexCache();
                    // read now: the update callbacks come back after the cursor is closed below
                    final int rowCount = cursor.getCount();
                    Password pass;
                    while (cursor.moveToNext()) {
                        // Builds the password from the current row, using the shared column index
                        // cache.
                        pass = new Password(columnIndexCache, cursor);
                        pass.setCategory(newCategory);

                        new WeakQueryHandler(getContentResolver(), new WeakQueryHandler.UpdateListener() {
                            @Override
                            public void onUpdateComplete(int token, Object cookie, int result) {
                                // Counts finished updates; for example, with 3 matching rows the
                                // third callback reloads the chart and updates the label.
                                updateCount++;
                                if (updateCount == rowCount) {
                                    // all password category changed
                                    loadCategories();

                                    // An empty new name means no category, so the label shows the
                                    // "none" title, matching how loadCategories labels that slice.
                                    if (TextUtils.isEmpty(newCategory)) {
                                        categoryNameView.setText(getString(R.string.title_category_none));
                                    } else {
                                        categoryNameView.setText(newCategory);
                                    }
                                    // Resetting to 0 lets the next rename count from the start.
                                    updateCount = 0;
                                }
                            }
                        }).startUpdate(
                                4,
                                null,
                                PasswordContentProvider.PASSWORDS_URI,
                                pass.toContentValues(),
                                "_id = ?",
                                new String[]{String.valueOf(pass.getId())}
                        );
                    }
                    columnIndexCache.clear();
                    cursor.close();
                }
            }
        }).startQuery(
                3,
                null,
                PasswordContentProvider.PASSWORDS_URI,
                null,
                "_category = ?",
                new String[]{oldCategory},
                null
        );
    }

    /**
     * Implemented method from {@link eu.selvoza.passkeep.dialogs.EntryDialog.Listener}
     * Used to retrieve the result from the {@link EntryDialog}
     *
     * @param value String the new category name
     * @param dialogType int the dialog type
     */
    @Override
    public void onInputEntered(final String value, int dialogType) {// currently only used for renaming category
        // Type 2 is the value the rename action passes to EntryDialog.newInstance.
        if(dialogType == 2) {
            // Clears the saved index so that the reload after the rename does not highlight a
            // slice by an index that may now point elsewhere.
            selectedSliceValue = -1F;
            renameCategory(categoryNameView.getText().toString(), value);
        }
    }

    /**
     * Implemented method from {@link EntryDialog.Listener}
     * Not used for this dialog
     */
    @Override
    public void onEntryCancelled() {

    }

    /**
     * Implemented method from {@link eu.selvoza.passkeep.dialogs.ConfirmDialogFragment}
     * Used for deleting a category of passwords and also the passwords
     *
     * @param value String holding whether the passwords of the category are deleted as well
     * @param yes boolean if the user confirmed
     * @param dialogType int the dialog type
     */
    @Override
    public void onConfirm(String value, boolean yes, int dialogType) {
        // Only CATEGORY_DELETE_DIALOG is acted on, the same type this activity passes to
        // ConfirmDialogFragment.newInstance, and only when the user confirmed.
        if(dialogType == ConfirmDialogFragment.CATEGORY_DELETE_DIALOG && yes) {
            // go back to reset screen
            onNothingSelected();
            // confirmation given delete category
            if (Boolean.valueOf(value)) {
                // delete all pass in this category also
                new WeakQueryHandler(getContentResolver(), new WeakQueryHandler.DeleteListener() {
                    @Override
                    public void onDeleteComplete(int token, Object cookie, int result) {// reload the screen now that category has been deleted
                        // Reloads the chart once the passwords in the category have been deleted.
                        loadCategories();
                    }
                }).startDelete(2, null, PasswordContentProvider.PASSWORDS_URI, "_category = ?", new String[]{categoryNameView.getText().toString()});
            } else {
                // change passwords in category to no category
                renameCategory(categoryNameView.getText().toString(), "");
            }
        }
    }
}
