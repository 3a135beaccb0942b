/*
 * Gives the user manual backup, restore, import and share of the password store as DB or CSV
 * files, plus the auto-backup schedule. Each button click records a FileType in pendingType and
 * then calls handleStorageAction. That method asks for storage permission first, or opens either
 * the file-name EntryDialog (for backups) or FilePickerActivity (for the rest). The picker's
 * result returns through onActivityResult, which dispatches on the type the picker sends back.
 * From there it imports, restores, shares or stores a new location. Logout suppression is switched
 * on around permission prompts and sharing, and onResume switches it off again.
 */
package eu.selvoza.passkeep.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import eu.selvoza.passkeep.PasskeepApplication;
import eu.selvoza.passkeep.R;
import eu.selvoza.passkeep.dialogs.BackupFrequencyDialog;
import eu.selvoza.passkeep.dialogs.EntryDialog;
import eu.selvoza.passkeep.dialogs.MaxBackupsDialog;
import eu.selvoza.passkeep.dialogs.RestoreFailedDialogFragment;
import eu.selvoza.passkeep.dialogs.TimePickerFragment;
import eu.selvoza.passkeep.helpers.AppPrefs;
import eu.selvoza.passkeep.helpers.AppSettings;
import eu.selvoza.passkeep.helpers.CsvImporter;
import eu.selvoza.passkeep.db.PasswordContentProvider;
import eu.selvoza.passkeep.db.DatabaseHelper;
import eu.selvoza.passkeep.model.Password;
import eu.selvoza.passkeep.tasks.CsvBackupTask;
import eu.selvoza.passkeep.utils.AndroidUtils;
import eu.selvoza.passkeep.utils.BackupUtils;
import eu.selvoza.passkeep.utils.DateFormatter;
import eu.selvoza.passkeep.utils.FileType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Contains UI to perform backup and restore actions
 *
 */
