/*
 * Shows, creates and edits one stored password entry, switching between a read-only view with an
 * expanded, colored toolbar and an edit mode with a collapsed toolbar. A stored entry is read
 * through PasswordContentProvider using the _id intent extra, then its custom fields, and bound to
 * the form. A new entry starts editable, and its custom fields are stored under password id -1
 * until the entry is inserted. Inserts, updates and deletes run through WeakQueryHandler
 * callbacks, while loaders supply every stored password for username and password suggestions (id
 * 9999) and the custom-field cursor for the list (id -1 or the entry's id). The entry field,
 * hasUnsavedChanges and entryColor are shared by these callbacks and the dialog listeners, which
 * decide whether leaving saves, discards or restores custom-field rows.
 */
package eu.selvoza.passkeep.activities;

import android.animation.Animator;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.jrummyapps.android.colorpicker.ColorPickerDialog;
import com.jrummyapps.android.colorpicker.ColorPickerDialogListener;

import eu.selvoza.passkeep.PasskeepApplication;
import eu.selvoza.passkeep.R;
import eu.selvoza.passkeep.adapters.CustomFieldAdapter;
import eu.selvoza.passkeep.db.DatabaseHelper;
import eu.selvoza.passkeep.db.PasswordContentProvider;
import eu.selvoza.passkeep.dialogs.AppSelectionDialog;
import eu.selvoza.passkeep.dialogs.ConfirmDialogFragment;
import eu.selvoza.passkeep.dialogs.CustomFieldDialog;
import eu.selvoza.passkeep.dialogs.EntryDialog;
import eu.selvoza.passkeep.helpers.AppPrefs;
import eu.selvoza.passkeep.helpers.AppSettings;
import eu.selvoza.passkeep.helpers.ViewHelper;
import eu.selvoza.passkeep.model.AppEntry;
import eu.selvoza.passkeep.model.CustomField;
import eu.selvoza.passkeep.model.Password;
import eu.selvoza.passkeep.services.AutofillService;
import eu.selvoza.passkeep.services.FloatingPasswordService;
import eu.selvoza.passkeep.utils.AndroidUtils;
import eu.selvoza.passkeep.utils.ColumnIndexCache;
import eu.selvoza.passkeep.utils.PasswordGenerator;
import eu.selvoza.passkeep.utils.WeakQueryHandler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The activity is its own listener for loaders, the color picker, the custom-field list and
 * dialog, the app picker, the category input dialog and the confirmation dialogs, so most state
 * changes arrive through the callback methods further down rather than through direct calls.
 */
