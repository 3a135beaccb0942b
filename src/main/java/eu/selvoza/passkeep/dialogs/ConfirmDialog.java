/*
 * Asks the user to confirm sharing or restoring a backup file before the host activity acts on it.
 * newInstance packs the file name and a file type code into the arguments, and onCreate unpacks
 * them. onCreateDialog then picks the title, message and button text from the type. Both buttons
 * report to the host through onConfirmed.
 */
package eu.selvoza.passkeep.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import eu.selvoza.passkeep.R;
import eu.selvoza.passkeep.utils.FileType;

public class ConfirmDialog extends DialogFragment {

	public static final String TAG = ConfirmDialog.class.getSimpleName();

	/**
	 * Positive gives the file name with true, and Cancel gives null with false; cancelling with
	 * back or an outside tap does not call it.
	 */
	public interface ConfirmListener {
		//NOTE: This confirm has 2 meanings, it can be a positive or cancel button pressed
		public void onConfirmed(final String fileName, final boolean confirmed);
	}

	private ConfirmListener callback;

	private FileType pickerType;
	private String fileName;

	public ConfirmDialog() {

	}

	public static ConfirmDialog newInstance(final int keyPickerCode, final String filename) {
		final Bundle args = new Bundle();
		// The file name is stored under the TAG key, and onCreate reads it back with that same
		// key.
		args.putString(TAG, filename);
		args.putInt("keyPickerType", keyPickerCode);
		final ConfirmDialog fragment = new ConfirmDialog();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		callback = (ConfirmListener) activity;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.fileName = getArguments().getString(TAG);
		this.pickerType = FileType.fromCode(getArguments().getInt("keyPickerType"));
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {

		String title = "", message = "", btnOk = "";

		// The database and CSV share types use the same strings; any type not listed leaves the
		// title, message and button text empty.
		switch (pickerType) {
		case TYPE_FILE_SHARE_DB:
		case TYPE_FILE_SHARE_CSV:
			title = getString(R.string.alert_title_confirm_db_share);
			message = getString(R.string.alert_message_share_file, fileName);
			btnOk = getString(R.string.alert_btn_share);
			break;
		case TYPE_FILE_DB:
			title = getString(R.string.title_confirm_db_restore);
			message = getString(R.string.alert_message_selected_file, fileName);
			btnOk = getString(R.string.alert_btn_restore);
			break;
		case TYPE_FILE_CSV:
			title = getString(R.string.title_confirm_csv_restore);
			message = getString(R.string.alert_message_selected_file, fileName);
			btnOk = getString(R.string.alert_btn_restore);
			break;
		}

		return new AlertDialog.Builder(getActivity())
				.setTitle(title)
				.setMessage(message)
				.setCancelable(true)
				.setPositiveButton(btnOk,
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
												final int id) {
								callback.onConfirmed(fileName, true);
								dialog.dismiss();
							}
						})
				.setNegativeButton(R.string.alert_btn_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
												final int id) {
								// Cancel passes null instead of the file name, so a listener must
								// check confirmed before it uses the name.
								callback.onConfirmed(null, false);
								dialog.cancel();
							}
						}).create();
	}
}