public class BackupRestoreActivity extends BaseActivity implements TimePickerFragment.TimeSelectedListener, BackupFrequencyDialog.BackupFrequencyListener,
        EntryDialog.Listener, MaxBackupsDialog.Listener {

    private static final String TAG = BackupRestoreActivity.class.getSimpleName();

    /**
     * Set just before the share chooser opens, so the next onResume keeps logout suppressed once
     * instead of clearing it.
     */
    private boolean shareInProgress = false;
    /**
     * The shown text doubles as the starting directory the picker opens at for the CSV location
     * and CSV share buttons.
     */
    private TextView csvBackupLocation;
    /**
     * Its text is the starting directory for the DB location, DB restore and DB share buttons.
     */
    private TextView dbBackupLocation;

    private TextView backupMaxValue;
    private TextView backupFrequencyValue;
    private TextView backupTimeValue;
    /**
     * Records which action the user started. It is read later by handleStorageAction,
     * onRequestPermissionsResult and openFilePicker, so every click sets it before calling
     * handleStorageAction. It is kept over recreation, since the permission answer may arrive
     * after the screen turned.
     */
    private FileType pendingType;

    @Override
    int getLayoutId() {
        return R.layout.activity_backup_restore;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restored before initViews so a permission answer that arrives after recreation still
            // knows which action to resume.
            pendingType = (FileType) savedInstanceState.getSerializable("pendingTypeKey");
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setupToolbar(toolbar, true, true);
        initViews();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("pendingTypeKey", pendingType);
    }

    private void initViews() {
        csvBackupLocation = (TextView) findViewById(R.id.tv_csv_backup_restore_location);
        // Both locations start from the stored preferences and change only through the picker's
        // directory results.
        csvBackupLocation.setText(AppPrefs.getCsvLocation(this));

        dbBackupLocation = (TextView) findViewById(R.id.tv_db_backup_restore_location);
        dbBackupLocation.setText(AppPrefs.getDbLocation(this));

        ImageButton db_open_file_explorer = (ImageButton) findViewById(R.id.ib_db_open_file_explorer);
        db_open_file_explorer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pendingType = FileType.TYPE_DIRECTORY_DB;
                handleStorageAction(dbBackupLocation.getText().toString());
            }
        });

        ImageButton csv_open_file_explorer = (ImageButton) findViewById(R.id.ib_csv_open_file_explorer);
        csv_open_file_explorer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pendingType = FileType.TYPE_DIRECTORY_CSV;
                handleStorageAction(csvBackupLocation.getText().toString());
            }
        });

        Button backupDbButton = (Button) findViewById(R.id.btn_backup_db);
        Button backupCsvButton = (Button) findViewById(R.id.btn_backup_csv);
        Button restoreDbButton = (Button) findViewById(R.id.btn_restore_db);
        Button restoreCsvButton = (Button) findViewById(R.id.btn_restore_csv);
        ImageButton shareDbButton = (ImageButton) findViewById(R.id.ib_share_db);
        ImageButton shareCsvButton = (ImageButton) findViewById(R.id.ib_share_csv);

        // Handle all click events
        restoreCsvButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pendingType = FileType.TYPE_FILE_CSV;
                handleStorageAction(AppPrefs.getCsvLocation(BackupRestoreActivity.this));
            }
        });
        backupCsvButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pendingType = FileType.TYPE_BACKUP_CSV;
                // A null starting directory tells handleStorageAction this is a backup, so it asks
                // for a file name instead of opening the picker.
                handleStorageAction(null);
            }
        });
        backupDbButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pendingType = FileType.TYPE_BACKUP_DB;
                handleStorageAction(null);
            }
        });
        restoreDbButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pendingType = FileType.TYPE_FILE_DB;
                handleStorageAction(dbBackupLocation.getText().toString());
            }
        });
        shareDbButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pendingType = FileType.TYPE_FILE_SHARE_DB;
                handleStorageAction(dbBackupLocation.getText().toString());
            }
        });
        shareCsvButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pendingType = FileType.TYPE_FILE_SHARE_CSV;
                handleStorageAction(csvBackupLocation.getText().toString());
            }
        });

        // global views
        final RelativeLayout autoBackupLayout = (RelativeLayout) findViewById(R.id.rl_auto_backup);
        final RelativeLayout frequencyLayout = (RelativeLayout) findViewById(R.id.rl_freq);
        final RelativeLayout timeLayout = (RelativeLayout) findViewById(R.id.rl_time);
        final RelativeLayout maxLayout = (RelativeLayout) findViewById(R.id.rl_max);
        final SwitchCompat autoBackupSwitch = (SwitchCompat) findViewById(R.id.switch_auto_backup);

        backupFrequencyValue = (TextView) findViewById(R.id.tv_backup_frequency_value);
        backupTimeValue = (TextView) findViewById(R.id.tv_backup_time_value);
        backupMaxValue = (TextView) findViewById(R.id.tv_backup_max_value);

        // Persists the choice, shows or hides the schedule settings, and schedules the alarm from
        // the stored auto-backup time or cancels it.
        autoBackupSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPrefs.setAutoBackupEnabled(isChecked, BackupRestoreActivity.this);
                if (isChecked) {
                    autoBackupLayout.setVisibility(View.VISIBLE);
                    AppPrefs.setAutoBackupEnabled(true, BackupRestoreActivity.this);
                    BackupUtils.scheduleBackupAlarm(AppPrefs.getAutoBackupDate(BackupRestoreActivity.this), BackupRestoreActivity.this);
                } else {
                    autoBackupLayout.setVisibility(View.GONE);
                    AppPrefs.setAutoBackupEnabled(false, BackupRestoreActivity.this);
                    BackupUtils.cancelBackupAlarm(BackupRestoreActivity.this);
                }
            }
        });

        frequencyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity implements this dialog's listener, and onFrequencySelected copies
                // the chosen value into the label.
                BackupFrequencyDialog dialogFragment = new BackupFrequencyDialog();
                dialogFragment.show(BackupRestoreActivity.this.getFragmentManager(), "backupIntervalDialog");
            }
        });

        timeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerFragment dialogFragment = new TimePickerFragment();
                dialogFragment.show(BackupRestoreActivity.this.getFragmentManager(), "timePickerDialog");
            }
        });

        maxLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MaxBackupsDialog dialogFragment = new MaxBackupsDialog();
                dialogFragment.show(BackupRestoreActivity.this.getFragmentManager(), "maxBackupsDialog");
            }
        });

        // The listener is already attached, so a stored value that differs from the switch's
        // layout state runs it, which sets the settings' visibility and the alarm.
        autoBackupSwitch.setChecked(AppPrefs.isAutoBackupEnabled(BackupRestoreActivity.this));
        backupMaxValue.setText(AppPrefs.getMaxNumBackups(BackupRestoreActivity.this));
        // Shows only the second space-separated token of the stored auto-backup value; the stored
        // value must contain a space, or index 1 throws.
        backupTimeValue.setText(AppPrefs.getAutoBackupDate(BackupRestoreActivity.this).split(" ")[1]);
        backupFrequencyValue.setText(getString(R.string.backup_interval_string_days, AppPrefs.getAutoBackupInterval(BackupRestoreActivity.this)));
    }

    /**
     * pendingType must be set before this runs, since its code tells FilePickerActivity what to
     * pick. The same code comes back in the result.
     */
    private void openFilePicker(String currentPath) {
        Intent intent = new Intent(BackupRestoreActivity.this, FilePickerActivity.class);
        Bundle pickerOptions = new Bundle();
        pickerOptions.putInt("pickerTypeKey", pendingType.getCode());
        pickerOptions.putString("curentPathKey", currentPath);
        intent.putExtras(pickerOptions);
        // Request code 212 is the one onActivityResult checks, so results from other launches are
        // ignored there.
        startActivityForResult(intent, 212);
        overridePendingTransition(R.anim.activity_enter_from_right, R.anim.do_not_move);
    }

    private void handleStorageAction(String startingDirectory) {
        // With permission missing, the action is resumed later in onRequestPermissionsResult under
        // request code 213. With permission present, it runs straight away.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // prevent auto logging out
            ((PasskeepApplication) getApplication()).setSuppressLogout(true);

            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        213);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        213);
            }
        } else {
            // Permission has already been granted
            if(startingDirectory == null) {
                // The prefilled text combines a string resource with the current file timestamp,
                // so the user can accept a default name.
                String message = getString(R.string.date_save_string, DateFormatter.getFileTimestamp());
                // Dialog type 3 marks a DB backup and 4 a CSV backup; onInputEntered branches on
                // the same two values.
                EntryDialog.newInstance(message, pendingType == FileType.TYPE_BACKUP_DB ? 3 : 4).show(getFragmentManager(), "dbBackupDialog");
            } else {
                openFilePicker(startingDirectory);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Checks the current state of the storage permission, the only one this screen asks for,
        // rather than grantResults: an interrupted request answers with empty arrays.
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // Runs on any grant, before the request code is checked, so the backup folders exist
            // before the picker or backup starts.
            BackupUtils.ensureBackupDirectories(this);
            if (requestCode == 213) {
                // After permission is granted, the pending action resumes. A backup opens the
                // file name dialog, and the CSV actions open the picker at the CSV location. Every
                // other pending type opens the picker at the DB location.
                if (pendingType == FileType.TYPE_BACKUP_DB || pendingType == FileType.TYPE_BACKUP_CSV) {
                    EntryDialog.newInstance(getString(R.string.date_save_string, DateFormatter.getFileTimestamp()), pendingType == FileType.TYPE_BACKUP_DB ? 3 : 4).show(getFragmentManager(), "dbBackupDialog");
                } else {
                    if (pendingType == FileType.TYPE_FILE_CSV || pendingType == FileType.TYPE_DIRECTORY_CSV || pendingType == FileType.TYPE_FILE_SHARE_CSV) {
                        // Reopens at the stored preference rather than the label text. The two
                        // match, because picking a directory updates both.
                        openFilePicker(AppPrefs.getCsvLocation(this));
                    } else {
                        openFilePicker(AppPrefs.getDbLocation(this));
                    }
                }
            }
        } else {
            Toast.makeText(this, getString(R.string.toast_message_permission_denied, Manifest.permission.WRITE_EXTERNAL_STORAGE), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onResume() {

        // logout now should be safe here
        if (!shareInProgress) {
            ((PasskeepApplication) getApplication()).setSuppressLogout(false);
        } else {
            // Returning from the share chooser consumes the flag but leaves suppression on, so
            // only the following onResume clears it.
            shareInProgress = false;
        }
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        super.finish();
        // Slides this screen out to the right, reversing the entry animation used when the picker
        // opens.
        overridePendingTransition(R.anim.do_not_move, R.anim.activity_exit_to_right);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker gives a result code other than RESULT_OK and is ignored, as is a
        // result with no extras.
        if (requestCode == 212 && resultCode == RESULT_OK) {
            Bundle selectedFileOptions = data.getExtras();
            if (selectedFileOptions != null) {
                final int pickerType = selectedFileOptions.getInt("pickerTypeKey");
                final String filePath = selectedFileOptions.getString("directoryResultKey");

                if (filePath == null) {
                    // User did not select a file
                    return;
                }

                // determine type and act on the chosen file or directory
                switch (FileType.fromCode(pickerType)) {
                    case TYPE_FILE_CSV:
                        importCsv(filePath);
                        break;
                    case TYPE_FILE_DB:
                        restoreDb(filePath);
                        break;
                    case TYPE_FILE_SHARE_DB:
                    case TYPE_FILE_SHARE_CSV:
                        ((PasskeepApplication) getApplicationContext()).setSuppressLogout(true);
                        // Keeps the session alive while the share chooser is in front; onResume
                        // handles the flag when the user comes back.
                        shareInProgress = true;
                        startActivity(AndroidUtils.createShareIntent(filePath, getString(R.string.alert_title_share_backup), this));
                        break;
                    case TYPE_DIRECTORY_DB:
                        setDbLocation(filePath);
                        break;
                    case TYPE_DIRECTORY_CSV:
                        // Unlike the DB branch, this updates the label and preference inline, with
                        // the same effect as setDbLocation.
                        csvBackupLocation.setText(filePath);
                        AppPrefs.setCsvLocation(filePath, this);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Each parsed row is inserted as a new entry through the content provider. This method does no
     * matching against existing entries.
     */
    private void importCsv(String path) {
        ArrayList<Password> imported = CsvImporter.importCsv(path, this);
        for (int i = 0; i < imported.size(); i++) {
            Password current = imported.get(i);
            // A package name equal to the placeholder resource string is replaced by an empty
            // string before insertion.
            if (current.getPackageName().equals(getString(R.string.deprecated_message_placeholder_apk_package))) {
                current.setPackageName("");
            }
            getContentResolver().insert(PasswordContentProvider.PASSWORDS_URI, imported.get(i).toContentValues());
        }
    }

    private void setDbLocation(String path) {
        dbBackupLocation.setText(path);
        AppPrefs.setDbLocation(path, this);
    }

    private void restoreDb(String path) {
        // Both app flags are reset before the file is checked, so they change even when the
        // restore then fails.
        AppSettings.getInstance().setUpgradePending(false);

        AppSettings.getInstance().setFirstRun(true);
        if (new File(path).exists()) {
            boolean result = false;
            try {
                // An invalid backup shows the failure dialog and returns early, with no toast. An
                // IOException leaves result false and gives the failure toast.
                if (!DatabaseHelper.isValidBackup(path)) {
                    new RestoreFailedDialogFragment().show(getFragmentManager(), "restoreFailedDialog");
                    return;
                }
                result = DatabaseHelper.importDatabase(path, this);
            } catch (IOException e) {
                e.printStackTrace();
            }
            Toast.makeText(this, result ? getString(R.string.toast_message_restore_success) : getString(R.string.toast_message_restore_failed), Toast.LENGTH_SHORT).show();
            if (result) {
                // reopen db and notify changes
                DatabaseHelper.getInstance(getApplicationContext()).reopen(getApplicationContext());
                getContentResolver().notifyChange(PasswordContentProvider.PASSWORDS_URI, null);
                getContentResolver().notifyChange(PasswordContentProvider.FILTER_CATEGORIES_URI, null);
                finish();
            }
        } else {
            Toast.makeText(this, getString(R.string.toast_message_restore_failed), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onTimeSelected(String time) {
        if (time != null && backupTimeValue != null) {
            // format time to have 0 in front
            String[] timePieces = time.split(":");
            String hour = timePieces[0];
            String minute = timePieces[1];
            // format hour (i.e. 20:30)
            if (hour.length() == 1)
                hour = "0" + hour;
            backupTimeValue.setText(hour + ":" + minute);
        }
    }

    @Override
    public void onMaxBackupsSet(String max) {
        if (max != null && backupMaxValue != null) {
            // For example, "5" is shown as is, while "0" is replaced by the unlimited label.
            if (max.equals("0")) {
                // Given that '0' in this list indicates unlimited we show 'unlimited' to user
                max = getString(R.string.pref_default_backup_amount_unlimited);
            }
            backupMaxValue.setText(max);
        }
    }

    @Override
    public void onFrequencySelected(String frequency) {
        if (frequency != null && backupFrequencyValue != null) {
            backupFrequencyValue.setText(frequency);
        }
    }

    @Override
    public void onInputEntered(String enteredText, int dialogType) {
        if(dialogType == 3) {
            // For a DB backup the entered text is read as an outcome: Boolean.valueOf gives
            // success only for "true" in any letter case.
            Toast.makeText(this, Boolean.valueOf(enteredText) ? getString(R.string.toast_message_backup_success) : getString(R.string.toast_message_backup_fail), Toast.LENGTH_SHORT).show();
        } else if(dialogType == 4) {
            // For a CSV backup the entered text is the file name, and the export runs in
            // CsvBackupTask.
            new CsvBackupTask(BackupRestoreActivity.this, enteredText).execute();
        }
    }

    @Override
    public void onEntryCancelled() {}
}
