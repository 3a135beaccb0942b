/*
 * Shows a number picker for the maximum number of backups to keep, from 0 to 50, where 0 is shown
 * with the "unlimited" label. Confirming writes the choice to AppPrefs and reports it to the
 * hosting activity, which must implement Listener because onAttach casts it.
 */
package eu.selvoza.passkeep.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.NumberPicker;

import eu.selvoza.passkeep.R;
import eu.selvoza.passkeep.helpers.AppPrefs;

/**
 * Max number of backups
 */

public class MaxBackupsDialog extends DialogFragment {

    private Listener listener;
    public static final String TAG = MaxBackupsDialog.class.getSimpleName();

    public MaxBackupsDialog() {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the activity does not implement Listener.
        listener = (Listener) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // get the dialogs custom layout
        View promptView = getActivity().getLayoutInflater().inflate(R.layout.dialog_max_backups, null);

        // The labels are indexed by picker value: 51 entries cover 0 to 50. Value 7 shows "7", and
        // value 0 shows the unlimited string.
        String[] displayed = new String[51];
        for (int i = 0; i < displayed.length; i++) {
            if (i == 0) {
                displayed[0] = getActivity().getString(R.string.pref_default_backup_amount_unlimited);
            } else {
                displayed[i] = String.valueOf(i);
            }
        }
        final NumberPicker picker = (NumberPicker) promptView.findViewById(R.id.max_backups_np);
        picker.setMinValue(0);
        picker.setMaxValue(50);
        picker.setDisplayedValues(displayed);
        // The stored preference is either the unlimited label or digits. The label maps to 0, and
        // any other text goes to Integer.parseInt.
        picker.setValue(AppPrefs.getMaxNumBackups(getActivity()).equals(getActivity().getString(R.string.pref_default_backup_amount_unlimited)) ? 0 : Integer.parseInt(AppPrefs.getMaxNumBackups(getActivity()))); // 0 is for unlimited

        return new AlertDialog.Builder(getActivity())
                .setView(promptView)
                .setTitle(getActivity().getString(R.string.title_max_backups))
                // save the chosen amount and notify the listener
                .setPositiveButton(R.string.alert_btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // Saves the number as text, so choosing unlimited stores "0". On the next
                        // open that parses back to 0, the same as the label.
                        AppPrefs.setMaxNumBackups(String.valueOf(picker.getValue()), getActivity());
                        listener.onMaxBackupsSet(String.valueOf(picker.getValue()));
                    }
                })
                .setNegativeButton(R.string.alert_btn_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .create();
    }

    public interface Listener {
        void onMaxBackupsSet(String number);
    }
}
