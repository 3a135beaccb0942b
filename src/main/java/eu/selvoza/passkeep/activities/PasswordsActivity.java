/*
 * Shows the stored password entries in a RecyclerView fed by a CursorLoader over the password
 * content provider, with a toolbar spinner fed by a second loader for filtering by category. Each
 * time onCreateLoader builds the password query it reads the selectionClause/selectionArgs pair,
 * the sortOrder string and an optional search constraint. Spinner picks, sort dialog results,
 * search text and results from other screens therefore change those fields first and then reload
 * the password loader. A long press starts an ActionMode for multi-select. Deleting copies each
 * row into the deletion BatchWriter held by the AppSettings singleton, removes the rows in one
 * batch, and offers undo through a snackbar until a 6000 ms timeout clears the pending rows.
 * Loaders start only once a master password is set and no database upgrade is pending, and the
 * upgrade dialog's dismissal starts them in the other case.
 */
package eu.selvoza.passkeep.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.LayoutTransition;
import android.animation.ValueAnimator;
import android.app.LoaderManager;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.OperationApplicationException;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.service.notification.StatusBarNotification;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import eu.selvoza.passkeep.R;
import eu.selvoza.passkeep.adapters.PasswordAdapter;
import eu.selvoza.passkeep.db.DatabaseHelper;
import eu.selvoza.passkeep.db.PasswordContentProvider;
import eu.selvoza.passkeep.dialogs.AboutDialog;
import eu.selvoza.passkeep.dialogs.DatabaseUpgradeDialogFragment;
import eu.selvoza.passkeep.dialogs.SortDialogFragment;
import eu.selvoza.passkeep.helpers.BatchWriter;
import eu.selvoza.passkeep.helpers.AppPrefs;
import eu.selvoza.passkeep.helpers.AppSettings;
import eu.selvoza.passkeep.helpers.ViewHelper;
import eu.selvoza.passkeep.model.Password;
import eu.selvoza.passkeep.services.AutoLogoutIntentService;
import eu.selvoza.passkeep.services.AutofillService;
import eu.selvoza.passkeep.utils.HidingScrollListener;
import eu.selvoza.passkeep.utils.AndroidUtils;
import eu.selvoza.passkeep.views.FastScroller;
import eu.selvoza.passkeep.views.ListDividerDecoration;

import java.util.ArrayList;

/**
 * -------------------------------------------------------------------------
 * This Activity displays all of the {@link Password password} items with the option
 * of viewing, editing, and deleting them.
 * -------------------------------------------------------------------------
 */