public class PasswordEntryActivity extends BaseActivity implements LoaderManager.LoaderCallbacks, ColorPickerDialogListener,
        CustomFieldAdapter.CustomFieldListener, AppSelectionDialog.AppSelectedListener,
        CustomFieldDialog.CustomFieldListener, EntryDialog.Listener, ConfirmDialogFragment.OnConfirmListener{

    /**
     * Besides naming the class, TAG is the bundle key under which hasUnsavedChanges is saved and
     * restored.
     */
    public static final String TAG = PasswordEntryActivity.class.getSimpleName();

    private TextInputLayout titleLayout;
    private TextInputLayout usernameLayout;
    private TextInputLayout passwordLayout;
    private TextInputLayout siteLayout;
    private TextInputLayout notesLayout;


    private RelativeLayout titleContainer;
    private RelativeLayout usernameContainer;
    private RelativeLayout passwordContainer;
    private RelativeLayout appContainer;
    private RelativeLayout siteContainer;
    private RelativeLayout notesContainer;

    private View titleTextView;
    private TextView lastEditedView;
    private ImageView appIconView;
    private TextView appNameView;
    private TextView appPackageView;
    private ProgressBar strengthBar;
    private ImageButton generateButton;

    /**
     * These menu items are cached each time onPrepareOptionsMenu runs and stay null until then,
     * which is why setEditable and loadEntry check them for null before use.
     */
    private MenuItem saveItem;
    private MenuItem floatingWindowItem;
    private MenuItem pickColorItem;
    private MenuItem editItem;
    private MenuItem deleteItem;
    private MenuItem deleteNoOverflowItem;
    private MenuItem overflowItem;
    private MenuItem customFieldItem;

    private ImageButton copyPasswordButton;
    private ImageButton copyUsernameButton;
    private ImageButton openSiteButton;

    private Spinner categorySpinner;

    /**
     * Created in initViews with no cursor; it receives cursors from the custom-field loader, and
     * setEditable switches its editMode flag.
     */
    private CustomFieldAdapter customFieldsAdapter;

    /**
     * Set when a custom field is created, and cleared after a save or when a delete leaves no
     * fields. While it is true, finish deletes the rows returned by the dirty custom-fields URI.
     * It survives rotation through the TAG bundle key.
     */
    private boolean hasUnsavedChanges = false;

    /**
     * Null for a new entry until its first save, and for a stored entry until the query in
     * loadEntry returns; many branches use null to tell a new entry from a stored one. It is
     * replaced by the rebuilt form entry on update and by the inserted entry on first save.
     */
    private Password entry;
    private int categorySelectCount = 0; // used so that 'add category' is not shown onLoad

    /**
     * Only a starting value: onCreate overwrites it with the primary-color preference, and a
     * restored state, a loaded entry or the color picker may replace it later. The value is
     * written into saved entries and passed to the floating window.
     */
    private int entryColor = 0XFFF44336;

    @Override
    int getLayoutId() {
        return R.layout.activity_password_entry;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupToolbar(((Toolbar) findViewById(R.id.toolbar)), true);

        // Starts from the theme preference; the recolor test in loadEntry compares the loaded
        // entry's color against this value.
        entryColor = AppPrefs.getPrimaryColor(this);

        // initViews must run before restoreState, loadEntry and setEditable, which all use the
        // views it looks up.
        initViews();
        setupTitleSuggestions();

        ViewHelper.setPasswordMasked(passwordLayout, AppPrefs.isHidePasswords(this));

        // The -1 loader lists custom fields whose _password_id is -1, the id onCustomFieldCreated
        // uses while entry is null. For a stored entry, reloadLoaders later destroys it and starts
        // a loader keyed by the entry id.
        getLoaderManager().initLoader(-1, null, this);
        if (getIntent().getExtras() != null) {
            // The entry id comes from the "_id" long extra and is appended to the passwords item
            // URI; an intent without extras is treated as a new entry.
            final Uri uri = ContentUris.withAppendedId(PasswordContentProvider.PASSWORDS_ITEMS_URI, getIntent().getExtras().getLong("_id"));
            // expand the toolbar unless the restored state was in edit mode
            if ((savedInstanceState == null || !savedInstanceState.containsKey("keyEditable"))
                    || !savedInstanceState.getBoolean("keyEditable")) {
                // Sets the expanded state without animation: three action-bar heights, with the
                // title shifted and scaled by the same amounts expandToolbar animates to in
                // portrait.
                findViewById(R.id.toolbar).getLayoutParams().height = getActionBarHeight() * 3;
                titleTextView.setTranslationX(-10.0f);
                titleTextView.setTranslationY(50.0f);
                titleTextView.setScaleX(1.5f);
                titleTextView.setScaleY(1.5f);
            }
            // The form is filled from the bundle first; loadEntry then sees a non-null bundle and
            // neither rebinds nor recolors, so the restored values stay.
            if(savedInstanceState != null){
                restoreState(savedInstanceState);
                loadEntry(uri, savedInstanceState);
            }else{
                loadEntry(uri, savedInstanceState);
            }
        }else{
            if(savedInstanceState != null){
                restoreState(savedInstanceState);
            }else{
                setEditable(true);
            }
            // A new entry has no edit time to show.
            lastEditedView.setVisibility(View.GONE);
        }

    }

    /**
     * Fills the form from a bundle written by onSaveInstanceState, then recolors, reloads
     * categories at the saved spinner position and restores edit mode. The keyApp value is the
     * package view's text, so the placeholder subtitle is skipped and only a real package is
     * looked up. An uninstalled package leaves the not-installed text that queryApplicationInfo
     * sets.
     */
    private void restoreState(final Bundle savedState) {
        titleLayout.getEditText().setText(savedState.getString("keyTitle"));
        usernameLayout.getEditText().setText(savedState.getString("keyUsername"));
        passwordLayout.getEditText().setText(savedState.getString("keyPassword"));
        notesLayout.getEditText().setText(savedState.getString("keyNotes"));
        siteLayout.getEditText().setText(savedState.getString("keySite"));
        String appName = savedState.getString("keyApp");
        if(appName != null && !TextUtils.isEmpty(appName) && !appName.equals(getString(R.string.sub_title_app_default))){
            AppEntry appInfo = getAppInfo(appName);
            if(appInfo != null){
                appIconView.setImageDrawable(appInfo.getIcon());
                appNameView.setText(appInfo.getName());
                appPackageView.setText(appInfo.getPackageName());
            }
        }
        // Falls back to the current color when the key is absent.
        entryColor = savedState.getInt("keyColor", entryColor);
        applyColor(entryColor);

        // The saved value is a spinner index, and the list is rebuilt from the database, so it
        // selects whatever item now sits at that index.
        loadCategories(null, savedState.getInt("keyCategory"));

        setEditable(savedState.getBoolean("keyEditable"));

        if (notesLayout != null) {
            // Deferred to the view's queue. The toolbar title is set only if the asynchronous
            // entry load has already assigned entry by the time this runs, and only for a
            // non-empty saved title.
            notesLayout.post(new Runnable() {
                @Override
                public void run() {
                    if(entry != null && !TextUtils.isEmpty(savedState.getString("keyTitle"))){
                        setTitle(savedState.getString("keyTitle"));
                    }
                }
            });
        }
    }

    /**
     * Reads the entry row at uri. When there is no saved state, a second query then fetches its
     * custom fields by _password_id. Both finish in callbacks before reloadLoaders moves the list
     * to the entry's own loader. With a saved state, the custom fields come from the "keyList"
     * parcelable list instead of the database. An empty cursor leaves entry null and the form as
     * it was.
     */
    private void loadEntry(Uri uri, final Bundle savedState){
        new WeakQueryHandler(getContentResolver(), new WeakQueryHandler.QueryListener(){
            @Override
            public void onQueryComplete(int token, Object cookie, Cursor cursor) {
                if(cursor != null){
                    if(cursor.moveToFirst()){
                        // The index cache is filled while the row is read and cleared right after.
                        final ColumnIndexCache columnIndexCache = new ColumnIndexCache();
                        entry = new Password(columnIndexCache, cursor);
                        columnIndexCache.clear();
                        // Recolors when the stored color differs from the current one or from the
                        // preference default, unless a restored state brought its own color.
                        if(savedState == null && (entryColor != entry.getColor() || entry.getColor() != AppPrefs.getPrimaryColor(PasswordEntryActivity.this))){
                            // Example: with preference color P and stored color S, entryColor
                            // normally still equals P here. S ≠ P makes the second test true, so S
                            // is applied; S = P fails both tests and nothing changes.
                            entryColor = entry.getColor();
                            applyColor(entryColor);
                        }
                        if(savedState != null){
                            if(savedState.containsKey("keyList")){
                                final ArrayList<CustomField> fields = savedState.getParcelableArrayList("keyList");
                                entry.setCustomFields(fields);
                            }
                            // The restored form is kept as it is; only the loaders are switched to
                            // the entry's id.
                            reloadLoaders(savedState);
                        }else {
                            new WeakQueryHandler(getContentResolver(), new WeakQueryHandler.QueryListener() {
                                @Override
                                public void onQueryComplete(int token, Object cookie, Cursor cursor) {
                                    // Every row in the cursor becomes a CustomField, and a null
                                    // cursor yields an empty list, so setCustomFields always
                                    // receives a list.
                                    ArrayList<CustomField> fields = new ArrayList<>();
                                    if (cursor != null) {
                                        ColumnIndexCache columnIndexCache = new ColumnIndexCache();
                                        while (cursor.moveToNext()) {
                                            CustomField currentField = new CustomField(columnIndexCache, cursor);
                                            fields.add(currentField);
                                        }
                                        columnIndexCache.clear();
                                        cursor.close();
                                    }

                                    // entry was assigned before this nested query started, so the
                                    // fields attach to the loaded entry.
                                    entry.setCustomFields(fields);
                                    reloadLoaders(null);

                                }
                            })
                                    .startQuery(999, null, PasswordContentProvider.CUSTOM_FIELDS_URI,
                                            null, "_password_id = ?", new String[]{String.valueOf(entry.getId())}, null);
                        }
                        // Delete is offered once a stored entry has been read; if the menu is not
                        // prepared yet, the item keeps the visibility set in the menu resource.
                        if(deleteItem != null){
                            deleteItem.setVisible(true);
                        }
                    }
                   cursor.close();
                }
            }
        })
                .startQuery(1, null, uri, null,
                        null, null, null);
    }

    /**
     * With no saved state, binds entry to the form and switches to read-only. It then replaces the
     * -1 loader with one whose id is the entry id cast to int, restarting it if it already exists
     * so its cursor is read again. For entry id 42, the loader queries custom fields with
     * _password_id = "42".
     */
    private void reloadLoaders(Bundle savedState){
        if(savedState == null){
            bindEntry(entry);
            setEditable(false);
        }

        if(getLoaderManager().getLoader(-1) != null){
            getLoaderManager().destroyLoader(-1);
        }
        if(getLoaderManager().getLoader((int) entry.getId()) == null){
            getLoaderManager().initLoader((int) entry.getId(), null, this);
        }else{
            getLoaderManager().restartLoader((int) entry.getId(), null, this);
        }
    }



    /**
     * Colors the action bar and, from Lollipop on, the status bar with a darker shade. For colors
     * that AndroidUtils.isBlueColor accepts, the edit button's tint becomes a lightened accent.
     * Nothing changes when there is no support action bar. The color is not stored here; callers
     * set entryColor themselves.
     */
    public void applyColor(int color) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(color));
            if(AndroidUtils.isBlueColor(color)){
                ((FloatingActionButton) findViewById(R.id.fab_edit)).setBackgroundTintList(ColorStateList.valueOf
                        (AndroidUtils.lightenColor(ContextCompat.getColor(this, R.color.colorAccent), 0.54f)));
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(AndroidUtils.darkenColor(color));
            }
        }
    }


    @Override
    public boolean onPrepareOptionsMenu(final Menu menu){
        // These lookups run every time the menu is prepared, so the fields always point at the
        // current menu's items.
        customFieldItem = menu.findItem(R.id.action_custom_field);
        floatingWindowItem = menu.findItem(R.id.action_floating_window);
        pickColorItem = menu.findItem(R.id.action_pick_color);
        saveItem = menu.findItem(R.id.action_save);
        editItem = menu.findItem(R.id.action_edit);
        deleteItem = menu.findItem(R.id.action_delete);
        deleteNoOverflowItem = menu.findItem(R.id.action_delete_no_overflow);
        overflowItem = menu.findItem(R.id.entries_menu_overflow);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_entries, menu);

        // Only delete, save and pick-color receive the icon tint.
        applyIconTint(menu.findItem(R.id.action_delete));
        applyIconTint(menu.findItem(R.id.action_save));
        applyIconTint(menu.findItem(R.id.action_pick_color));

        return true;
    }


    @Override
    public void onBackPressed(){
        // Only a stored entry is compared with the form, so Back on a new entry leaves without
        // asking, unlike the Home button below.
        if(entry != null && !entry.equals(buildEntryFromForm())){
            ConfirmDialogFragment.newInstance(getString(R.string.alert_title_unsaved_changes),
                    ConfirmDialogFragment.DISCARD_CHANGES_DIALOG, false)
                    .show(getFragmentManager(), "saveChangesDialog");
        }else{
            finish();
        }
    }


    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home asks to save when a custom field was added or the form differs from the
                // stored entry. For a new entry with a title, it offers to discard it. Otherwise
                // it simply finishes.
                if(hasUnsavedChanges || (entry != null && !entry.equals(buildEntryFromForm()))){
                    ConfirmDialogFragment.newInstance(getString(R.string.alert_title_unsaved_changes),
                            ConfirmDialogFragment.DISCARD_CHANGES_DIALOG, false)
                            .show(getFragmentManager(), "saveConfirmDialog");
                }else if(!hasUnsavedChanges && entry == null && !TextUtils.isEmpty(titleLayout.getEditText().getText())){
                    ConfirmDialogFragment.newInstance(null, ConfirmDialogFragment.DISCARD_ENTRY_DIALOG, false)
                            .show(getFragmentManager(), "discardDialog");
                }  else{
                    finish();
                }
                break;
            case R.id.action_edit:
                // Both calls read the same enabled state, because setEditMode only animates the
                // toolbar and setEditable is what changes enablement; a disabled title therefore
                // sends both into edit mode.
                setEditMode(!titleLayout.getEditText().isEnabled());
                setEditable(!titleLayout.getEditText().isEnabled());
                break;
            case R.id.action_floating_window:
                startFloatingWindow();
                break;
            case R.id.action_delete_no_overflow:
            case R.id.action_delete:
                // A new entry has nothing to delete, so the item is reported as unhandled.
                if(entry != null){
                    ConfirmDialogFragment.newInstance(entry.getTitle(),
                            ConfirmDialogFragment.PASSWORD_DELETE_DIALOG, false).show(getFragmentManager(), "deleteDialog");
                    break;
                }
                return false;
            case R.id.action_custom_field:
                // Opens the custom-field dialog with no field, for creating a new one.
                CustomFieldDialog.newInstance(null).show(getFragmentManager(), "customFieldsDialog");
                break;
            case R.id.action_pick_color:
                // Keeps the soft keyboard hidden while the picker is open. The picker starts from
                // the stored entry's color, or a fixed color for a new entry, and reports back
                // through onColorSelected with dialog id 1.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                ColorPickerDialog.newBuilder().setDialogType(ColorPickerDialog.TYPE_PRESETS).setDialogId(1)
                        .setColor(entry != null ? entry.getColor() : 0XFF3F51B5)
                        .setAllowCustom(true)
                        .show(this);
                break;
            case R.id.action_save:
                // Saving from the menu keeps the activity open.
                saveEntry(false);
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * A blank title blocks saving and shows an error on the title field. A new entry is inserted,
     * then given its row id and the adapter's custom fields. A stored entry is rebuilt from the
     * form and handed to updateEntry. finishAfter asks for the activity to close once the write
     * callbacks run.
     */
    private void saveEntry(final boolean finishAfter){
        if(TextUtils.isEmpty(titleLayout.getEditText().getText())){
            titleLayout.setErrorEnabled(true);
            titleLayout.setError(getString(R.string.error_blank_pass_title));
        }else if(entry == null){
            final Password newEntry = buildEntryFromForm();
            AppSettings.getInstance().setAutoSave(true);
            new WeakQueryHandler(getContentResolver(), new WeakQueryHandler.InsertListener() {
                @Override
                public void onInsertComplete(int token, Object cookie, Uri uri) {
                    hasUnsavedChanges = false;
                    // The new id is found by querying _id from the passkeep_main table through
                    // DatabaseHelper's database and taking the value in the last row returned; a
                    // null cursor leaves newEntry's id at -1, the value buildEntryFromForm gave
                    // it.
                    SQLiteDatabase database = DatabaseHelper.getInstance(getApplicationContext()).getDatabase(getApplicationContext());
                    Cursor cursor = database.query("passkeep_main", new
                            String[]{"_id"}, null, null, null, null, null);
                    if(cursor != null) {
                        cursor.moveToLast();
                        long last_id = cursor.getLong(cursor.getColumnIndex("_id"));
                        newEntry.setId(last_id);
                        cursor.close();
                    }
                    entry = newEntry;

                    // The new entry takes its custom fields from the adapter, which at this point
                    // holds the rows stored under password id -1.
                    entry.setCustomFields(PasswordEntryActivity.this.customFieldsAdapter.getAllFields());

                    // Autofill reloads only when its preference is on and the service instance
                    // exists.
                    if(AppPrefs.isAutoFillEnabled(PasswordEntryActivity.this) && AutofillService.getInstance() != null){
                        AutofillService.getInstance().reloadEntries();
                    }

                    // With custom fields present, finishing and the switch to a loader keyed by the
                    // new id are left to saveCustomFields' update callback. Otherwise both happen here.
                    if(!entry.getCustomFields().isEmpty()){
                        saveCustomFields(finishAfter);
                    }else if(finishAfter) {
                        finish();
                    }else{
                        getLoaderManager().destroyLoader(-1);
                        getLoaderManager().initLoader((int) entry.getId(), null, PasswordEntryActivity.this);
                    }

                }
            }).startInsert(7, null, PasswordContentProvider.PASSWORDS_URI, newEntry
                    .toContentValues());
        }else{
            updateEntry(buildEntryFromForm(), finishAfter);
        }
    }

    /**
     * Writes each dirty custom field, with the entry's id as its password id, clearing its dirty
     * mark first; clean fields are not written. The switch of the list loader from -1 to the entry
     * id and the optional finish both run inside each update's callback. hasUnsavedChanges is
     * cleared before any write is started.
     */
    private void saveCustomFields(final boolean finishAfter){
        hasUnsavedChanges = false;
        for(CustomField field : entry.getCustomFields()){
            if(field.isDirty()) {
                field.setDirty(false);
                field.setPasswordId(entry.getId());
                new WeakQueryHandler(getContentResolver(), new WeakQueryHandler.UpdateListener() {
                    @Override
                    public void onUpdateComplete(int token, Object cookie, int result) {
                        // The null check stops the loader from being recreated once it exists, so
                        // only the first completed update switches it.
                        if (getLoaderManager().getLoader((int) entry.getId()) == null) {
                            getLoaderManager().destroyLoader(-1);
                            getLoaderManager().initLoader((int) entry.getId(), null, PasswordEntryActivity.this);
                        }
                        if (finishAfter) {
                            finish();
                        }
                    }
                })
                        .startUpdate(8, null, PasswordContentProvider.CUSTOM_FIELDS_URI,
                                field.toContentValues(), "_id = ?",
                                new String[]{String.valueOf(field.getId())});
            }
        }
    }

    /**
     * Writes the form entry over the stored one only when the two differ. The id and last-edited
     * value are copied from the stored entry first, so they match in the comparison and the update
     * targets the same row. When nothing differs, no write is issued and finishAfter has no effect
     * here. Custom fields are saved without finishing, and the main row's update callback
     * refreshes autofill and finishes.
     */
    private void updateEntry(final Password newEntry, final boolean finishAfter) {
        if(entry != null && newEntry != null) {
            newEntry.setId(entry.getId());
            newEntry.setLastEdited(entry.getLastEdited());
            if (!entry.equals(newEntry)) {
                entry = newEntry;
                if (entry.getCustomFields() != null && !entry.getCustomFields().isEmpty()) {
                    saveCustomFields(false);
                }
                new WeakQueryHandler(getContentResolver(), new WeakQueryHandler.UpdateListener() {
                    @Override
                    public void onUpdateComplete(int token, Object cookie, int result) {
                        if(AppPrefs.isAutoFillEnabled(PasswordEntryActivity.this) && AutofillService.getInstance() != null){
                            AutofillService.getInstance().reloadEntries();
                        }
                        if (finishAfter) {
                            finish();
                        }
                    }
                }).startUpdate(5, null, PasswordContentProvider.PASSWORDS_URI, newEntry
                        .toContentValues(), "_id = ?", new String[]{String.valueOf(entry.getId())});
            }
        }
    }

    /**
     * Builds an unsaved Password from the current form, with id -1 and no last-edited value. The
     * category is empty when nothing is selected or when position 0, the "none" item, is selected;
     * otherwise it is the item's text. The package is empty while the package view still shows the
     * placeholder subtitle. Custom fields are attached only when the adapter has a cursor.
     */
    private Password buildEntryFromForm() {
        Password builtEntry = new Password(-1, titleLayout.getEditText().getText().toString(), passwordLayout.getEditText().getText()
                .toString(), usernameLayout.getEditText().getText().toString(), categorySpinner.getSelectedItem() != null ? categorySpinner.getSelectedItemPosition()
                == 0 ? "" : categorySpinner.getSelectedItem().toString() : "", siteLayout.getEditText().getText().toString(), appPackageView.getText().toString().equals(getString(R.string
                .sub_title_app_default)) ? "" : appPackageView.getText()
                .toString(), notesLayout.getEditText().getText().toString(), null, entryColor, null);
        if (customFieldsAdapter != null && customFieldsAdapter.getCursor() != null) {
            builtEntry.setCustomFields(customFieldsAdapter.getAllFields());
        }
        return builtEntry;
    }

    /**
     * Queries the package manager for an an applications info from a given packagename
     *
     * @param packageName the package to search for and get info on
     *
     * @return the {@link ApplicationInfo} info or null if no apps found
     */
    private ApplicationInfo queryApplicationInfo(String packageName, final PackageManager packageManager) {
        ApplicationInfo appInfo = null;
        try {
            appInfo = packageManager.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package is shown as not installed, with its name kept in the package view
            // so saving and restoring still carry it; the method then returns null.
            appNameView.setText(R.string.error_app_not_installed);
            appPackageView.setText(packageName);
        }
        return appInfo;
    }

    /**
     * Queries the package manager for an an installed app
     *
     * @return the created {@link AppEntry}
     */
    private AppEntry getAppInfo(String packageName) {
        final PackageManager packageManager = getPackageManager();
        ApplicationInfo appInfo = queryApplicationInfo(packageName, packageManager);
        // Stays null when the package is not installed; in that case queryApplicationInfo has
        // already updated the app views.
        AppEntry appEntry = null;
        if (appInfo != null) {
            String appName = appInfo.loadLabel(packageManager).toString();
            packageName = appInfo.packageName;
            Drawable appIcon = appInfo.loadIcon(packageManager);
            appEntry = new AppEntry(appName, packageName, appIcon);
        }
        return appEntry;
    }


    /**
     * Looks up the form views and wires their listeners, sets up the custom-field list and
     * category spinner, and starts the loader that collects suggestions. It runs once from
     * onCreate, before any state is restored or loaded.
     */
    private void initViews() {
        // When the toolbar has no TextView child, this is a detached View, so the title animations
        // always have a target.
        titleTextView = findToolbarTitleView();
        FloatingActionButton editFab = ((FloatingActionButton) findViewById(R.id.fab_edit));
        editFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The title field's enabled state serves as the mode flag: disabled means
                // read-only, so a tap switches to the opposite mode.
                boolean editable = !titleLayout.getEditText().isEnabled();
                setEditMode(editable);
                setEditable(editable);
            }
        });
        titleContainer = (RelativeLayout) findViewById(R.id.rl_title_layout);
        usernameContainer = (RelativeLayout) findViewById(R.id.rl_username_layout);
        passwordContainer = (RelativeLayout) findViewById(R.id.rl_password_layout);
        appContainer = (RelativeLayout) findViewById(R.id.rl_app_layout);
        siteContainer = (RelativeLayout) findViewById(R.id.rl_site_layout);
        notesContainer = (RelativeLayout) findViewById(R.id.rl_notes_layout);

        titleLayout = ((TextInputLayout) findViewById(R.id.til_password_title));
        titleLayout.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // For a stored entry, the toolbar title follows the title field and falls back to
                // the activity name when the field is cleared. For a new entry, the field only
                // decides whether Save is shown, so an empty title cannot be saved from the menu.
                if(entry != null){
                    if(TextUtils.isEmpty(s.toString())){
                        setTitle(getString(R.string.activity_title_password_entry));
                    }else{
                        setTitle(s.toString());
                    }
                }else{
                    if(saveItem != null){
                        if(TextUtils.isEmpty(s.toString())){
                            saveItem.setVisible(false);
                        }else{
                            saveItem.setVisible(true);
                        }
                    }
                }
            }
        });
        usernameLayout = ((TextInputLayout) findViewById(R.id.til_password_username));
        passwordLayout = ((TextInputLayout) findViewById(R.id.til_password_password));
        strengthBar = (ProgressBar) findViewById(R.id.pb_password_strength);
        siteLayout = ((TextInputLayout) findViewById(R.id.til_password_site));
        notesLayout = (TextInputLayout) findViewById(R.id.til_password_notes);

        lastEditedView = (TextView) findViewById(R.id.tv_entry_last_edited);

        appNameView = (TextView) findViewById(R.id.tv_app_name);
        appPackageView = (TextView) findViewById(R.id.tv_app_package);

        categorySpinner = (Spinner) findViewById(R.id.spinner_password_category);

        appIconView = (ImageView) findViewById(R.id.iv_app_icon);
        final RelativeLayout appInfoLayout = (RelativeLayout) findViewById(R.id.rl_app_package);

        // Starts with no cursor; the -1 loader or the entry's loader supplies one through
        // handleLoadResult.
        customFieldsAdapter = new CustomFieldAdapter(null, this);
        RecyclerView customFieldsView = (RecyclerView) findViewById(R.id.rv_custom_fields);
        customFieldsView.setAdapter(customFieldsAdapter);
        customFieldsView.setNestedScrollingEnabled(false);

        // This first load selects nothing explicitly; categorySelectCount keeps the first
        // selection event from opening the new-category dialog.
        loadCategories(null, -1);

        generateButton = (ImageButton) findViewById(R.id.ib_generate_password);
        generateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animateGeneratePassword();
            }
        });

        copyPasswordButton = (ImageButton) findViewById(R.id.ib_copy_password);
        copyUsernameButton = (ImageButton) findViewById(R.id.ib_copy_username);

        // With the hide-copy preference, the copy buttons stay gone, and setEditable leaves their
        // visibility alone.
        if(AppPrefs.isHideCopyButton(this)){
            copyPasswordButton.setVisibility(View.GONE);
            copyUsernameButton.setVisibility(View.GONE);
        }

        copyPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AndroidUtils.copyToClipboard(passwordLayout.getEditText().getText().toString(), true, PasswordEntryActivity.this);
            }
        });
        copyUsernameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AndroidUtils.copyToClipboard(usernameLayout.getEditText().getText().toString(), true, PasswordEntryActivity.this);
            }
        });
        openSiteButton = (ImageButton) findViewById(R.id.ib_open_site_browser);
        openSiteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((PasskeepApplication) getApplicationContext()).setSuppressLogout(true);
                // The suppress-logout flag is set just before leaving for the browser; onResume
                // clears it when the activity returns.
                AndroidUtils.openUrl(siteLayout.getEditText().getText().toString(), PasswordEntryActivity.this);
            }
        });
        appInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In edit mode the row opens the app picker. In read mode it launches the stored
                // package; if that fails, it opens the market URI, and falls back to the web link
                // when no activity handles the market URI.
                if (titleLayout.isEnabled()) {
                    AppSelectionDialog.newInstance().show(getFragmentManager(), "appDialog");
                } else {
                    ((PasskeepApplication) getApplicationContext()).setSuppressLogout(true);
                    String packageName = appPackageView.getText().toString();
                    if (!AndroidUtils.launchAppByPackage(PasswordEntryActivity.this, packageName)) {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.market_uri, packageName))));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.playstore_url_link, packageName))));
                        }
                    }
                }
            }
        });
        passwordLayout.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The strength bar is recomputed on every change, including programmatic ones from
                // bindEntry, restoreState and the generator.
                ViewHelper.applyStrengthToBar(editable.toString(), strengthBar, PasswordEntryActivity.this);
            }
        });

        // get all previously saved usernames and passwords from password db
        getLoaderManager().initLoader(9999, null, this);
    }

    /**
     * Clears the suppress-logout flag that is set before opening the browser, another app or the
     * overlay settings.
     */
    @Override
    protected void onResume() {
        ((PasskeepApplication) getApplicationContext()).setSuppressLogout(false);
        super.onResume();
    }

    /**
     * Sets the username autocomplete textview
     *
     * @param usernames a list of previously entered usernames based on existing passwords
     *                  in the database
     */
    private void setUsernameSuggestions(List<String> usernames) {
        // The usernames arrive from handleLoadResult as a de-duplicated list; the cast requires
        // the field's edit text to be an AutoCompleteTextView.
        ArrayAdapter<String> usernameSuggestionsAdapter = new ArrayAdapter<>(PasswordEntryActivity.this, android.R.layout.simple_dropdown_item_1line,
                usernames);
        ((AutoCompleteTextView) usernameLayout.getEditText()).setAdapter(usernameSuggestionsAdapter);
    }

    private void setupTitleSuggestions() {
        // Title suggestions are the keys of AndroidUtils.getLogoMap, read once when the activity
        // starts.
        ArrayAdapter<String> titleSuggestionsAdapter = new ArrayAdapter<>(PasswordEntryActivity.this,
                android.R.layout.simple_dropdown_item_1line, new ArrayList<>(AndroidUtils.getLogoMap().keySet()));
        ((AutoCompleteTextView) titleLayout.getEditText()).setAdapter(titleSuggestionsAdapter);
    }

    private void setPasswordSuggestions(List<String> passwords) {
        ArrayAdapter<String> passwordSuggestionsAdapter = new ArrayAdapter<>(PasswordEntryActivity.this,
                android.R.layout.simple_dropdown_item_1line, passwords);
        ((AutoCompleteTextView) passwordLayout.getEditText()).setAdapter(passwordSuggestionsAdapter);
    }

    /**
     * Binds an entry to the specified TextInputLayouts
     *
     * @param passwordEntry the {@link Password} object to bind
     */
    private void bindEntry(Password passwordEntry) {
        // Each optional field with an empty value has its whole container hidden, while non-empty
        // values are written into the fields. setEditable later shows the containers again in edit
        // mode.
        titleLayout.getEditText().setText(passwordEntry.getTitle());
        // Selects the category only if it already exists in the spinner adapter.
        selectCategory(passwordEntry.getCategory());
        if (!TextUtils.isEmpty(passwordEntry.getUserName())) {
            usernameLayout.getEditText().setText(passwordEntry.getUserName());
        } else {
            usernameContainer.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(passwordEntry.getPassword())) {
            passwordLayout.getEditText().setText(passwordEntry.getPassword());
            ViewHelper.applyStrengthToBar(passwordEntry.getPassword(), strengthBar, PasswordEntryActivity.this);
        } else {
            passwordContainer.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(passwordEntry.getSite())) {
            siteLayout.getEditText().setText(passwordEntry.getSite());
        } else {
            siteContainer.setVisibility(View.GONE);
        }
        if(!TextUtils.isEmpty(passwordEntry.getNotes())){
            notesLayout.getEditText().setText(passwordEntry.getNotes());
        }else{
            notesContainer.setVisibility(View.GONE);
        }
        // Package name and last-edited time are read from the entry field rather than the
        // parameter; reloadLoaders passes entry, so both refer to the same object.
        if(!TextUtils.isEmpty(entry.getPackageName())){
            AppEntry appEntry = getAppInfo(entry.getPackageName());
            if(appEntry != null) {
                appIconView.setImageDrawable(appEntry.getIcon());
                appNameView.setText(appEntry.getName());
                appPackageView.setText(appEntry.getPackageName());
            }
        }else{
            appContainer.setVisibility(View.GONE);
        }
        if(!TextUtils.isEmpty(entry.getLastEdited())){
            lastEditedView.setVisibility(View.VISIBLE);
            // The last-edited value goes into the placeholder string exactly as stored.
            lastEditedView.setText(getString(R.string.last_edited_placeholder, entry.getLastEdited()));
        }
    }

    /**
     * getPosition returns -1 for a name that is not in the adapter, and the current selection is
     * then kept; an empty category, which loadCategories never adds, leaves the spinner where it
     * is.
     */
    private void selectCategory(String selectCategory) {
        int index = ((ArrayAdapter<String>) categorySpinner.getAdapter()).getPosition(selectCategory);
        if(index != -1){
            categorySpinner.setSelection(index);
        }
    }


    /**
     * Rebuilds the spinner in the query callback, with "none" first and "add new category" always
     * last, so position 0 and the last position carry special meaning for buildEntryFromForm and
     * the listener. Example: stored categories Work and Home with newCategoryName Bank give none,
     * Work, Home, Bank, add new, with Bank selected. A position other than -1 is applied after
     * that and overrides it.
     */
    private void loadCategories(final String newCategoryName,  final int position){
        new WeakQueryHandler(getContentResolver(), new WeakQueryHandler.QueryListener() {
            @Override
            public void onQueryComplete(int token, Object cookie, Cursor cursor) {
                ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(PasswordEntryActivity.this, R.layout
                        .spinner_item, android.R.id.text1);
                spinnerAdapter.add(getString(R.string.title_category_none));
                if(cursor != null){
                    ColumnIndexCache columnIndexCache = new ColumnIndexCache();
                    while (cursor.moveToNext()) {
                        String category = cursor.getString(columnIndexCache.getColumnIndex(cursor,
                                "_category"));
                        // Empty or null category values from the query are skipped, so no blank
                        // item appears.
                        if(!TextUtils.isEmpty(category)){
                            spinnerAdapter.add(category);
                        }
                    }
                    columnIndexCache.clear();
                    cursor.close();
                }
                if(newCategoryName != null){
                    spinnerAdapter.add(newCategoryName);
                }
                spinnerAdapter.add(getString(R.string.title_add_new_category));
                // Specify the layout to use when the list of choices appears
                spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                categorySpinner.setAdapter(spinnerAdapter);
                if(newCategoryName != null){
                    selectCategory(newCategoryName);
                }
                if(position != -1){
                    categorySpinner.setSelection(position);
                }

            }
        }).startQuery(8, null, PasswordContentProvider.FILTER_CATEGORIES_URI, null,
                null, null, null);

        // The listener is installed at once, before the query returns, and each call replaces the
        // previous one. categorySelectCount is never reset, so only the first selection event in
        // the activity's life is ignored.
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (++categorySelectCount > 1) {
                    String selected = categorySpinner.getSelectedItem().toString();
                    // Choosing the last item, the add-new entry, opens a text dialog of type 1;
                    // onInputEntered handles that type by reloading with the typed name.
                    if (categorySpinner.getAdapter().getCount() - 1 == position) {
                        EntryDialog.newInstance(null, 1).show(getFragmentManager(), "newCategoryDialog");
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Updates the app bar with a color and starts the appropriate animation
     *
     * @param editMode true if changing to edit mode
     */
    public void setEditMode(final boolean editMode) {
        // The toolbar takes the entry color before resizing. Leaving edit mode expands it over 500
        // ms, and entering edit mode collapses it over 300 ms.
        final Toolbar toolbar = ((Toolbar) findViewById(R.id.toolbar));
        toolbar.setBackground(new ColorDrawable(entryColor));
        if (!editMode){
            expandToolbar(toolbar, 500);
        }else{
            collapseToolbar(toolbar, 300);
        }
    }



    /**
     * attempts to get the toolbar title view by traversing toolbar views
     *
     * @return return the view if found or an empty view
     */
    private View findToolbarTitleView() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        final int childCount = toolbar.getChildCount();
        // The first TextView child found is used as the title view.
        for (int i = 0; i < childCount; i++) {
            final View childAt = toolbar.getChildAt(i);
            if (childAt instanceof TextView) {
                return childAt;
            }
        }
        return new View(this);
    }

    /**
     * Expands the toolbar and animates it to three times the action bar height
     *
     * @param toolbar the toolbar to expand
     */
    public void expandToolbar(final Toolbar toolbar, int duration) {
        configureLayoutTransition();

        // The title returns to the offset set in onCreate and is scaled more in landscape (2x)
        // than in portrait (1.5x).
        titleTextView.animate().translationX(-10.0f).start();
        titleTextView.animate().translationY(50.0f).start();

        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            titleTextView.animate().scaleX(2).start();
            titleTextView.animate().scaleY(2).start();
        }else{
            titleTextView.animate().scaleX(1.5f).start();
            titleTextView.animate().scaleY(1.5f).start();
        }
        // Height runs from one to three action-bar heights and is laid out again on every frame.
        // With a 56 dp bar at density 3 (168 px), the toolbar grows from 168 to 504 px.
        ValueAnimator va = ValueAnimator.ofInt(getActionBarHeight(), getActionBarHeight() * 3);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                toolbar.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                toolbar.requestLayout();
            }
        });
        va.setInterpolator(new DecelerateInterpolator());
        va.setDuration(duration);
        va.start();
        // The edit button scales up as the toolbar expands, and scales down in collapseToolbar.
        findViewById(R.id.fab_edit).startAnimation(AnimationUtils.loadAnimation(this, R.anim.scale_up));
    }

    /**
     * Collapses the toolbar and animates to the standard size
     *
     * @param toolbar the toolbar to collapse
     */
    public void collapseToolbar(final Toolbar toolbar, int duration) {
        configureLayoutTransition();

        // Scale always returns to 1, and translations are animated back only when they are not
        // already zero.
        titleTextView.animate().scaleX(1.0f).start();
        titleTextView.animate().scaleY(1.0f).start();
        if (titleTextView.getTranslationX() != 0.0f) {
            titleTextView.animate().translationX(0.0f).start();
        }
        if (titleTextView.getTranslationY() != 0.0f) {
            titleTextView.animate().translationY(0.0f).start();
        }
        // The reverse range, three heights down to one, with a linear interpolator in place of the
        // decelerating one.
        ValueAnimator va = ValueAnimator.ofInt(getActionBarHeight() * 3, getActionBarHeight());
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                toolbar.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                toolbar.requestLayout();
            }
        });
        va.setInterpolator(new LinearInterpolator());
        va.setDuration(duration);
        va.start();
        findViewById(R.id.fab_edit).startAnimation(AnimationUtils.loadAnimation(this, R.anim.scale_down));
    }

    /**
     * Expects rl_entry_holder to have a LayoutTransition. CHANGING transitions are enabled with a
     * 200 ms delay so the views below the toolbar animate as its height changes.
     */
    private void configureLayoutTransition() {
        ViewGroup rootView = (ViewGroup) findViewById(R.id.rl_entry_holder);
        LayoutTransition transition = rootView.getLayoutTransition();
        transition.setStartDelay(LayoutTransition.CHANGING, 200L);
        transition.enableTransitionType(LayoutTransition.CHANGING);
    }

    /**
     * Resolves the framework actionBarSize attribute, then the app's own attribute of the same
     * name, and converts the dimension to pixels. If neither resolves, it returns 0, and the
     * toolbar animations then run from 0 to 0.
     */
    private int getActionBarHeight() {
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        } else if (getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        return actionBarHeight;
    }

    /**
     * Sets the password views as enabled / disabled
     *
     * @param editable true if enabled
     */
    private void setEditable(final boolean editable) {
        // In read mode, focus is switched off for the username and password edit texts, in
        // addition to the enable changes below.
        usernameLayout.getEditText().setFocusable(editable);
        usernameLayout.getEditText().setFocusableInTouchMode(editable);
        passwordLayout.getEditText().setFocusable(editable);
        passwordLayout.getEditText().setFocusableInTouchMode(editable);

        // Copy buttons show only in read mode, unless the preference hides them entirely. The
        // open-site button also shows only in read mode, and the generate button only in edit
        // mode.
        if(!AppPrefs.isHideCopyButton(this)) {
            copyPasswordButton.setVisibility(editable ? View.GONE : View.VISIBLE);
            copyUsernameButton.setVisibility(editable ? View.GONE : View.VISIBLE);
        }

        openSiteButton.setVisibility(editable ? View.GONE : View.VISIBLE);

        generateButton.setVisibility(editable ? View.VISIBLE : View.GONE);

        // The title row is hidden in read mode, where the title appears in the toolbar through the
        // title watcher.
        titleContainer.setVisibility(editable ? View.VISIBLE : View.GONE);
        titleLayout.setEnabled(editable);
        usernameLayout.setEnabled(editable);
        // For password and site, only the edit text is toggled, while title, username and notes
        // toggle their whole layout.
        passwordLayout.getEditText().setEnabled(editable);
        siteLayout.getEditText().setEnabled(editable);
        notesLayout.setEnabled(editable);

        categorySpinner.setEnabled(editable);

        // The adapter reads editMode when it rebinds, so the list is refreshed after the flag
        // changes.
        if(customFieldsAdapter != null){
            customFieldsAdapter.editMode = editable;
            customFieldsAdapter.notifyDataSetChanged();
        }

        // Each optional row follows the same rule: always shown in edit mode, and in read mode
        // shown only when its field has text. Example: an entry with no site shows its site row
        // while editing and hides it again after switching back.
        if(editable && usernameContainer.getVisibility() == View.GONE){
            usernameContainer.setVisibility(View.VISIBLE);
        }else if(!editable && TextUtils.isEmpty(usernameLayout.getEditText().getText())){
            usernameContainer.setVisibility(View.GONE);
        }else if(!editable && !TextUtils.isEmpty(usernameLayout.getEditText().getText())){
            usernameContainer.setVisibility(View.VISIBLE);
        }

        if(editable && passwordContainer.getVisibility() == View.GONE){
            passwordContainer.setVisibility(View.VISIBLE);
        }else if(!editable && TextUtils.isEmpty(passwordLayout.getEditText().getText())){
            passwordContainer.setVisibility(View.GONE);
        }else if(!editable && !TextUtils.isEmpty(passwordLayout.getEditText().getText())){
            passwordContainer.setVisibility(View.VISIBLE);
        }

        if(editable && siteContainer.getVisibility() == View.GONE){
            siteContainer.setVisibility(View.VISIBLE);
        }else if(!editable && TextUtils.isEmpty(siteLayout.getEditText().getText())){
            siteContainer.setVisibility(View.GONE);
        }else if(!editable && !TextUtils.isEmpty(siteLayout.getEditText().getText())){
            siteContainer.setVisibility(View.VISIBLE);
        }

        if(editable && notesContainer.getVisibility() == View.GONE){
            notesContainer.setVisibility(View.VISIBLE);
        }else if(!editable && TextUtils.isEmpty(notesLayout.getEditText().getText())){
            notesContainer.setVisibility(View.GONE);
        }else if(!editable && !TextUtils.isEmpty(notesLayout.getEditText().getText())){
            notesContainer.setVisibility(View.VISIBLE);
        }

        // The app row tests for the placeholder subtitle instead of emptiness: in read mode it
        // hides only when no package was chosen.
        if(editable && appContainer.getVisibility() == View.GONE){
            appContainer.setVisibility(View.VISIBLE);
        }else if(!editable && appPackageView.getText().toString().equals(getString(R.string.sub_title_app_default))){
            appContainer.setVisibility(View.GONE);
        }else if(!editable){
            appContainer.setVisibility(View.VISIBLE);
        }

        // Menu changes are posted so they run after the current pass; items that
        // onPrepareOptionsMenu has not cached yet are skipped.
        notesLayout.post(new Runnable() {
            @Override
            public void run() {
                if(customFieldItem != null) {
                    customFieldItem.setVisible(editable);
                }
                if(floatingWindowItem != null) {
                    floatingWindowItem.setVisible(!editable);
                }
                if(pickColorItem != null) {
                    pickColorItem.setVisible(editable);
                }
                if(overflowItem != null) {
                    overflowItem.setVisible(editable);
                }
                if(deleteNoOverflowItem != null){
                    deleteNoOverflowItem.setVisible(!editable);
                }
                if (editItem != null) {
                    // A fresh image view from menu_edit_action becomes the edit item's action
                    // view. It fades in over 500 ms when entering edit mode, or out over 300 ms
                    // when leaving.
                    final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    final ImageView iv = (ImageView) inflater.inflate(R.layout.menu_edit_action, null);

                    iv.clearAnimation();

                    ObjectAnimator anim;
                    if (editable) {
                        anim = ObjectAnimator.ofFloat(iv, View.ALPHA, 0F, 1F);
                    } else {
                        anim = ObjectAnimator.ofFloat(iv, View.ALPHA, 1F, 0F);
                    }

                    anim.setInterpolator(new AccelerateDecelerateInterpolator());
                    anim.setDuration(editable ? 500 : 300);
                    editItem.setActionView(iv);
                    anim.start();
                    anim.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // After the fade-in, the action view is removed, focus moves to the
                            // title, and the cursor goes to the end of any existing text; after a
                            // fade-out, the action view stays in place.
                            if (editable) {
                                editItem.setActionView(null);
                                titleLayout.requestFocus();
                                if(!TextUtils.isEmpty(titleLayout.getEditText().getText())){
                                    titleLayout.getEditText().setSelection(titleLayout.getEditText().getText().length());
                                }
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                }
                if(saveItem != null){
                    // In edit mode, Save stays hidden until the title has text, which matches the
                    // title watcher for new entries; in read mode it is hidden.
                    if (editable && TextUtils.isEmpty(titleLayout.getEditText().getText())) {
                        saveItem.setVisible(false);
                    }else {
                        saveItem.setVisible(editable);
                    }

                }
            }
        });
    }

    /**
     * A new field is inserted at once, under the stored entry's id or -1 for a new entry.
     * hasUnsavedChanges is set, so that finish deletes the rows returned by the dirty
     * custom-fields URI unless a save clears the flag. The list shows the field through the
     * loader's cursor; this insert's listener does nothing.
     */
    @Override
    public void onCustomFieldCreated(String title, String value, boolean isPassword) {
        hasUnsavedChanges = true;
        long entryId = entry != null ? entry.getId() : -1;
        final CustomField customField = new CustomField(entryId, title, value, isPassword, true);
        new WeakQueryHandler(getContentResolver(), new WeakQueryHandler.InsertListener() {
            @Override
            public void onInsertComplete(int token, Object cookie, Uri uri) {

            }
        }).startInsert(3, null, PasswordContentProvider.CUSTOM_FIELDS_URI, customField
                .toContentValues());
    }

    /**
     * Writes the edited field's values to its row by id; hasUnsavedChanges is left unchanged.
     */
    @Override
    public void onCustomFieldEdited(CustomField field) {
        new WeakQueryHandler(getContentResolver(), new WeakQueryHandler.UpdateListener() {

            @Override
            public void onUpdateComplete(int token, Object cookie, int result) {

            }
        }).startUpdate(9, null, PasswordContentProvider.CUSTOM_FIELDS_URI,
                field.toContentValues(), "_id = ?",
                new String[]{String.valueOf(field.getId())});
    }

    /**
     * Id 9999 loads every stored password for suggestions. Any other id, including -1, loads the
     * custom fields whose _password_id equals that id as text.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == 9999) {
            return new CursorLoader(this, PasswordContentProvider.PASSWORDS_URI, null, null, null,
                    null);
        } else {
            return new CursorLoader(this, PasswordContentProvider.CUSTOM_FIELDS_URI, null,
                    "_password_id = ?", new String[]{String.valueOf
                    (id)}, null);
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        handleLoadResult(loader, (Cursor)data);
    }



    /**
     * The 9999 cursor is collected into sets, so duplicate usernames and passwords appear once, in
     * HashSet order rather than database order. Other loaders' cursors go straight into the list
     * adapter. Cursors are not closed here; they belong to their loaders.
     */
    public void handleLoadResult(Loader<Cursor> loader, Cursor data){
        if (loader.getId() == 9999) {
            Set<String> usernames = new HashSet<>();
            Set<String> passwords = new HashSet<>();
            final ColumnIndexCache columnIndexCache = new ColumnIndexCache();
            if (data != null) {
                while (data.moveToNext()) {
                    Password passwordEntry = new Password(columnIndexCache, data);
                    usernames.add(passwordEntry.getUserName());
                    passwords.add(passwordEntry.getPassword());
                }
                setUsernameSuggestions(new ArrayList<>(usernames));
                setPasswordSuggestions(new ArrayList<>(passwords));
            }
        } else {
            customFieldsAdapter.swapCursor(data);
        }
    }

    /**
     * Clears the list's cursor whenever any loader resets, including the suggestions loader.
     */
    @Override
    public void onLoaderReset(Loader loader) {
        customFieldsAdapter.swapCursor(null);
    }

    @Override
    public void onItemClick(int position) {

    }

    /**
     * Deletes the clicked field's row by an id read from the adapter at click time. Half a second
     * after the delete completes, hasUnsavedChanges is cleared if the adapter then holds no
     * fields.
     */
    @Override
    public void onDeleteClick(final int position) {
        new WeakQueryHandler(getContentResolver(), new WeakQueryHandler.DeleteListener(){
            @Override
            public void onDeleteComplete(int token, Object cookie, int result) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(hasUnsavedChanges && customFieldsAdapter != null && customFieldsAdapter.getAllFields().isEmpty()) {
                            hasUnsavedChanges = false;
                        }
                    }
                }, 500);
            }
        }).startDelete(8,
                        null, PasswordContentProvider.CUSTOM_FIELDS_URI, "_id = ? ", new String[]{String.valueOf(customFieldsAdapter.getItem
                                (position).getId())}
        );

    }

    @Override
    public void onEditClick(final int position) {
        // Opens the field dialog prefilled with the clicked field.
        CustomFieldDialog.newInstance(customFieldsAdapter.getItem(position)).show(getFragmentManager(), "customFieldsDialog");
    }

    @Override
    public void onItemLongClick(int position) {

    }

    /**
     * Every exit path in this class passes through here. With unsaved custom-field changes, the
     * rows from the dirty custom-fields URI are deleted before the activity closes and slides out
     * to the right.
     */
    @Override
    public void finish() {
        if(hasUnsavedChanges){
            clearCustomFields();
        }
        super.finish();
        overridePendingTransition(R.anim.do_not_move, R.anim.activity_exit_to_right);
    }

    /**
     * Queries the dirty custom-fields URI and deletes each returned row by its id, one delete per
     * row.
     */
    private void clearCustomFields(){
        new WeakQueryHandler(getContentResolver(), new WeakQueryHandler.QueryListener(){
            @Override
            public void onQueryComplete(int token, Object cookie, Cursor cursor) {
                ArrayList<CustomField> allDirtyFields = new ArrayList<>();
                if(cursor != null){
                    // The first row is read before the loop because moveToFirst has already placed
                    // the cursor on it; moveToNext then covers the rest.
                    if(cursor.moveToFirst()){
                        ColumnIndexCache columnIndexCache = new ColumnIndexCache();
                        CustomField field = new CustomField(columnIndexCache, cursor);
                        allDirtyFields.add(field);
                        while (cursor.moveToNext()){
                            field = new CustomField(columnIndexCache, cursor);
                            allDirtyFields.add(field);
                        }
                        columnIndexCache.clear();
                        for(final CustomField fieldToDelete : allDirtyFields){
                            new WeakQueryHandler(getContentResolver(), new WeakQueryHandler.DeleteListener(){
                                @Override
                                public void onDeleteComplete(int token, Object cookie, int result) {

                                }
                            }).startDelete(2,
                                    null, PasswordContentProvider.CUSTOM_FIELDS_URI, "_id = ? ", new String[]{String.valueOf(fieldToDelete.getId())}
                            );
                        }
                    }
                    cursor.close();
                }
            }
        }).startQuery(7, null, PasswordContentProvider.CUSTOM_FIELDS_DIRTY_URI,
                null, null, null, null);
    }

    /**
     * Used when changes are discarded. It deletes by id every field the form currently shows, then
     * inserts again the fields held by the stored entry, so the stored list becomes the database
     * content again. Nothing happens for a new entry. Example: stored fields A and B, with C added
     * in the form, delete A, B and C and insert A and B as held by the stored entry.
     */
    private void replaceCustomFields(Password entryToReplace){
        if(entry != null) {
            if(entryToReplace.getCustomFields() != null) {
                for (final CustomField fieldToRemove : entryToReplace.getCustomFields()) {
                    new WeakQueryHandler(getContentResolver(), new WeakQueryHandler.DeleteListener(){
                        @Override
                        public void onDeleteComplete(int token, Object cookie, int result) {

                        }
                    }).startDelete(2,
                                    null, PasswordContentProvider.CUSTOM_FIELDS_URI, "_id = ? ", new String[]{String.valueOf(fieldToRemove.getId())}
                            );
                }
            }
            if(entry.getCustomFields() != null) {
                for (final CustomField field : entry.getCustomFields()) {
                    new WeakQueryHandler(getContentResolver(), new WeakQueryHandler.InsertListener(){
                        @Override
                        public void onInsertComplete(int token, Object cookie, Uri uri) {

                        }
                    }).startInsert(99, null,
                            PasswordContentProvider.CUSTOM_FIELDS_URI, field.toContentValues());
                }
            }
        }
    }

    @Override
    protected void onStart(){
        super.onStart();
        // The keyboard is kept hidden whenever the activity starts or returns.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * Type 1 is the new-category dialog opened by the spinner listener; the typed name is added
     * before the add-new item and selected.
     */
    @Override
    public void onInputEntered(String title, int type) {
        if(type == 1){
            loadCategories(title, -1);
        }
    }

    /**
     * Rebuilding the adapter resets the spinner to its first item, so a cancelled dialog does not
     * leave the add-new item selected.
     */
    @Override
    public void onEntryCancelled() {
        // reload the category spinner
        loadCategories(null, -1);
    }

    /**
     * Callback called when color is chosen from {@link ColorPickerDialog}
     *
     * @param dialogId the dialog id of the ColorPickerDialog
     * @param color    the color chosen
     */
    @Override
    public void onColorSelected(int dialogId, int color) {
        // The chosen color is kept for the next save and for the floating window; it reaches the
        // database only when the entry is saved.
        this.entryColor = color;
        applyColor(color);
    }

    /**
     * Callback called when color picker dismissed ({@link ColorPickerDialog})
     * @param dialogId the dialog id of the ColorPickerDialog
     */
    @Override
    public void onDialogDismissed(int dialogId) {

    }



    private void startFloatingWindow(){
        // Overlay permission must be granted on M and later. Otherwise the ENABLE_OVERLAPP_DIALOG
        // asks for it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)){
            ConfirmDialogFragment.newInstance(null, ConfirmDialogFragment.ENABLE_OVERLAPP_DIALOG, false)
                            .show(getFragmentManager(), "permissionDialog");
        }else{
            launchFloatingWindow();
        }
    }

    /**
     * Passes the form's current title, username, password and color to FloatingPasswordService as
     * extras, so unsaved edits are passed as well.
     */
    private void launchFloatingWindow(){
        Intent serviceIntent = new Intent(this, FloatingPasswordService.class);
        serviceIntent.putExtra("title", titleLayout.getEditText().getText().toString());
        serviceIntent.putExtra("username", usernameLayout.getEditText().getText().toString());
        serviceIntent.putExtra("password", passwordLayout.getEditText().getText().toString());
        serviceIntent.putExtra("color", entryColor);
        startService(serviceIntent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 911 matches the overlay-settings launch in onConfirm. If the permission is
        // still missing, the dialog is shown again; otherwise the window opens.
        if(requestCode == 911 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                ConfirmDialogFragment.newInstance(null, ConfirmDialogFragment.ENABLE_OVERLAPP_DIALOG, false)
                        .show(getFragmentManager(), "permissionDialog");
            }else{
               launchFloatingWindow();
            }
        }
    }

    /* App selection dialog callback */
    @Override
    public void onAppSelected(AppEntry selectedApp) {
        // The chosen package goes into appPackageView, which buildEntryFromForm and
        // onSaveInstanceState read as the entry's package.
        appNameView.setText(selectedApp.getName());
        appPackageView.setText(selectedApp.getPackageName());
        appIconView.setImageDrawable(selectedApp.getIcon());
    }

    /**
     * Reads the length and per-class settings from preferences on each call. With a custom charset
     * enabled, the three leading counts are zero, the fourth is the charset's length, and the
     * charset is passed with the flag true. Otherwise the four configured counts are passed with
     * no charset.
     */
    private String generatePassword(){
        int len = AppPrefs.getGenLength(this);
        String customCharset = AppPrefs.getCustomCharset(this);

        int lowerCaseAlpha = AppPrefs.getGenLowerAlpha(this);
        int upperCaseAlpha = AppPrefs.getGenUpperAlpha(this);
        int numeric = AppPrefs.getGenNumeric(this);
        int specialChars = AppPrefs.getGenSpecChars(this);

        return AppPrefs.isCustomCharsetEnabled(this) ? PasswordGenerator.generatePassword(0,
                0, 0, customCharset.length(), true, customCharset, len) : PasswordGenerator
                .generatePassword(lowerCaseAlpha, upperCaseAlpha, numeric, specialChars, false, null, len);
    }

    private void animateGeneratePassword(){

        RotateAnimation rotateAnimation = new RotateAnimation(0f, 360f, RotateAnimation
                .RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        // Two repeats give three 500 ms turns, 1.5 s in all. A password is generated at the start
        // and at each repeat, so three are produced and the last one stays.
        rotateAnimation.setRepeatCount(2);
        rotateAnimation.setInterpolator(new DecelerateInterpolator());
        rotateAnimation.setDuration(500);
        rotateAnimation.setAnimationListener(new Animation.AnimationListener(){
            @Override
            public void onAnimationStart(Animation animationEnd) {
                passwordLayout.getEditText().setText(generatePassword());
            }

            @Override
            public void onAnimationEnd(Animation animationStart) {
                passwordLayout.getEditText().setEnabled(true);
            }

            @Override
            public void onAnimationRepeat(Animation animationStart) {
                passwordLayout.getEditText().setText(generatePassword());
            }
        });
        // Stops any spin still running before starting a new one.
        generateButton.clearAnimation();
        generateButton.startAnimation(rotateAnimation);
        // The password field is disabled during the spin and enabled again when it ends.
        passwordLayout.getEditText().setEnabled(false);
    }

    /**
     * Saves the form as shown, unsaved edits included, plus the edit flag taken from the title
     * layout's enabled state. keyApp holds the package view's text, which may be the placeholder
     * subtitle. Custom fields are saved only for a stored entry with a field list, and loadEntry
     * restores them from "keyList".
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(TAG, hasUnsavedChanges);
        outState.putBoolean("keyEditable", titleLayout.isEnabled());
        outState.putInt("keyColor", entryColor);
        outState.putString("keyTitle", titleLayout.getEditText().getText().toString());
        outState.putString("keyUsername", usernameLayout.getEditText().getText().toString());
        outState.putString("keyPassword", passwordLayout.getEditText().getText().toString());
        outState.putString("keySite", siteLayout.getEditText().getText().toString());
        outState.putInt("keyCategory", categorySpinner.getSelectedItemPosition());
        outState.putString("keyNotes", notesLayout.getEditText().getText().toString());
        outState.putString("keyApp", appPackageView.getText().toString());
        if(entry != null && entry.getCustomFields() != null){
            outState.putParcelableArrayList("keyList", entry.getCustomFields());
        }
    }

    /**
     * Runs after onCreate, so hasUnsavedChanges is restored only after restoreState has run and
     * loadEntry has started.
     */
    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        hasUnsavedChanges = savedInstanceState.getBoolean(TAG);
    }

    /* Confirmation dialog callback */
    @Override
    public void onConfirm(String entryTitle, boolean shouldConfirm, int confirmationType) {
        // For the discard-changes dialog, confirming saves and closes, while declining restores
        // the stored custom fields and closes. For the discard-entry dialog the sense is reversed:
        // confirming discards and declining saves.
        if (confirmationType == ConfirmDialogFragment.DISCARD_CHANGES_DIALOG) {
            if(shouldConfirm){
                saveEntry(true);
            }else{
                replaceCustomFields(buildEntryFromForm());
                finish();
            }
        } else if(confirmationType == ConfirmDialogFragment.DISCARD_ENTRY_DIALOG){
            if(shouldConfirm){
                finish();
            }else{
                saveEntry(true);
            }
        } else if (confirmationType == ConfirmDialogFragment.PASSWORD_DELETE_DIALOG) {
            if (shouldConfirm) {
                // Deletes the stored entry by id, then refreshes autofill if it is enabled and
                // closes the activity once the delete completes.
                new WeakQueryHandler(getContentResolver(), new WeakQueryHandler.DeleteListener() {
                    @Override
                    public void onDeleteComplete(int token, Object cookie, int result) {

                        if(AppPrefs.isAutoFillEnabled(PasswordEntryActivity.this) && AutofillService.getInstance() != null){
                            AutofillService.getInstance().reloadEntries();
                        }

                        PasswordEntryActivity.this.finish();
                    }
                }).startDelete(2,
                        null, PasswordContentProvider.PASSWORDS_URI, "_id = ?",
                        new String[]{String.valueOf(entry.getId())});
            }
        }else if(confirmationType == ConfirmDialogFragment.ENABLE_OVERLAPP_DIALOG){
            if (shouldConfirm){
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    ((PasskeepApplication) getApplicationContext()).setSuppressLogout(true);
                    // Opens the system overlay-permission screen for this package; the result
                    // comes back to onActivityResult under request code 911.
                    startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse(getString(R.string.package_uri, getPackageName()))), 911);
                }
            }
        }
    }
}
