/*
 * Shows a warning about restoring a database, with a don't-show-again checkbox that writes the
 * restore-warning preference as soon as it is toggled. OK only dismisses the dialog, so the
 * preference change does not wait for it. The fragment also carries a click handler that opens
 * changelog, help or contact links.
 */
package eu.selvoza.passkeep.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import eu.selvoza.passkeep.R;
import eu.selvoza.passkeep.helpers.AppPrefs;
import eu.selvoza.passkeep.utils.AndroidUtils;

public class RestoreWarningDialog extends DialogFragment implements View.OnClickListener {

	public static final String TAG = RestoreWarningDialog.class.getSimpleName();

	public RestoreWarningDialog() {

	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {

		final View inflateView = getActivity().getLayoutInflater().inflate(R.layout.dialog_restore_warning, null);

		final CheckBox checkbox = (CheckBox) inflateView
				.findViewById(R.id.cbx_dont_show_again);
		// The preference is written on every toggle, so unticking the box again sets it back to
		// true even before OK is pressed.
		checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton buttonView,
										 final boolean isChecked) {
				// show the warning again only while unchecked
				if (isChecked) {
					AppPrefs.setDbRestoreWarning(false,
							getActivity());
				} else {
					AppPrefs.setDbRestoreWarning(true,
							getActivity());
				}
			}
		});

		return new AlertDialog.Builder(getActivity()).setTitle(R.string.alert_title_restore_warning).setView(inflateView)
				.setPositiveButton(getString(R.string.alert_btn_ok), new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						// dismiss() goes through the fragment, so the fragment is removed along
						// with its dialog.
						dismiss();
					}
				}).create();
	}

	@Override
	public void onClick(final View v) {
		// Picks a link by view id and opens it through AndroidUtils.openUrl; other ids do nothing.
		switch (v.getId()) {
		case R.id.changelogBtn:
			AndroidUtils.openUrl(getActivity().getString(R.string.passkeep_url_changelog), getActivity());
			break;
		case R.id.helpFaqBtn:
			AndroidUtils.openUrl(getActivity().getString(R.string.passkeep_url_help), getActivity());
			break;
		case R.id.contactBtn:
			AndroidUtils.openUrl(getActivity().getString(R.string.passkeep_url_contact), getActivity());
			break;
		}
	}
}
