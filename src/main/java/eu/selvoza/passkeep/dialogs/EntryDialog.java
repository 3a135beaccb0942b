/*
 * Shows a one-field text dialog whose title, button label and confirm action depend on an integer
 * type passed to newInstance: 1 and 2 for category create and rename, 3 and 4 for database and CSV
 * backup, and 5 for a new folder. The hosting activity must implement Listener, because onAttach
 * casts it; confirmed input goes out through onInputEntered and a cancel through onEntryCancelled.
 * The text value travels in the arguments Bundle under "userInputKey" and is saved back under that
 * same key on recreation, so onCreateDialog prefers saved text over the initial value. The
 * positive button's working click handler is attached in onShow, which lets empty input show an
 * error without closing the dialog.
 */
package eu.selvoza.passkeep.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import eu.selvoza.passkeep.R;
import eu.selvoza.passkeep.db.DatabaseHelper;
import eu.selvoza.passkeep.helpers.AppPrefs;
import eu.selvoza.passkeep.helpers.ViewHelper;

import java.io.File;
import java.io.IOException;

public class EntryDialog extends DialogFragment {

    /**
     * Also serves as the Bundle key under which newInstance stores the dialog type.
     */
    public static final String TAG = EntryDialog.class.getSimpleName();
    private Listener listener;
    /**
     * Read from the arguments in onCreate. In onCreateDialog it selects the title, the button
     * text, the initial cursor position and the branch taken on confirm.
     */
    private int dialogType;
    /**
     * Assigned in onCreateDialog and read later by onSaveInstanceState and by the positive button
     * handler.
     */
    private EditText inputField;


