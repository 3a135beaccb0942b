/*
 * Shows a single-button alert saying the restore failed, likely because of a wrong master key,
 * themed to match the app's light or dark preference.
 */
package eu.selvoza.passkeep.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import eu.selvoza.passkeep.R;
import eu.selvoza.passkeep.helpers.AppPrefs;

/**
 * Alert to notify user the database restore has failed probably due to incorrect master key
 */
public class RestoreFailedDialogFragment extends DialogFragment {

    public RestoreFailedDialogFragment() {
        super();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The theme follows AppPrefs.isDarkTheme at creation time. The OK button only dismisses
        // the dialog and reports nothing back.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                AppPrefs.isDarkTheme(getActivity()) ? R.style.AlertDialog_Theme_Dark : R.style.AlertDialog_Theme);

        builder.setTitle(getString(R.string.toast_message_restore_failed))
                .setMessage(R.string.alert_message_restore_failed_incorrect_masterkey)
                .setPositiveButton(R.string.alert_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        return builder.create();
    }
}
