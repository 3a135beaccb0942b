package eu.selvoza.passkeep.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import eu.selvoza.passkeep.R;
import eu.selvoza.passkeep.adapters.FileBrowserAdapter;
import eu.selvoza.passkeep.adapters.PasswordAdapter;
import eu.selvoza.passkeep.dialogs.ConfirmDialog;
import eu.selvoza.passkeep.dialogs.EntryDialog;
import eu.selvoza.passkeep.dialogs.RestoreWarningDialog;
import eu.selvoza.passkeep.tasks.FileListTask;
import eu.selvoza.passkeep.helpers.AppPrefs;
import eu.selvoza.passkeep.utils.FileType;
import eu.selvoza.passkeep.views.FastScroller;
import eu.selvoza.passkeep.views.ListDividerDecoration;

import java.io.File;
import java.util.ArrayList;

/**
 * Browses external storage to choose a file or a destination folder for the mode given in
 * pickerType, and returns the chosen path to the caller as the activity result.
 */
public class FilePickerActivity extends BaseActivity implements View.OnClickListener, PasswordAdapter.PasswordClickListener, ConfirmDialog.ConfirmListener, EntryDialog.Listener {

    public final static String TAG = FilePickerActivity.class.getSimpleName();

    /**
     * Read once when the class loads. It is the upper limit for browsing and the place where back
     * needs a double press.
     */
    private final static String externalRootPath = Environment.getExternalStorageDirectory().getAbsolutePath();

    private RecyclerView browserList;
    // displays the current path
    private TextView subtitleView;
    // marquee text showing the formatted path
    private TextView marqueePathView;
    private NestedScrollView noDataScrollView;
    private LinearLayout noDataLayout;
    private TextView noDataText;
    // FileBrowserAdapter used to display files in the folder
    private FileBrowserAdapter adapter;
    private FastScroller fastScroller;
    // Contains the current folder instance
    private File currentDirectory = null;
    private FileType pickerType;
    private boolean sortDescending = false;
    private boolean backPressPending;
    private Handler handler = new Handler();
    private final Runnable resetBackPressRunnable = new Runnable() {
        @Override
        public void run() {
            backPressPending = false;
        }
    };