public class PasswordsActivity extends BaseActivity implements
        LoaderManager.LoaderCallbacks, ActionMode.Callback,
        PasswordAdapter.PasswordClickListener, SortDialogFragment.OnSortOrderListener,
        DatabaseUpgradeDialogFragment.OnDismissListener {

    /**
     * Tag passed to every Log call in this class.
     */
    public static final String logTag = PasswordsActivity.class.getSimpleName();

    /**
     * onCreateLoader, handleLoadFinished and onLoaderReset test only for CATEGORY_LOADER_ID and
     * treat any other id as the password loader, so the two ids must differ.
     */
    private static final int PASSWORD_LOADER_ID = 1;

    /**
     * Id of the loader that supplies category rows to the toolbar spinner. Its result is merged
     * behind a synthetic "all" row before it reaches categoryAdapter.
     */
    private static final int CATEGORY_LOADER_ID = 595;

    private RecyclerView recyclerView;

    private PasswordAdapter passwordAdapter;

    private FastScroller fastScroller;

    /**
     * updateEmptyViews shows emptyPasswordsView when there are no rows and search is collapsed. It
     * shows emptySearchView when search is expanded and nothing matches, and otherwise shows the
     * list.
     */
    private TextView emptyPasswordsView, emptySearchView;

    private SearchView searchView;

    private ActionMode actionMode;

    private MenuItem searchMenuItem, donateMenuItem;

    private Spinner categorySpinner;

    private Toolbar toolbar;

    /**
     * Holds the MergeCursor built in handleLoadFinished, whose first row is the synthetic "all
     * categories" entry. The _category column of each row is bound to text1 in the spinner.
     */
    private SimpleCursorAdapter categoryAdapter;

    /**
     * Snackbar that offers undo for pending deletions. It is dismissed by the timeout listeners,
     * by the undo action and in onActivityResult.
     */
    private Snackbar undoSnackbar;

    /**
     * Counts calls to onItemSelected. The first call is ignored because the spinner reports its
     * initial selection once it gets an adapter and lays out, so only later picks by the user
     * change the filter.
     */
    private int categorySelectionCount = 0;

    /**
     * Set and cleared together with selectionArgs. Both null means no category filter. Otherwise
     * the clause is "_category = ?" and selectionArgs holds exactly one category name, which
     * onCreateLoader and onSaveInstanceState read as selectionArgs[0].
     */
    private String selectionClause = null;

    /**
     * Passed unchanged as the ORDER BY argument of the password CursorLoader, so it must be a
     * column name followed by ASC or DESC. setSortOrder overwrites it in onCreate from the stored
     * preference.
     */
    private String sortOrder = "_title ASC";// default sort of alphabetical ascending

    private String selectionArgs[] = null;

    /**
     * Created on the thread that builds the activity. It is used only to post the back-press
     * reset, which onDestroy removes.
     */
    private Handler handler = new Handler();

    /**
     * True for the 2000 ms after the first back press. A second press inside that window exits
     * through the normal back behaviour.
     */
    private boolean backPressedOnce;

    private final Runnable resetBackPressRunnable = new Runnable() {
        @Override
        public void run() {
            // Clears the flag so the next back press shows the toast again instead of leaving.
            backPressedOnce = false;
        }
    };

    @Override
    int getLayoutId() {
        return R.layout.activity_passwords;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // set the correct theme before super.onCreate is invoked
        if (!AppPrefs.isDarkTheme(this)) {
            setTheme(R.style.AppTheme);
        }

        super.onCreate(savedInstanceState);

        // The stored preference is used as an ordinal into SortOrder.values(), so it must stay
        // within the enum's range. forceLoad is false because no password loader exists yet at
        // this point.
        int sortOrder = AppPrefs.getSortType(this);
        // apply the stored sort order without reloading
        setSortOrder(SortDialogFragment.SortOrder.values()[sortOrder], false);

        updateAppBarColor();

        // The views and both adapters are built before any loader is started below, because
        // handleLoadFinished swaps its cursors into passwordAdapter and categoryAdapter.
        initViews(savedInstanceState);

        if (getIntent() != null && getIntent().getExtras() != null) {
            // if the master key isn't set yet, take it from the intent
            if (AppSettings.getInstance().getMasterPassword() == null) {
                final Bundle extras = getIntent().getExtras();
                // Reads the "masterKey" extra into the AppSettings singleton. Because of the null
                // check above, a value already held by the singleton is never replaced by a later
                // intent.
                AppSettings.getInstance().setMasterPassword(extras.getString("masterKey"));
            }
        }

        // While an upgrade is pending, no loaders are started here. The dialog gets the current
        // master password, and onDismissed starts both loaders after it closes.
        if (AppSettings.getInstance().isUpgradePending()) {
            // show the update dialog
            DatabaseUpgradeDialogFragment dialog = DatabaseUpgradeDialogFragment
                    .newInstance(AppSettings.getInstance().getMasterPassword());
            dialog.show(getFragmentManager(), "upgradeDialog");
        } else {
            // Without a master password neither loader is started, so the adapters keep their
            // initial null cursors.
            if (AppSettings.getInstance().getMasterPassword() != null) {
                // Load the password values into the cursor (Recycler)
                getLoaderManager().initLoader(PASSWORD_LOADER_ID, null, this);
                // load the Categories into the spinner
                getLoaderManager().initLoader(CATEGORY_LOADER_ID, null, this);
            }
        }

        // only start this instance once
        if (savedInstanceState == null) {
            // The autofill service reloads its entries only when the preference is on, the
            // accessibility service is enabled and the service is running. This check runs on
            // first creation only, not on recreation.
            if (AppPrefs.isAutoFillEnabled(this)) {
                if (AndroidUtils.isAccessibilityServiceEnabled(getApplicationContext())) {
                    if (AndroidUtils.isServiceRunning(AutofillService.class, getApplicationContext())) {
                        Log.i(logTag, "Setting passwords of autofill service");
                        AutofillService.getInstance().reloadEntries();
                    }
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Cancelling the undo timeout keeps the pending deleted rows across recreation.
        // onRestoreInstanceState shows the snackbar again and schedules a fresh 6000 ms timeout.
        AppSettings.getInstance().getDeletedPasswords().cancelTimeout();
        // if the items are selected/highlighted hols a reference to them
        if (passwordAdapter != null) {
            // Lets the adapter store its selected items and mode so that onRestoreInstanceState
            // can rebuild the selection.
            passwordAdapter.saveStates(outState); }
        // store the keySelectionArgs (category) if one is present
        if (selectionArgs != null) {
            // Only the first argument is stored, because the category filter uses a single "?".
            // The clause is rebuilt as "_category = ?" on restore.
            outState.putString("keySelectionArgs", selectionArgs[0]); }

        outState.putString("keySortOptions", sortOrder);
        // store the position in the category
        outState.putInt("keyCatPos", categorySpinner.getSelectedItemPosition());
        // store whether or not the search view is expanded
        boolean isSearchShown = searchMenuItem != null && searchMenuItem.isActionViewExpanded();
        // Read in the runnable posted from initViews to expand the search view again after
        // recreation.
        outState.putBoolean("keySearchEnabled", isSearchShown);
        // check to see if a query is currently running if so save the query
        // as the query is loaded checks will be done to retrieve the saved query
        if (searchView != null && searchView.getQuery() != null)
            outState.putCharSequence("constraintKey", searchView.getQuery());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // restore the selection state of the cards
        // and hide the spinner while cards are selected
        if (passwordAdapter != null) {
            // The adapter rebuilds its selections before the mode is checked, so the action mode
            // title computed in startSelectionMode counts the restored items.
            passwordAdapter.restoreStates(savedInstanceState);

            // Mode 2 is the selection mode set by startSelectionMode, and mode 1 is set when the
            // action mode ends. A restored mode 2 therefore restarts the ActionMode and hides the
            // spinner, as onItemClick does.
            if (passwordAdapter.getMode() == 2) {
                startSelectionMode();
                if (categorySpinner.getVisibility() == View.VISIBLE) hideCategorySpinner();
            }
        }

        // If the key is absent, the pair keeps its field defaults of null, which means no category
        // filter.
        if (savedInstanceState.containsKey("keySelectionArgs")) {
            selectionClause = "_category = ?";
            selectionArgs = new String[]{savedInstanceState.getString("keySelectionArgs")};
        }

        // Replaces the sort order that onCreate took from the preferences with the one saved at
        // the moment of recreation.
        sortOrder = savedInstanceState.getString("keySortOptions");

        // Deleted items are held in the AppSettings singleton, so they outlive this activity
        // instance. When the timer fires they are cleared and undo is no longer offered.
        if (AppSettings.getInstance().getDeletedPasswords().getPendingCount() > 0) {
            showDeletedSnackbar();
            // This timeout also reloads the autofill entries, so after the 6000 ms window the
            // service works from the database without the deleted rows.
            AppSettings.getInstance().getDeletedPasswords().scheduleTimeout(6000L, new BatchWriter.TimeoutListener() {
                @Override
                public void onTimeout() {
                    AppSettings.getInstance().getDeletedPasswords().clearPending();

                    if (undoSnackbar != null) {
                        undoSnackbar.dismiss();
                    }

                    if (AppPrefs.isAutoFillEnabled(PasswordsActivity.this)) {
                        if (AutofillService.getInstance() != null) {
                            AutofillService.getInstance().reloadEntries();
                        }
                    }
                }
            });
        }
    }

    /**
     * Initialises all of the UI views and adapters this Activity should have
     *
     * @param savedInstanceState a saved instance state if one is present
     */
    private void initViews(final Bundle savedInstanceState) {
        // The toolbar reference is kept because animateToolbar, the search colour animation and
        // the settings receiver all repaint it.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setupToolbar(toolbar, false);

        emptyPasswordsView = (TextView) findViewById(R.id.tv_empty_passwords);
        emptySearchView = (TextView) findViewById(R.id.tv_empty_search);

        categorySpinner = (Spinner) findViewById(R.id.spinner_nav_category);

        fastScroller = (FastScroller) findViewById(R.id.fast_scroller);
        final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        // Opens PasswordEntryActivity with no "_id" extra, under request code 33. onActivityResult
        // has no case for 33, so on return only its snackbar cleanup runs and the loader's own
        // updates refresh the list.
        fab.setOnClickListener(new View.OnClickListener() {// Add Password button
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(PasswordsActivity.this, PasswordEntryActivity.class);
                startActivityForResult(intent, 33);
                overridePendingTransition(R.anim.activity_enter_from_right, R.anim.do_not_move);
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.rv_main_passwords);
        recyclerView.addItemDecoration(new ListDividerDecoration(0, PasswordsActivity.this));
        // The adapter starts with a null cursor and receives the loader's cursor in
        // handleLoadFinished. The activity is passed in as the click listener, which receives
        // onItemClick and onItemLongClick.
        passwordAdapter = new PasswordAdapter(null,
                this,this);
        recyclerView.setAdapter(passwordAdapter);
        // With FLAG_REGISTER_CONTENT_OBSERVER the adapter listens for changes on the cursor it
        // holds. It starts empty until the category loader delivers.
        categoryAdapter = new SimpleCursorAdapter(
                this, R.layout.spinner_tb_item, null,
                new String[]{"_category"},
                new int[]{android.R.id.text1}, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // This call must come after categoryAdapter is built, because initCategorySpinner attaches
        // that adapter to the spinner.
        initCategorySpinner(savedInstanceState);

        // The fast scroller is bound to the recycler here. handleLoadFinished then shows it or
        // hides it depending on the row count.
        fastScroller.setRecyclerView(recyclerView);
        fastScroller.setViews(R.layout.fast_scroller, R.id.fast_scroller_bubble, R.id.fast_scroller_handle);

        // When the list scrolls, the FAB slides down by its own height plus the activity margin,
        // which moves it fully below its resting place. It slides back to a translation of 0 when
        // the listener asks to show it.
        recyclerView.addOnScrollListener(new HidingScrollListener() {
            @Override
            public void onShow() {
                fab.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2)).start();
            }

            @Override
            public void onHide() {
                fab.animate().translationY(fab.getHeight() +
                        getResources().getDimensionPixelSize(R.dimen.activity_margin))
                        .setInterpolator(new AccelerateInterpolator(2)).start();
            }
        });

        // This work is posted so it runs after the current layout pass. It does nothing if
        // searchMenuItem has still not been set by setupSearchView when it runs.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                if (savedInstanceState != null &&
                        savedInstanceState.getBoolean("keySearchEnabled")) {
                    if (searchMenuItem != null) {
                        // Expanding calls onMenuItemActionExpand, which runs the toolbar reveal,
                        // recolours the app bar and hides the spinner just as a user expansion
                        // would.
                        searchMenuItem.expandActionView();
                        // load the items as query would have being run before the app was closed
                        if (savedInstanceState.containsKey("constraintKey")) {
                            if (searchView != null) {
                                // Setting the query also fires onQueryTextChange. The explicit
                                // restartLoader that follows passes savedInstanceState, which
                                // holds constraintKey, so onCreateLoader builds the LIKE filter
                                // from it.
                                searchView.setQuery(savedInstanceState
                                        .getCharSequence("constraintKey"), true);
                            }
                            getLoaderManager()
                                    .restartLoader(PASSWORD_LOADER_ID, savedInstanceState,
                                            PasswordsActivity.this);
                        }
                    }
                }
            }
        });
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // setupSearchView runs each time the menu is prepared as well as when it is created. It
        // reassigns searchMenuItem and searchView and attaches their listeners again.
        setupSearchView(menu);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        setupSearchView(menu);

        // Each listed item is tinted through applyIconTint. findItem returns null for an id that
        // the inflated menu does not contain.
        applyIconTint(menu.findItem(R.id.action_password_generator));
        applyIconTint(menu.findItem(R.id.action_categories));
        applyIconTint(menu.findItem(R.id.action_donate));
        applyIconTint(menu.findItem(R.id.action_backup_restore));
        applyIconTint(menu.findItem(R.id.action_settings));
        applyIconTint(menu.findItem(R.id.action_about));
        applyIconTint(menu.findItem(R.id.action_logout));

        // check that the app has not been donated, if it has remove the donate option from toolbar menu
        // The item is kept so the purchase-state receiver can show or hide it later.
        donateMenuItem = menu.findItem(R.id.action_donate);
        if (AppPrefs.isDonateHidden(this) && donateMenuItem != null) {
            donateMenuItem.setVisible(false);
        }

        return true;
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        switch (item.getItemId()) {
            // The chosen order comes back through onSortOrderChanged, which reloads the list.
            case R.id.action_sort:
                SortDialogFragment sortDialogFragment = new SortDialogFragment();
                sortDialogFragment.show(getFragmentManager(), "sortDialog");
                break;
            case R.id.action_password_generator:
                startActivity(new Intent(this, PasswordGeneratorActivity.class));
                overridePendingTransition(R.anim.activity_enter_from_right, R.anim.do_not_move);
                break;
            case R.id.action_categories:
                startActivityForResult(new Intent(this, CategoryManagerActivity.class), 29); // Request code for when category created/modified/deleted
                overridePendingTransition(R.anim.activity_enter_from_right, R.anim.do_not_move);
                break;
            case R.id.action_backup_restore:
                startActivityForResult(new Intent(this, BackupRestoreActivity.class), 31); // Request code for when db restored
                overridePendingTransition(R.anim.activity_enter_from_right, R.anim.do_not_move);
                break;
            case R.id.action_settings:
                // Request code 2122 is handled in onActivityResult, where a result may restart the
                // app from SplashActivity or recreate this activity.
                startActivityForResult(new Intent(this, SettingsActivity.class), 2122);
                overridePendingTransition(R.anim.activity_enter_from_right, R.anim.do_not_move);
                break;
            case R.id.action_donate:
                startActivity(new Intent(this, DonateActivity.class));
                overridePendingTransition(R.anim.activity_enter_from_right, R.anim.do_not_move);
                break;
            case R.id.action_about:
                AboutDialog aboutDialog = new AboutDialog();
                aboutDialog.show(getFragmentManager(), "aboutDialog");
                break;
            case R.id.action_logout:
                // The clipboard is cleared on logout only when the user preference asks for it.
                // onDestroy repeats the same check.
                if (AppPrefs.isClearClipboard(this)){
                    AndroidUtils.clearClipboardHistory(this);
                }
                // cancel any pending notifications
                AutoLogoutIntentService.timerDisabled = true;
                NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                nm.cancel(12342);
                // destroy the activity and return to the authentication
                finish();
                overridePendingTransition(android.R.anim.fade_out, R.anim.do_not_move);
                break;
        }

        // super is called for every item, including those handled above, and its result is
        // returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(final int position) {
        // While the action mode is active, a tap toggles selection and refreshes the count in the
        // title instead of opening the entry.
        if (actionMode != null) {
            passwordAdapter.toggleSelection(position);
            updateActionModeTitle();
            // hide the category spinner too if visible
            if (categorySpinner.getVisibility() == View.VISIBLE) hideCategorySpinner();
        } else {
            // Outside selection mode, a tap opens the tapped entry for viewing or editing.
            openPasswordEntry(position);
        }
    }

    /**
     * Navigates to PasswordEntryActivity so the current selected password can be edited/viewed
     *
     * @param position an int Adapter position
     */
    private void openPasswordEntry(int position) {

        // getItem can return null for the position. In that case no activity is started.
        final Password password = passwordAdapter.getItem(position);
        if (password != null) {
            final Intent newEntityIntent = new Intent(this, PasswordEntryActivity.class);
            final Bundle newBundle = new Bundle();
            // The "_id" extra tells PasswordEntryActivity which stored row to show. Without it, as
            // with the FAB, no existing entry is named.
            newBundle.putLong("_id", password.getId());
            newEntityIntent.putExtras(newBundle);

            startActivityForResult(newEntityIntent, 33); // for when password edited/deleted
            overridePendingTransition(R.anim.activity_enter_from_right, R.anim.do_not_move);
        }
    }

    /**
     * Handles the setup of the SearchView in the Toolbar
     * includes searching as the user types, styling, event listeners etc
     *
     * @param menu the menu object that the <item> is contained in
     */
    private void setupSearchView(final Menu menu) {
        final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // The menu must contain R.id.search_view, and its action view must be the support
        // SearchView, or the cast on the next line fails.
        searchMenuItem = menu.findItem(R.id.search_view);
        searchView = (SearchView) searchMenuItem.getActionView();

        // programmatically style the SearchView because compat library doesnt
        final EditText searchEditText = (EditText) searchView.findViewById(R.id.search_src_text);
        if (searchEditText != null) {
            searchEditText.setTextColor(ContextCompat.getColor(this,
                    (AppPrefs.isDarkTheme(this)) ? R.color.textPrimaryDark
                            : R.color.textPrimaryLight));
            searchEditText.setHintTextColor(ContextCompat.getColor(this,
                    (AppPrefs.isDarkTheme(this)) ? R.color.textSecondaryDark
                            : R.color.textSecondaryLight));
        }

        // The searchable configuration is looked up for this activity's own component. Turning off
        // iconified mode keeps the text field open whenever the item is expanded.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconifiedByDefault(false);// make the search view the full width

        final FloatingActionButton fabButton = (FloatingActionButton) findViewById(R.id.fab);
        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Five menu icons and no overflow are passed, which places the centre of the
                // reveal circle. The width arithmetic is traced in animateToolbar.
                animateToolbar(5, false, true);
                // get the menu items and hide them whilst expanded
                final MenuItem sortItem = menu.findItem(R.id.action_sort);
                if (sortItem != null) sortItem.setVisible(false);
                final MenuItem overFlowItem = menu.findItem(R.id.action_main_overflow);
                if (overFlowItem != null) overFlowItem.setVisible(false);
                // hide the fab button and change the colour of the appbar whilst expanded
                fabButton.hide();
                final AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appbar_main);
                // animate the colour change to search view colour
                int appBarColor = AppPrefs.getPrimaryColor(PasswordsActivity.this);
                int searchViewColor = ContextCompat.getColor(PasswordsActivity.this,
                        (AppPrefs.isDarkTheme(PasswordsActivity.this))
                                ? R.color.searchViewDarkBg
                                : R.color.searchViewLightBg);

                // ArgbEvaluator blends each colour channel separately. Both the app bar and the
                // toolbar fade from the user's primary colour to the search background over 260
                // ms.
                final ValueAnimator colorAnimation = ValueAnimator
                        .ofObject(new ArgbEvaluator(), appBarColor, searchViewColor);
                colorAnimation.setDuration(260);
                colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        appBarLayout.setBackgroundColor((int) animator.getAnimatedValue());
                        toolbar.setBackgroundColor((int) animator.getAnimatedValue());
                    }
                });

                colorAnimation.start();
                // Hiding the spinner leaves the search field as the only filter shown while search
                // is open.
                hideCategorySpinner();
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // show the hidden menu items whilst collapsed
                final MenuItem sortItem = menu.findItem(R.id.action_sort);
                if (sortItem != null) sortItem.setVisible(true);
                final MenuItem overFlowItem = menu.findItem(R.id.action_main_overflow);
                if (overFlowItem != null) overFlowItem.setVisible(true);

                // The collapse reveal runs only while the item still reports itself expanded at
                // the time of this callback.
                if (searchMenuItem.isActionViewExpanded()) {
                    animateToolbar(5, false, false);
                }
                // show the fab and revert backto appbar colour whilst collapsed
                fabButton.show();
                AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appbar_main);
                // The app bar goes straight back to the primary colour with no reverse animation.
                // The toolbar colour is restored when animateToolbar's collapse animation ends.
                appBarLayout.setBackgroundColor(AppPrefs.getPrimaryColor(PasswordsActivity.this));

                categorySpinner.setVisibility(View.VISIBLE);

                // Only when the no-results text was showing: it is hidden and replaced by the list
                // or by the empty-passwords text, chosen from the adapter's current row count.
                if (emptySearchView.getVisibility() == View.VISIBLE) {
                    emptySearchView.setVisibility(View.GONE);
                    if (passwordAdapter != null &&
                            passwordAdapter.getItemCount() > 0) {// if passwords are present
                        if (recyclerView.getVisibility() == View.GONE) {
                            Log.d(logTag, "ToggleEmptyLayout: Setting recyler visible " +
                                    "and empty tv gone");
                            recyclerView.setVisibility(View.VISIBLE);
                            emptyPasswordsView.setVisibility(View.GONE);
                        }
                    } else {// adapter is null or empty
                        Log.d(logTag, "ToggleEmptyLayout: Adapter is null");
                        // Here search is still expanded, so the empty-passwords text replaces the
                        // list, but only if it is currently hidden.
                        if (searchMenuItem == null || !searchMenuItem.isActionViewExpanded()) {
                            // nothing to do while the search view is collapsed
                        } else {
                            Log.d(logTag, "ToggleEmptyLayout: Setting recyler GONE " +
                                    "and empty tv VISIBLE");
                            if (emptyPasswordsView.getVisibility() == View.GONE) {
                                emptyPasswordsView.setVisibility(View.VISIBLE);
                                recyclerView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                return true;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's default handling. Filtering
                // already happens on each text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // get and update the search results
                if (passwordAdapter != null) {
                    // Each change restarts the password loader with the text as constraintKey. For
                    // example "mail" becomes the pattern "%mail%". An empty string becomes "%%",
                    // which matches every non-null title, and null args fall back to the
                    // unfiltered branch.
                    if (newText != null) {
                        final Bundle bundle = new Bundle();
                        bundle.putCharSequence("constraintKey", newText);
                        getLoaderManager().restartLoader(PASSWORD_LOADER_ID, bundle,
                                PasswordsActivity.this);
                    } else {
                        getLoaderManager().restartLoader(PASSWORD_LOADER_ID, null,
                                PasswordsActivity.this);
                    }
                }

                return true;
            }
        });
    }

    private void hideCategorySpinner() {
        // The parent layout must have a LayoutTransition, because it is used directly without a
        // null check.
        ViewGroup linearLayout = (ViewGroup) findViewById(R.id.ll_main_passwords);
        LayoutTransition lt = linearLayout.getLayoutTransition();
        // Turning on CHANGING lets the siblings animate into the space the spinner frees. A zero
        // delay for CHANGE_DISAPPEARING starts that movement at once.
        lt.enableTransitionType(LayoutTransition.CHANGING);
        lt.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 0);
        // The fade runs from full opacity to none. It starts after 100 ms, lasts 450 ms and
        // accelerates, and the spinner is then set to GONE.
        AlphaAnimation buttonClick = new AlphaAnimation(1.0F, 0.0F);
        buttonClick.setInterpolator(new AccelerateInterpolator());
        buttonClick.setStartOffset(100);
        buttonClick.setDuration(450);
        categorySpinner.setAnimation(buttonClick);
        categorySpinner.startAnimation(buttonClick);

        categorySpinner.setVisibility(View.GONE);
    }

    /**
     * Animates the passkeep toolbar
     *
     * @param numberOfMenuIcon An int count of menu icons used to position the reveal centre
     * @param hasOverflow      a boolean as to whether that Activity has an Overflow menu in the Toolbar
     * @param exp              a boolean as to whether to expand or collapse the appbar (true = expand)
     */
    @SuppressWarnings("deprecation")
    public void animateToolbar(
            final int numberOfMenuIcon, final boolean hasOverflow, boolean exp) {

        // In both directions the toolbar is first painted with the search background. On Lollipop
        // and later the status bar turns black in the dark theme and grey in the light theme.
        final boolean isDark = AppPrefs.isDarkTheme(this);
        toolbar.setBackgroundColor(ContextCompat.getColor(this,
                (isDark)
                        ? R.color.searchViewDarkBg
                        : R.color.searchViewLightBg));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(
                    ContextCompat.getColor(
                            this, (isDark) ? android.R.color.black
                                    : R.color.quantum_grey_600));
        }

        if (exp) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Only the icon term is halved, because of operator precedence. If the toolbar is
                // 1080 px wide, there is no overflow and the button width resolves to 144 px, then
                // 5 icons give 1080 - 0 - 720/2 = 720. That value is both the circle's x and its
                // final radius.
                int width = toolbar.getWidth() -
                        ((hasOverflow) ? getResources()
                                .getDimensionPixelSize(
                                        R.dimen.abc_action_button_min_width_overflow_material) : 0) -
                        ((getResources()
                                .getDimensionPixelSize(
                                        R.dimen.abc_action_button_min_width_material)) * numberOfMenuIcon) / 2;

                int x = width;
                // In right-to-left layouts the centre is mirrored. With the numbers above, x
                // becomes 1080 - 720 = 360.
                if (isLayoutRtl(getResources())) {
                    x = toolbar.getWidth() - width;
                }

                // The circle grows from radius 0 to width, centred vertically on the toolbar, over
                // 350 ms.
                Animator createCircularReveal = ViewAnimationUtils
                        .createCircularReveal(toolbar, x, toolbar.getHeight() / 2, 0, width);
                createCircularReveal.setDuration(350);
                createCircularReveal.start();
            } else {
                // Before Lollipop the toolbar slides down from one toolbar height above its place
                // over 320 ms. Any running view animation is cleared first.
                TranslateAnimation animate =
                        new TranslateAnimation(0, 0, -toolbar.getHeight(), 0);
                animate.setDuration(320);
                toolbar.clearAnimation();
                toolbar.startAnimation(animate);
            }
        } else {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Same width and centre arithmetic as the expand branch, so the collapse circle
                // shrinks back around the point it grew from.
                int width = toolbar.getWidth() -
                        ((hasOverflow) ? getResources()
                                .getDimensionPixelSize(
                                        R.dimen.abc_action_button_min_width_overflow_material) : 0) -
                        ((getResources()
                                .getDimensionPixelSize(
                                        R.dimen.abc_action_button_min_width_material)) * numberOfMenuIcon) / 2;

                int x = width;
                if (isLayoutRtl(getResources())) {
                    x = toolbar.getWidth() - width;
                }

                Animator createCircularReveal = ViewAnimationUtils
                        .createCircularReveal(toolbar, x, toolbar.getHeight() / 2, width, 0);
                createCircularReveal.setDuration(200);
                createCircularReveal.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        toolbar.setBackgroundColor(AppPrefs.getPrimaryColor(PasswordsActivity.this));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            getWindow().setStatusBarColor(AndroidUtils
                                    .darkenColor(AppPrefs.getPrimaryColor(PasswordsActivity.this)));
                        }
                    }
                });
                createCircularReveal.start();
            } else {
                // Before Lollipop a fade to transparent and a slide up by one toolbar height run
                // together for 220 ms. The true flag makes both share the set's interpolator.
                final AlphaAnimation animate = new AlphaAnimation(1, 0);

                final TranslateAnimation animation =
                        new TranslateAnimation(0, 0, 0, -toolbar.getHeight());
                AnimationSet animationSet = new AnimationSet(true);
                animationSet.addAnimation(animate);
                animationSet.addAnimation(animation);
                animationSet.setDuration(220);
                animationSet.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The primary colour is restored only after the set ends, so the search
                        // background stays visible while the toolbar leaves.
                        toolbar.setBackgroundColor(AppPrefs.getPrimaryColor(PasswordsActivity.this));
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                toolbar.startAnimation(animationSet);
            }
            // The status bar is also set at once on Lollipop and later, and the reveal's end
            // listener sets the same colour again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(
                        AndroidUtils.darkenColor(AppPrefs.getPrimaryColor(this)));
            }
        }
    }

    /**
     * Call to check if System layout should be RTL (right to left)
     *
     * @param res the current resource of the app
     * @return true if layout is RTL
     */
    private boolean isLayoutRtl(Resources res) {
        // Reads the direction from the resources' configuration rather than from a view, so it
        // works before the toolbar is laid out.
        return res.getConfiguration().getLayoutDirection()
                == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Initalise the dummy SimpleCursorAdapter to the Spinner in the Toolbar
     * to use as a drop down navigation to filter passwords by category
     */
    private void initCategorySpinner(final Bundle savedInstanceState) {

        categorySpinner.setAdapter(categoryAdapter);

        if (savedInstanceState != null) {
            // The saved position is applied before the listener is attached. The filter itself
            // comes from keySelectionArgs in onRestoreInstanceState.
            final int pos = savedInstanceState.getInt("keyCatPos");
            categorySpinner.setSelection(pos);
        }

        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                // To ignore the default selection
                categorySelectionCount++;
                // Only the second and later calls act. Any initial selection report is thereby
                // absorbed by the counter.
                if (categorySelectionCount > 1) {
                    // fetch the selected category and save its title to a string
                    final MergeCursor cursor = (MergeCursor) categorySpinner
                            .getSelectedItem();
                    final String currentItemName = cursor
                            .getString(cursor.getColumnIndex("_category"));

                    // Position 0 is the synthetic "all" row added in handleLoadFinished, so it
                    // clears the category filter.
                    if (pos == 0) {// recycler must display all passwords
                        selectionClause = null;
                        selectionArgs = null;
                    } else {// else get all passwords with current spinner category
                        // store the currently selected category
                        selectionClause = "_category = ?";
                        selectionArgs = new String[]{currentItemName};
                    }
                    // only restart loader if the master key is available
                    if (AppSettings.getInstance().getMasterPassword() != null) {
                        // The loader is reloaded only if it already exists. Destroying and then
                        // initialising it with null args, rather than restarting it, makes
                        // onCreateLoader take the branch with no search constraint.
                        final Loader<String> loader = getLoaderManager().getLoader(PASSWORD_LOADER_ID);

                        if (loader != null) {
                            getLoaderManager().destroyLoader(PASSWORD_LOADER_ID);
                            getLoaderManager().initLoader(PASSWORD_LOADER_ID, null, PasswordsActivity.this);
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    @Override
    public void onItemLongClick(int position) {
        // A long press only starts selection mode. The pressed position is not toggled by this
        // method.
        startSelectionMode();
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Inflates the action mode menu, which offers select all and delete. On Lollipop and later
        // the status bar turns black while the mode lasts.
        mode.getMenuInflater().inflate(R.menu.passwords_action_mode, menu);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.BLACK);
        }
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the framework the action mode menu did not change.
        return false;
    }

    /**
     * Shows a snackbar with the number of deleted items and an undo action
     */
    private void showDeletedSnackbar() {
        // The count comes from the singleton BatchWriter, so it includes rows deleted before any
        // recreation that have not yet been cleared.
        final int deletedNumber = AppSettings.getInstance().getDeletedPasswords().getPendingCount();
        String message;
        // A count of 3 formats the plural string with 3. A count of 1 uses the singular string.
        if (deletedNumber > 1)
            message = getString(R.string.snackbar_message_deleted_items, deletedNumber);
        else
            message = getString(R.string.snackbar_message_deleted_item, deletedNumber);

        final CoordinatorLayout coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator_main_passwords);

        // If the snackbar is already showing, the running timeout is cancelled and a new 6000 ms
        // timeout is scheduled, so every further deletion extends the undo window.
        if (undoSnackbar != null &&
                undoSnackbar.isShown()) {
            AppSettings.getInstance().getDeletedPasswords().cancelTimeout();
            undoSnackbar.setText(message);
            AppSettings.getInstance().getDeletedPasswords().scheduleTimeout(6000l, new BatchWriter.TimeoutListener() {
                @Override
                public void onTimeout() {
                    AppSettings.getInstance().getDeletedPasswords().clearPending();
                    if (undoSnackbar != null)
                        undoSnackbar.dismiss();
                }
            });
        }

        // LENGTH_INDEFINITE keeps the snackbar up until something dismisses it: a timeout
        // listener, the undo action or onActivityResult.
        undoSnackbar = Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.action_undo, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The update trigger is dropped first so that any UPDATE run by the flush
                        // does not overwrite _last_edited through the trigger.
                        DatabaseHelper.getInstance(getApplicationContext()).getDatabase(getApplicationContext())
                                .rawExecSQL("DROP TRIGGER IF EXISTS update_time_trigger");
                        // The timeout is cancelled before the flush so it cannot clear the pending
                        // values halfway through. They are cleared only after flush has passed
                        // them to the content resolver.
                        AppSettings.getInstance().getDeletedPasswords().cancelTimeout();
                        AppSettings.getInstance().getDeletedPasswords().flush(getContentResolver());
                        AppSettings.getInstance().getDeletedPasswords().clearPending();

                        if (undoSnackbar != null)
                            undoSnackbar.dismiss();

                        // Recreates the trigger with the definition it had before the drop. After
                        // each row update it sets that row's _last_edited to current_timestamp.
                        DatabaseHelper.getInstance(getApplicationContext()).getDatabase(getApplicationContext())
                                .rawExecSQL("CREATE TRIGGER IF NOT EXISTS update_time_trigger  AFTER UPDATE ON passkeep_main FOR EACH ROW  BEGIN UPDATE passkeep_main  SET _last_edited = current_timestamp  WHERE _id = old._id;  END");
                    }
                });

        View snackbarView = undoSnackbar.getView();
        // The dark theme uses the dialog background. The light theme uses a dark background with
        // the primary text colour of the dark theme, so the text stays readable.
        if (AppPrefs.isDarkTheme(this))
            snackbarView.setBackgroundColor(ContextCompat.getColor(this, R.color.dialogBgDark));
        else {
            snackbarView.setBackgroundColor(ContextCompat.getColor(this, R.color.recyclerBackgroundDark));

            final TextView snackbarText = (TextView) snackbarView.findViewById(R.id.snackbar_text);
            if (snackbarText != null) {
                snackbarText.setTextColor(ContextCompat.getColor(this, R.color.textPrimaryDark));
            }
        }

        undoSnackbar.show();
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.am_action_select_all:
                // Select all works as a toggle. When every row is already selected it clears the
                // selection, otherwise it selects every row.
                if (passwordAdapter.getSelectedCount() == passwordAdapter.getItemCount()) {
                    // if selected (highlighted) items = the amount of items as the recycler
                    // then clear the selections
                    passwordAdapter.clearSelections();
                } else {
                    // else select all (highlight) items in recycler
                    passwordAdapter.selectAll();
                }
                updateActionModeTitle();
                break;
            case R.id.am_action_delete:
                final ArrayList<ContentProviderOperation> deleteOperations =
                        new ArrayList<>();
                // Positions come from the adapter's selection. Each row is read through getItem
                // before any delete runs, so the positions still match the current cursor.
                for (Integer pos : passwordAdapter.getSelectedItems()) {
                    final Password password = passwordAdapter.getItem(pos);
                    // The row's values, with its id, are captured before the delete so undo can
                    // restore it from BatchWriter under the same id its custom fields point at.
                    final ContentValues values = password.toContentValues();
                    values.put("_id", password.getId());
                    AppSettings.getInstance().getDeletedPasswords().addValues(values);
                    // One delete per row, matched on _id, is collected so that all of them go to
                    // the provider as a single batch.
                    deleteOperations
                            .add(ContentProviderOperation.newDelete(PasswordContentProvider.PASSWORDS_URI)
                                    .withSelection("_id = ?",
                                            new String[]{String.valueOf(password.getId())})
                                    .build());
                }

                // With nothing selected, nothing happens and the action mode stays open.
                if (!deleteOperations.isEmpty()) {
                    try {
                        // The authority string must match the one the password content provider is
                        // registered under.
                        getContentResolver()
                                .applyBatch("eu.selvoza.passkeep.db.PasswordContentProvider", deleteOperations);
                    } catch (RemoteException | OperationApplicationException e) {
                        e.printStackTrace();
                    } finally {
                        passwordAdapter.clearSelections();
                        passwordAdapter.setMode(1);
                        // Finishing the mode calls onDestroyActionMode, which sets actionMode to
                        // null and resets the adapter's selection and mode as well.
                        actionMode.finish();
                        // After 6000 ms the pending rows are cleared and the snackbar is
                        // dismissed, which ends the chance to undo.
                        AppSettings.getInstance().getDeletedPasswords().scheduleTimeout(6000l, new BatchWriter.TimeoutListener() {
                            @Override
                            public void onTimeout() {
                                AppSettings.getInstance().getDeletedPasswords().clearPending();
                                if (undoSnackbar != null)
                                    undoSnackbar.dismiss();
                            }
                        });
                        showDeletedSnackbar();
                    }
                }
                break;
        }

        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Restores the darkened primary colour that onCreateActionMode replaced with black.
            getWindow().setStatusBarColor(
                    AndroidUtils.darkenColor(AppPrefs.getPrimaryColor(this)));
        }

        // Brings back the spinner that onItemClick or onRestoreInstanceState hid during selection.
        categorySpinner.setVisibility(View.VISIBLE);

        actionMode = null;
        passwordAdapter.clearSelections();
        passwordAdapter.setMode(1);

        // A main-looper handler delays clearAnimations by card_flip_time_half, so the cards finish
        // their flip before the adapter drops its animation state.
        Handler handler = new Handler(Looper.getMainLooper());
        // As card animations are playing delay until they have finished animation
        // to remove un-necessary items highlighted/selected from list
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // remove list references of items highlighted (selected)
                passwordAdapter.clearAnimations();
            }
        }, getResources().getInteger(R.integer.card_flip_time_half));
    }

    /**
     * Starts the selection action mode if it isn't already active
     */
    public void startSelectionMode() {
        // The null check stops a second ActionMode when a long press happens while one is already
        // open.
        if (actionMode == null) {
            if (passwordAdapter.getMode() != 2) {
                passwordAdapter.setMode(2);
            }
            // startActionMode calls onCreateActionMode right away. The title can only be set
            // afterwards, once actionMode is no longer null.
            actionMode = startActionMode(this);
            updateActionModeTitle();
        }
    }

    /**
     * Set the correct action mode title for when the user selects items
     */
    public void updateActionModeTitle() {
        // Requires an active actionMode. With 3 rows selected, the title becomes the formatted
        // string with 3, and with none it shows the default title.
        if (passwordAdapter.getSelectedCount() > 0) {
            actionMode
                    .setTitle(getString(R.string.action_mode_title_items_selected,
                            passwordAdapter.getSelectedCount()));
        } else {
            actionMode.setTitle(R.string.action_title_default);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, final Bundle args) {
        CursorLoader cursorLoader = null;
        if (id == CATEGORY_LOADER_ID) {
            // The category query passes no projection, selection or sort order and leaves them to
            // the provider's filter URI.
            cursorLoader = new CursorLoader(this,
                    PasswordContentProvider.FILTER_CATEGORIES_URI, null, null, null, null);
        } else {
            // A bundle is passed only by search-related restarts: the query listener and the
            // restore runnable.
            if (args != null) {
                CharSequence constraint = args.getCharSequence("constraintKey");

                // check and return filtered passwords if query and category present
                if (constraint != null) {
                    // With the search "bank" and the category "Work", the selection becomes
                    // "_title LIKE ? AND _category = ?" with the arguments "%bank%" and "Work".
                    if (selectionClause != null && selectionArgs != null) {
                        cursorLoader = new CursorLoader(this,
                                PasswordContentProvider.PASSWORDS_URI,
                                null,
                                "_title LIKE ? AND " + selectionClause,
                                new String[]{
                                        "%" + constraint.toString() + "%",
                                        selectionArgs[0]},
                                sortOrder);
                    } else {// else just return query results from appbar
                        cursorLoader = new CursorLoader(this,
                                PasswordContentProvider.PASSWORDS_URI,
                                null,
                                "_title LIKE ?",
                                new String[]{"%" + constraint.toString() + "%"},
                                sortOrder);
                    }
                }
            } else {
                // Without args only the category pair and the sort order apply. A null pair
                // returns every row.
                cursorLoader = new CursorLoader(this,
                        PasswordContentProvider.PASSWORDS_URI,
                        null,
                        selectionClause,
                        selectionArgs,
                        sortOrder);
            }
        }
        // When args are present but hold no constraintKey, no loader is built and null is
        // returned.
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader loader, Object o) {
        // The raw callback types require a cast to Cursor here.
        handleLoadFinished(loader, (Cursor) o);
    }

    /**
     * Handles the Cursor once it has finished laoding
     *
     * @param loader the Loader that finished loading
     * @param data   the Cursor object obtained from the Content Provider
     */
    public void handleLoadFinished(Loader loader, Cursor data) {
        if (loader.getId() == CATEGORY_LOADER_ID) {
            // The single synthetic row has _id 0 and the localized "all" title, in the same two
            // columns the category query is read through.
            final MatrixCursor matrixCursor = new MatrixCursor(
                    new String[]{"_id", "_category"});
            matrixCursor.addRow(new Object[]{0, getString(R.string.title_category_all)});

            // The synthetic row comes first in the merge, so spinner position 0 always means "all
            // categories", as onItemSelected expects.
            final MergeCursor mergeCursor = new MergeCursor(
                    new Cursor[]{matrixCursor, data});
            categoryAdapter.swapCursor(mergeCursor);
        } else {
            // The new cursor replaces the adapter's current one.
            passwordAdapter.swapCursor(data);
            // if there are more than 12 items, show FastScroller
            if (passwordAdapter != null && recyclerView != null &&
                    fastScroller != null) {
                // The threshold is 12, so 13 or more rows swap the standard scrollbar for the fast
                // scroller, and 12 or fewer go back to the scrollbar.
                if (passwordAdapter.getItemCount() > 12) {// set to scrollbar invisible and fastscroller visible
                    recyclerView.setVerticalScrollBarEnabled(false);
                    fastScroller.setVisibility(View.VISIBLE);
                } else {// less than 13 items, use regular scrollbar
                    recyclerView.setVerticalScrollBarEnabled(true);
                    fastScroller.setVisibility(View.GONE);
                }
            }
            // The empty-state texts are refreshed after every password load, including loads from
            // search.
            updateEmptyViews();
        }
    }

    /**
     * Updates the various empty / no result text views to correct state
     */
    private void updateEmptyViews() {
        if (passwordAdapter != null &&
                passwordAdapter.getItemCount() > 0) {// if passwords are present
            // The views change only when the list is hidden, so a reload that still has rows does
            // not touch visibility.
            if (recyclerView.getVisibility() == View.GONE) {
                recyclerView.setVisibility(View.VISIBLE);
                emptyPasswordsView.setVisibility(View.GONE);
                emptySearchView.setVisibility(View.GONE);
            }
        } else {// adapter is null or empty
            // With search expanded, an empty result shows the no-results text rather than the
            // no-passwords text.
            if (searchMenuItem != null &&
                    searchMenuItem.isActionViewExpanded()) {
                if (emptySearchView.getVisibility() == View.GONE) {
                    emptyPasswordsView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                    emptySearchView.setVisibility(View.VISIBLE);
                }
            } else {
                if (emptyPasswordsView.getVisibility() == View.GONE) {
                    emptyPasswordsView.setVisibility(View.VISIBLE);
                    emptySearchView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                }

                // With no rows and no search, the FAB pulses to point to the add action.
                View fabButton = findViewById(R.id.fab);
                ViewHelper.pulseView(fabButton);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        Log.d(logTag, "LoaderReset called!");
        // Swapping in null releases the adapters' hold on the cursor the loader is about to close.
        if (loader.getId() == CATEGORY_LOADER_ID) {
            categoryAdapter.swapCursor(null);
        } else {
            passwordAdapter.swapCursor(null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent responseIntent) {
        super.onActivityResult(requestCode, resultCode, responseIntent);

        // make sure the snackbar has gone if active
        if (undoSnackbar != null &&
                undoSnackbar.isShown()) {
            undoSnackbar.dismiss();
            AppSettings.getInstance().getDeletedPasswords().cancelTimeout();
            AppSettings.getInstance().getDeletedPasswords().clearPending();
        }

        switch (requestCode) {
            case 31:// RESULT CODE FOR DB RESTORED
                if (resultCode == RESULT_OK) {

                    // init loader if not initialised else restart loader
                    final Loader<String> loader = getLoaderManager().getLoader(PASSWORD_LOADER_ID);

                    // Restarting discards the old result and queries again with null args. If no
                    // loader exists yet, one is created.
                    if (loader != null) {
                        getLoaderManager().restartLoader(PASSWORD_LOADER_ID, null, this);
                    } else {
                        getLoaderManager().initLoader(PASSWORD_LOADER_ID, null, this);
                    }
                }
                break;
            case 29: // CategoryManagerActivity && navigate to specific category on result
                if (resultCode == RESULT_OK) {
                    // The "viewCategory" extra names the category the list should show next.
                    final Bundle responseBundle = responseIntent.getExtras();

                    if (responseBundle != null &&
                            responseBundle.containsKey("viewCategory")) {
                        final String category = responseBundle.getString("viewCategory");
                        // store the currently selected category and open category created/edited
                        selectionClause = "_category = ?";
                        selectionArgs = new String[]{category};

                        if (AppSettings.getInstance().getMasterPassword() != null) {
                            final Loader<String> loader = getLoaderManager()
                                    .getLoader(PASSWORD_LOADER_ID);
                            // As in the spinner listener, destroying and then initialising the
                            // loader drops any search constraint and uses the new category pair.
                            if (loader != null) {
                                getLoaderManager().destroyLoader(PASSWORD_LOADER_ID);
                                getLoaderManager().initLoader(PASSWORD_LOADER_ID, null, this);
                            }
                        }

                        if (categorySpinner != null) {
                            int counter = 0;
                            // The category cursor rows are scanned with a case-insensitive match.
                            // If no row matches, the loop ends at getCount() and the fallback
                            // picks position 0, the "all" row.
                            for (; counter < categorySpinner.getCount(); counter++) {
                                final MergeCursor object = (MergeCursor) categorySpinner
                                        .getItemAtPosition(counter);
                                String cat = object
                                        .getString(object
                                                .getColumnIndex("_category"));
                                if (cat.equalsIgnoreCase(category))
                                    break;
                            }
                            // fall back to the first entry if the category wasn't found
                            if (counter >= categorySpinner.getCount())
                                counter = 0;
                            // When the position changes, the spinner listener fires and sets the
                            // filter pair again from the chosen row.
                            categorySpinner.setSelection(counter);
                        }
                    }
                }
                break;
            case 2122:
                if (resultCode == RESULT_OK) {
                    // keySettingsResult 2184 (database deleted) restarts from SplashActivity with
                    // the activities above it cleared. keyRefreshThemeResult recreates this
                    // activity so the new theme applies.
                    if (responseIntent.getIntExtra("keySettingsResult", 0) == 2184) {
                        final Intent intent = new Intent(PasswordsActivity.this, SplashActivity.class);
                        // With NEW_TASK and CLEAR_TOP, SplashActivity starts with the activities
                        // above it cleared, and this one also finishes.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    } else if (responseIntent.hasExtra("keyRefreshThemeResult")) {
                        recreate();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Applies the current background colour onto ActionBar
     */
    private void updateAppBarColor() {
        AppBarLayout appBar = (AppBarLayout) findViewById(R.id.appbar_main);
        // The app bar gets the primary colour stored in the preferences. The settings receiver
        // calls this method again when the theme changes.
        appBar.setBackgroundColor(AppPrefs.getPrimaryColor(this));
    }

    /**
     * Prepare the loader with a new sort order
     *
     * @param selectedSortOrder SortOrder enum
     */
    private void setSortOrder(SortDialogFragment.SortOrder selectedSortOrder, boolean forceLoad) {
        // Each enum value maps to a column and a direction. ALPHA sorts on _title, DATE on
        // _last_edited and COLOR on _color.
        switch (selectedSortOrder) {
            case ALPHA_ASC:
                sortOrder = "_title ASC";
                break;
            case ALPHA_DSC:
                sortOrder = "_title DESC";
                break;
            case DATE_ASC:
                sortOrder = "_last_edited ASC";
                break;
            case DATE_DSC:
                sortOrder = "_last_edited DESC";
                break;
            case COLOR_ASC:
                sortOrder = "_color ASC";
                break;
            case COLOR_DSC:
                sortOrder = "_color DESC";
                break;
        }

        // The reload happens only when forced, a master password exists and the loader has been
        // created. Destroying and initialising it makes onCreateLoader read the new sortOrder.
        if (forceLoad &&
                AppSettings.getInstance().getMasterPassword() != null) {
            final Loader<String> loader = getLoaderManager()
                    .getLoader(PASSWORD_LOADER_ID);
            if (loader != null) {
                getLoaderManager().destroyLoader(PASSWORD_LOADER_ID);
                getLoaderManager().initLoader(PASSWORD_LOADER_ID, null, this);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The clipboard is cleared on destroy when the preference is set, as it is on logout.
        if (AppPrefs.isClearClipboard(this)) {
            AndroidUtils.clearClipboardHistory(this);
        }

        // Matches the registration made in onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(settingsReceiver);

        // Removing the pending reset keeps it from running after the activity is gone.
        if (handler != null)
            handler.removeCallbacks(resetBackPressRunnable);

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (passwordAdapter != null) {
            // When resuming in selection mode, the status bar turns black again to match
            // onCreateActionMode.
            if (passwordAdapter.getMode() == 2) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().setStatusBarColor(Color.BLACK);
                }
            }
        }

        // re-register the receiver for settings changes
        LocalBroadcastManager.getInstance(this).unregisterReceiver(settingsReceiver);

        // Unregistering first keeps the receiver registered only once, however many times the
        // activity resumes. Only local broadcasts with this action reach it.
        IntentFilter intentFilter = new IntentFilter("ACTION_SCREEN_ON");
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(settingsReceiver, intentFilter);

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification 12341 is cancelled on every resume, whatever the preferences.
        nm.cancel(12341);

        // Both auto logout and the notification preference must be on for the notification service
        // to be considered. Otherwise notification 12342 is cancelled.
        if (AppPrefs.isAutoLogoutEnabled(this) && AppPrefs.isShowNotification(this)) {
            boolean notificationFound = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // returns notifcations posted by this package only
                StatusBarNotification[] notifications = nm.getActiveNotifications();
                // Stops at the first active notification with id 12342.
                for (StatusBarNotification notification : notifications) {
                    if (notification.getId() == 12342) {
                        notificationFound = true;
                        break;
                    }
                }
            }
            // Below API 23 the search is skipped, so notificationFound stays false and the service
            // is started on every resume.
            if (!notificationFound) {
                // Started only when no notification with id 12342 is active. Logout cancels the
                // same id, and so does this method when auto logout or the notification is off.
                AutoLogoutIntentService.startNotificationService(getApplicationContext(), false);
            }
        } else {
            nm.cancel(12342);
        }
    }


    /**
     * Reacts to settings changes broadcast while this activity is resumed, using the
     * keySettingsResult code.
     */
    private BroadcastReceiver settingsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if (intent.hasExtra("keySettingsResult")) {
                    // The default 2182 matches no case, and hasExtra above already excludes a
                    // missing extra.
                    final int settingsResult = intent.getIntExtra("keySettingsResult", 2182);
                    switch (settingsResult) {
                        case 2183:// theme changed
                            if (toolbar != null) {
                                // The theme change recolours the toolbar and the app bar in place,
                                // without recreating the activity.
                                applyToolbarColor(toolbar);
                            }
                            updateAppBarColor();
                            break;
                        case 2185:// keep screen on changed
                            // Applies the keep-screen-on preference to this activity at once.
                            AndroidUtils.setKeepScreenOn(AppPrefs
                                            .isKeepScreenOn(PasswordsActivity.this),
                                    PasswordsActivity.this);
                            break;
                        case 2186:// block screenshots changed
                            // Applies the screenshot-blocking preference to this activity at once.
                            AndroidUtils.setSecureFlag(AppPrefs
                                            .isBlockScreenshots(PasswordsActivity.this),
                                    PasswordsActivity.this);
                            break;
                        case 2187:// rotation changed
                            // Locking forces portrait. Unlocking returns to sensor orientation
                            // only if portrait is the current request, and leaves any other
                            // requested orientation alone.
                            if (AppPrefs.isLockRotation(PasswordsActivity.this)) {
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            } else {
                                if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                            }
                            break;
                        case 2188:// purchase state changed
                            // Shows or hides the donate item to match the current purchase state.
                            // Nothing changes if the menu has not been created yet.
                            if (donateMenuItem != null) {
                                donateMenuItem.setVisible(!AppPrefs.isDonateHidden(PasswordsActivity.this));
                            }
                            break;
                    }
                }
            }
        }
    };

    @Override
    public void onSortOrderChanged(SortDialogFragment.SortOrder selectedSortOrder) {
        // A sort chosen in the dialog forces a reload, unlike the silent setup in onCreate.
        setSortOrder(selectedSortOrder, true);
    }

    @Override
    public void onDismissed(DialogInterface dialog) {
        // reload data with new updated encryption/decryption keys
        if (AppSettings.getInstance().getMasterPassword() != null) {
            // Loaders are started here because onCreate skips them while an upgrade is pending.
            // For a loader that already exists, initLoader reuses it and does not query again.
            getLoaderManager().initLoader(PASSWORD_LOADER_ID, null, this);
            getLoaderManager().initLoader(CATEGORY_LOADER_ID, null, this);
        }

        // The flag is cleared so that a later onCreate starts the loaders directly instead of
        // showing the upgrade dialog.
        AppSettings.getInstance().setUpgradePending(false);

        // Orientation goes back to sensor unless portrait is locked in AppPrefs.
        if (!AppPrefs.isLockRotation(this)) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        // The dialog is dismissed last, after the loaders and orientation have been set up.
        dialog.dismiss();
    }

    @Override
    public void onBackPressed() {
        // The second press within the window falls through to the default back handling.
        if (backPressedOnce)
            super.onBackPressed();
        else {
            backPressedOnce = true;
            Toast.makeText(this, getString(R.string.toast_message_double_tap_to_exit_passkeep),
                    Toast.LENGTH_SHORT).show();
            // After 2000 ms the posted runnable clears the flag. A press after that counts as a
            // new first press.
            handler.postDelayed(resetBackPressRunnable, 2000);
        }
    }
}