    /**
     * @param value      the value of the input field
     * @param dialogType type of dialog i.e create category, backup db etc
     * @return EntryDialog
     */
    public static EntryDialog newInstance(String value, int dialogType) {
        // A null value leaves "userInputKey" out of the Bundle. onCreateDialog then skips the
        // prefill, and for type 5 the confirm handler's containsKey check fails, so nothing is
        // sent and the dialog stays open.
        Bundle args = new Bundle();
        args.putInt(TAG, dialogType);
        if (value != null) // only add if not null
            args.putString("userInputKey", value);
        EntryDialog fragment = new EntryDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments exist only when the fragment was built through newInstance, so a bare
        // constructor call fails here.
        if (getArguments() == null)
            throw new NullPointerException("Dialog must have a dialog type passed to it to create title and message");

        // getInt returns 0 when the key is absent, and 0 matches no switch case, which leaves the
        // title and button text empty.
        dialogType = getArguments().getInt(TAG);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The typed text is written under the same key as the initial argument, so after
        // recreation the user's edit wins over the original value.
        outState.putString("userInputKey", inputField.getText().toString());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the activity does not implement Listener. The handlers
        // later call this field without a null check in some branches.
        listener = (Listener) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // No parent is given, because the AlertDialog supplies the container through setView.
        View dialogLayout = inflater.inflate(R.layout.dialog_single_entry, null, false);

        inputField = (EditText) dialogLayout.findViewById(R.id.et_dialog_value);

        // A non-null savedInstanceState means the dialog is being recreated, so the text saved in
        // onSaveInstanceState replaces any prefill.
        if (savedInstanceState != null) { // restores any text
            inputField.setText(savedInstanceState.getString("userInputKey"));
            // Places the cursor after the last restored character so typing continues at the end.
            if (!TextUtils.isEmpty(inputField.getText()))
                inputField.setSelection(inputField.getText().toString().length());

        } else {
            // type 5 (new folder) passes the parent path, not a default value
            if (getArguments().containsKey("userInputKey") && dialogType != 5) {
                inputField.setText(getArguments().getString("userInputKey"));
                // For backup dialogs the cursor sits before the first character. The other types
                // below put it after the last one.
                if (dialogType == 3 || dialogType == 4) { // db or csv backup
                    if (!TextUtils.isEmpty(inputField.getText()))
                        inputField.setSelection(0);

                } else {
                    if (!TextUtils.isEmpty(inputField.getText()))
                        inputField.setSelection(inputField.getText().toString().length());
                }
            }
        }

        // These empty strings stay in place for any type outside 1 to 5.
        String title = "";
        String positiveBtnTxt = "";
        switch (dialogType) {
            case 1: // create new category
                title = getString(R.string.title_category_new);
                positiveBtnTxt = getString(R.string.alert_btn_create);
                break;
            case 2: // rename category
                title = getString(R.string.action_rename_category);
                positiveBtnTxt = getString(R.string.alert_btn_rename);
                break;
            case 3: // db backup
                title = getString(R.string.alert_title_db_backup);
                positiveBtnTxt = getString(R.string.alert_btn_backup);
                break;
            case 4: // csv backup
                title = getString(R.string.alert_title_csv_backup);
                positiveBtnTxt = getString(R.string.alert_btn_backup);
                break;
            case 5: // create new folder
                title = getString(R.string.alert_title_new_folder);
                positiveBtnTxt = getString(R.string.alert_btn_ok);
                break;
        }

        // The positive button is given a null handler here. The real handler is attached in
        // onShow, so a failed check leaves the dialog open instead of auto-dismissing it. The
        // fragment's cancelable flag overrides the dialog's when shown, so it is cleared too.
        setCancelable(false);
        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setView(dialogLayout)
                .setCancelable(false)
                .setPositiveButton(positiveBtnTxt, null)
                .setNegativeButton(R.string.alert_btn_cancel,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The keyboard is hidden and the listener told before cancel(),
                                // while getActivity() is still attached.
                                ViewHelper.toggleKeyboard(false, getActivity());
                                listener.onEntryCancelled();
                                dialog.cancel();
                            }
                        }
                ).create();

        // ensure keyboard pops up when dialog is visible
        alertDialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        // getButton only returns the button once the dialog has been shown, so the click handler
        // has to be installed inside onShow.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {

                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE)
                        .setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                // Emptiness is the only check. On failure the error appears on the
                                // field and the dialog stays open, because the handler never calls
                                // dismiss on that path.
                                boolean fieldsOk = true;

                                if (TextUtils.isEmpty(inputField.getText())) {
                                    fieldsOk = false;
                                    inputField
                                            .setError(getString(R.string.error_cf_value_empty));
                                }

                                if (fieldsOk) {
                                    // db or csv backup: build the backup file path from the user input
                                    if ((dialogType == 3)
                                            || (dialogType == 4)) {
                                        boolean restoredOrBackupOk = true;

                                        File file;
                                        String path;
                                        if (dialogType == 3) {
                                            // Formats the backup file path from the configured
                                            // database folder and the typed name. file points at
                                            // the folder itself, not the backup file, so the
                                            // exists and mkdirs calls below prepare the directory.
                                            path = getActivity().getString(R.string.db_file_name, AppPrefs.getDbLocation(getActivity()), inputField.getText().toString());
                                            file = new File(AppPrefs.getDbLocation(getActivity()));

                                        } else { // csv
                                            // Same as the database case, but uses the CSV folder
                                            // preference and the csv_file_name format.
                                            path = getActivity().getString(R.string.csv_file_name, AppPrefs.getCsvLocation(getActivity()), inputField.getText().toString());
                                            file = new File(AppPrefs.getCsvLocation(getActivity()));
                                        }

                                        // create dirs if not exists
                                        if (!file.exists()) {
                                            // Creates the folder and any missing parents before
                                            // the backup is written into it.
                                            file.mkdirs();
                                        }

                                        if (dialogType == 3) { // db
                                            // db file save

                                            try {
                                                // The database copy runs right here on the click.
                                                // The listener then receives "true" or "false" as
                                                // text, not the path.
                                                restoredOrBackupOk = DatabaseHelper.backupDatabase(path, getActivity());
                                            } catch (IOException e) {
                                                restoredOrBackupOk = false;
                                                e.printStackTrace();
                                            } finally {
                                                // Runs in finally, so the listener still hears
                                                // "false" after an IOException and the dialog closes
                                                // either way.
                                                if (listener != null)
                                                    listener.onInputEntered(String.valueOf(restoredOrBackupOk), dialogType);
                                                dialog.dismiss();
                                            }

                                        } else { // csv file save
                                            // For CSV only the target path is reported. Writing
                                            // the file is left to the listener.
                                            listener.onInputEntered(path, dialogType);
                                            dialog.dismiss();

                                        }

                                    } else if (dialogType == 5) {
                                        if (getArguments() != null && getArguments().containsKey("userInputKey")) {
                                            // For type 5 the argument holds the parent directory,
                                            // not a default name; see the prefill guard above.
                                            File dir = new File(getArguments().getString("userInputKey"));
                                            // Joins the parent and the typed name with exactly one
                                            // slash. For example, "/a/b" plus "New" gives
                                            // "/a/b/New", and "/" plus "New" gives "/New", because
                                            // "/" already ends with a slash.
                                            String dirPath = dir.getAbsolutePath() + (dir.getAbsolutePath().endsWith("/") ? "" : "/") + inputField.getText().toString();
                                            if (listener != null) {
                                                listener.onInputEntered(dirPath, 5);
                                            }
                                            dialog.dismiss();
                                        }

                                    } else { // category dialogs
                                        // Category dialogs report the raw text together with the
                                        // type, so the listener can tell a create from a rename.
                                        listener.onInputEntered(inputField.getText()
                                                .toString(), dialogType);
                                        alertDialog.dismiss();
                                    }
                                }
                            }
                        });
            }
        });

        return alertDialog;

    }

    /**
     * Must be implemented by the hosting activity. onInputEntered carries the text, the backup
     * result or a path, depending on dialogType.
     */
    public interface Listener {
        void onInputEntered(String text, int dialogType);
        void onEntryCancelled();
    }
}
