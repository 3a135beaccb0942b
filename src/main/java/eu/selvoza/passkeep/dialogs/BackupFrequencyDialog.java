/*
 * Lets the user choose how often automatic backups run, from a single-choice list. The titles and
 * values arrays are parallel, so one index picks both the label shown and the value stored. On OK
 * the chosen value is saved, the backup alarm is cancelled and scheduled again, and the host
 * activity receives the chosen title.
 */
package eu.selvoza.passkeep.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import eu.selvoza.passkeep.R;
import eu.selvoza.passkeep.helpers.AppPrefs;
import eu.selvoza.passkeep.utils.BackupUtils;

import java.util.Arrays;

public class BackupFrequencyDialog extends DialogFragment {

	public static final String TAG = BackupFrequencyDialog.class.getSimpleName();

	public BackupFrequencyDialog() {
	}

	public interface BackupFrequencyListener {
		public void onFrequencySelected(final String text);
	}

	private BackupFrequencyListener callback;

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		callback = (BackupFrequencyListener) activity;
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		final String[] frequencyTitle = getActivity().getResources()
				.getStringArray(R.array.auto_backup_frequency_title);
		final String[] frequencyValue = getActivity().getResources()
				.getStringArray(R.array.auto_backup_frequency_value);

		// Finds the stored interval among the values; if it matches none, indexOf gives -1 and no
		// row starts checked.
		final int checkedItem = Arrays.asList(frequencyValue).indexOf(
				AppPrefs.getAutoBackupInterval(getActivity()));

		return new AlertDialog.Builder(getActivity())
				.setSingleChoiceItems(frequencyTitle, checkedItem, null)
				.setTitle(getActivity().getString(R.string.title_max_backups))
				.setPositiveButton(R.string.alert_btn_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(
									final DialogInterface dialog,
									final int which) {
								dialog.dismiss();
								// The choice is read from the list view at click time, because the
								// single-choice items have no listener of their own.
								final int checkedItemPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
								// Nothing picked: the stored interval stays as it is.
								if (checkedItemPosition < 0) return;
								//update interval
								AppPrefs.setAutoBackupInterval(frequencyValue[checkedItemPosition], getActivity());
								//cancel then reschedule backup with new interval
								BackupUtils.cancelBackupAlarm(getActivity());
								// Cancels the alarm, then schedules it again with the stored
								// backup time, after the new interval has been saved.
								BackupUtils.scheduleBackupAlarm(AppPrefs.getAutoBackupDate(getActivity()), getActivity());
								// The host gets the label at the same index, not the stored value.
								callback.onFrequencySelected(frequencyTitle[checkedItemPosition]);
							}
						})
				.setNegativeButton(R.string.alert_btn_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(
									final DialogInterface dialog,
									final int id) {
								dialog.cancel();
							}
						}).create();
	}
}