    @Override
    int getLayoutId() {
        return R.layout.activity_file_picker;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setupToolbar(toolbar, true, false);
        sortDescending = AppPrefs.isSortFilesDescending(this);
        // read the picker type and start path passed in on activity start
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            pickerType = FileType.fromCode(bundle.getInt("pickerTypeKey", FileType.TYPE_FILE_DB.getCode()));
            // Used when the caller gives no start path, or when there are no extras at all.
            String currentPath = bundle.getString("curentPathKey", externalRootPath);
            currentDirectory = new File(currentPath);
        } else {
            pickerType = FileType.TYPE_FILE_DB;
            currentDirectory = new File(externalRootPath);
        }
        // if a db file then display the restore db warning dialog when the preference is set; a
        // recreated picker gets its dialog back from the fragment manager
        if (pickerType == FileType.TYPE_FILE_DB && savedInstanceState == null) {
            if (AppPrefs.isDbRestoreWarning(this)) {
                new RestoreWarningDialog().show(getFragmentManager(), "dbWarningDialog");
            }
        }
        // restore saved state
        if (savedInstanceState != null) {
            currentDirectory = new File(savedInstanceState.getString("currentPathKey", externalRootPath));
            sortDescending = savedInstanceState.getBoolean("sortDescendingKey", false);
        }
        initViews();
        loadFileList();
    }

    private void initViews() {
        FrameLayout backgroundImage = (FrameLayout) findViewById(R.id.background_view);
        LinearLayout pathLayout = (LinearLayout) findViewById(R.id.marque_layout);
        backgroundImage.setBackgroundColor(AppPrefs.getPrimaryColor(this));
        pathLayout.setBackgroundColor(AppPrefs.getPrimaryColor(this));
        subtitleView = (TextView) findViewById(R.id.toolbarSubTitleTV);
        fastScroller = (FastScroller) findViewById(R.id.fast_bubble_scroller);
        marqueePathView = (TextView) findViewById(R.id.tv_marquee_path);
        browserList = (RecyclerView) findViewById(R.id.browser_list);
        browserList.addItemDecoration(new ListDividerDecoration(0, this));
        fastScroller.setRecyclerView(browserList);
        fastScroller.setViews(R.layout.fast_scroller, R.id.fast_scroller_bubble, R.id.fast_scroller_handle);
        noDataScrollView = (NestedScrollView) findViewById(R.id.nsvNoDataHolder);
        noDataLayout = (LinearLayout) findViewById(R.id.llNoDatalayout);
        noDataText = (TextView) findViewById(R.id.tvNoData);
        Button cancelFolder = (Button) findViewById(R.id.cancelFolderBtn);
        Button selectFolder = (Button) findViewById(R.id.selectFolderBtn);
        cancelFolder.setOnClickListener(this);
        selectFolder.setOnClickListener(this);
        RelativeLayout sortBtn = ((RelativeLayout) findViewById(R.id.sortFilesBtn));
        sortBtn.setOnClickListener(this);
        // if we need to choose a file, remove button as we dont pick a
        // directory but a file
        if (pickerType != null) {
            // These modes pick a file, so the select button is hidden and cancel is moved to the
            // right edge to fill its place.
            if (picksFile()) {
                selectFolder.setVisibility(View.GONE);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) cancelFolder.getLayoutParams();
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                cancelFolder.setLayoutParams(layoutParams);
            }
        }
        updateToolbarTitle();
    }

    private void loadFileList() {

        // return if there are not files to be loaded
        if (currentDirectory == null || currentDirectory.listFiles() == null) {
            updateEmptyState();
        } else {
            // async task to retrieve the files in the directory, this returns the sorted files,
            // the count of directories and the formatted path
            new FileListTask(currentDirectory, this, new FileListTask.FileListListener() {
                @Override
                public void onFilesLoaded(ArrayList<File> files, int directoryCount, String formattedPath) {

                    // set current path subtitle and marquee
                    subtitleView.setText(currentDirectory.getPath());
                    FilePickerActivity.this.marqueePathView.setText(formattedPath);
                    if (adapter != null) {
                        // reset the files in the current adapter
                        adapter.setFiles(files, directoryCount);
                    } else {
                        adapter = new FileBrowserAdapter(files, directoryCount, FilePickerActivity.this, FilePickerActivity.this);
                    }
                    // Above 12 items the fast scroller replaces the list's own scrollbar, so only
                    // one scroll indicator is shown at a time.
                    if (adapter.getItemCount() > 12) {
                        fastScroller.setVisibility(View.VISIBLE);
                        browserList.setVerticalScrollBarEnabled(false);
                    } else {
                        fastScroller.setVisibility(View.GONE);
                        browserList.setVerticalScrollBarEnabled(true);
                    }
                    // The adapter is set again even when reused, so the list is rebound to the new
                    // files.
                    browserList.setAdapter(adapter);
                    updateEmptyState();
                }
            }).execute(sortDescending);
        }
    }

    private void updateToolbarTitle() {
        String toolbarTitle;
        switch (pickerType) {
            case TYPE_FILE_CSV:
                toolbarTitle = getString(R.string.title_file_picker_select_restore_csv);
                break;
            case TYPE_FILE_DB:
                toolbarTitle = getString(R.string.title_file_picker_select_restore_db);
                break;
            case TYPE_FILE_SHARE_CSV:
            case TYPE_FILE_SHARE_DB:
                toolbarTitle = getString(R.string.title_file_picker_select_file_share);
                break;
            case TYPE_DIRECTORY_CSV:
                toolbarTitle = getString(R.string.title_file_picker_select_csv_dest);
                break;
            case TYPE_DIRECTORY_DB:
                toolbarTitle = getString(R.string.title_file_picker_select_db_dest);
                break;
            default:
                toolbarTitle = null;
                break;
        }
        if (toolbarTitle != null) {
            ((TextView) findViewById(R.id.toolbarTitleTV)).setText(toolbarTitle);
        }
    }

    private void updateEmptyState() {
        if (adapter != null && adapter.getItemCount() > 0 && noDataLayout.getVisibility() == View.VISIBLE) {
            noDataScrollView.setVisibility(View.GONE);
            noDataLayout.setVisibility(View.GONE);
            noDataText.setVisibility(View.GONE);
            browserList.setVisibility(View.VISIBLE);
        } else if (adapter != null && adapter.getItemCount() == 0 && noDataLayout.getVisibility() == View.GONE || adapter == null) {
            noDataScrollView.setVisibility(View.VISIBLE);
            noDataLayout.setVisibility(View.VISIBLE);
            noDataText.setVisibility(View.VISIBLE);
            browserList.setVisibility(View.GONE);
        }
    }

    /**
     * called when an item is clicked, if the selected select is a file and the picker type is file
     * then opens the ConfirmDialog to check if the user is sure the file they have selected is correct
     *
     * @param position the position of the item clicked in the browser list
     */
    @Override
    public void onItemClick(int position) {
        File selectedFile = adapter.getItem(position);
        if (selectedFile != null) {
            if (selectedFile.isDirectory()) {
                currentDirectory = selectedFile;
                loadFileList();
            } else {
                // display confirm dialog so users can ensure that they have selected the correct file
                if (picksFile()) {
                    ConfirmDialog.newInstance(pickerType.getCode(), selectedFile.getAbsolutePath()).show(getFragmentManager(), "confirmDialog");
                }
            }
        }
    }

    @Override
    public void onItemLongClick(int position) {
    }

    /**
     * return to the activity that originally called this after a directory has been selected
     *
     * @param selectedFile the {@link File} instance from the selected directory
     */
    private void returnSelectedPath(File selectedFile) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // This key carries the chosen path in every mode, whether the path is a file or a folder.
        bundle.putString("directoryResultKey", selectedFile.getAbsolutePath());
        bundle.putInt("pickerTypeKey", pickerType.getCode());
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // Every way of closing the picker, back presses included, goes through here, so it always
        // uses this exit animation.
        overridePendingTransition(R.anim.do_not_move, R.anim.activity_exit_to_right);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.selectFolderBtn:
                if (pickerType == FileType.TYPE_DIRECTORY_DB || pickerType == FileType.TYPE_DIRECTORY_CSV) {
                    // The subtitle holds currentDirectory's path as of the last finished load, so
                    // this returns the folder on screen, not one still loading.
                    returnSelectedPath(new File(subtitleView.getText().toString()));
                }
                break;
            case R.id.cancelFolderBtn:
                finish();
                break;
            case R.id.sortFilesBtn:
                toggleSortOrder();
                break;
        }
    }

    private void toggleSortOrder() {
        sortDescending = !sortDescending;
        ImageView arrowView = (ImageView) findViewById(R.id.sortArrowIv);
        Animation shake = AnimationUtils.loadAnimation(this, sortDescending ? R.anim.rotate_down : R.anim.rotate_up);
        arrowView.startAnimation(shake);
        arrowView.setImageDrawable(ContextCompat.getDrawable(this, sortDescending ? R.drawable.ic_arrow_downward : R.drawable.ic_arrow_upward));
        arrowView.startAnimation(shake);
        // The list is reloaded with the new order, and the order is also stored as the default for
        // later pickers.
        loadFileList();
        AppPrefs.setSortFilesDescending(sortDescending, this);
    }

    private void showNewDirectoryDialog(String currentDirPath) {
        EntryDialog dialog = EntryDialog.newInstance(currentDirPath, 5);
        dialog.show(getFragmentManager(), "newDirectoryDialog");
    }

    @Override
    public void onEntryCancelled() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drop a pending reset so the runnable never runs after the activity is gone.
        if (handler != null) {
            handler.removeCallbacks(resetBackPressRunnable);
        }
    }

    /**
     * ignore the click on the back button when trying to navigate back to parent
     * if fully back to the top of the file path, do a full back press if user
     * back press twice, otherwise show toast
     */
    @Override
    public void onBackPressed() {
        // At the storage root the first press only shows a toast and arms a 2000 ms window; a
        // second press inside it does the real back press. Anywhere else a press moves up one
        // folder.
        if (backPressPending) {
            // second back press within the delay, do the full back press
            super.onBackPressed();
        } else if (currentDirectory.getAbsolutePath().equals(externalRootPath)) {
            Toast.makeText(this, getString(R.string.toast_message_double_tap_to_exit_file_picker), Toast.LENGTH_SHORT).show();
            backPressPending = true;
            handler.postDelayed(resetBackPressRunnable, 2000);
        } else {
            navigateToParent();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("currentPathKey", currentDirectory.getAbsolutePath());
        outState.putBoolean("sortDescendingKey", sortDescending);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_pathpicker, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Tells whether this picker picks a file rather than a folder
     */
    private boolean picksFile() {
        return pickerType == FileType.TYPE_FILE_CSV || pickerType == FileType.TYPE_FILE_DB || pickerType == FileType.TYPE_FILE_SHARE_DB || pickerType == FileType.TYPE_FILE_SHARE_CSV;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The same file-picking types hide the new-folder action.
        if (picksFile()) {
            menu.findItem(R.id.action_new_directory).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.id.action_new_directory) {
            showNewDirectoryDialog(currentDirectory.getAbsolutePath());
        }
        // Every menu item counts as handled, including ones with no branch here.
        return true;
    }

    public boolean navigateToParent() {
        boolean updateList = false;
        if (currentDirectory.getParentFile() != null) {
            updateList = true;
        }
        // Don't do anything if we're already at the root
        if (updateList && !currentDirectory.getAbsolutePath().equals(externalRootPath)) {
            // Rebuilt from the absolute path, so the path saved in onSaveInstanceState and
            // compared with externalRootPath is absolute.
            currentDirectory = new File(currentDirectory.getParentFile().getAbsolutePath());
            loadFileList();
            return true;
        } else
            return false;
    }

    /**
     * if the 'Yes' button is selected then the file instance from the user's selection is returned
     * to the calling activity
     *
     * @param path         the path selected by the user, this is returned to the calling activity
     * @param confirmedYes indicates whether or not the user selected yes or no.
     */
    @Override
    public void onConfirmed(String path, boolean confirmedYes) {
        if (confirmedYes) {
            if (path != null && !TextUtils.isEmpty(path)) {
                // An empty or null path gives no result and leaves the picker open.
                returnSelectedPath(new File(path));
            }
        }
    }

    @Override
    public void onInputEntered(String input, int type) {
        // 5 is the type passed to EntryDialog in showNewDirectoryDialog; other types are ignored.
        if (type == 5) {
            if (input != null) {
                File newDir = new File(input);
                // mkdirs() also creates any missing parent folders and returns false if the folder
                // already exists or cannot be made. On success the picker moves into the new
                // folder.
                boolean created = newDir.mkdirs();
                Toast.makeText(FilePickerActivity.this, created ? getString(R.string.toast_message_dir_created) : getString(R.string.toast_message_dir_failed), Toast.LENGTH_SHORT).show();
                if (created) {
                    adapter.addFile(newDir);
                    currentDirectory = newDir;
                    loadFileList();
                }
            }
        }
    }
}
