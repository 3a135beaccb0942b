/*
 * Shows the About dialog: a version line, buttons that open changelog, help and contact links, a
 * community link and a donate screen. Every link opened through AndroidUtils.openUrl first sets
 * the application's suppress-logout flag to true, and onResume sets it back to false. The flag
 * therefore stays raised while the user is away in the opened page and is cleared when the
 * fragment resumes on return.
 */
package eu.selvoza.passkeep.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import eu.selvoza.passkeep.PasskeepApplication;
import eu.selvoza.passkeep.R;
import eu.selvoza.passkeep.activities.DonateActivity;
import eu.selvoza.passkeep.utils.AndroidUtils;

public class AboutDialog extends DialogFragment implements View.OnClickListener {

	public static final String TAG = AboutDialog.class.getSimpleName();

	public AboutDialog() {

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		final View inflateView = getActivity().getLayoutInflater().inflate(R.layout.dialog_about, null);
		final TextView appVersionTV = (TextView) inflateView.findViewById(R.id.appVersionTV);
		// The app_version string is a format with one argument, which is filled with the
		// passkeep_version string.
		appVersionTV.setText(getString(R.string.app_version, getString(R.string.passkeep_version)));

		final Button changelogBtn = (Button) inflateView.findViewById(R.id.changelogBtn);
		final Button helpBtn = (Button) inflateView.findViewById(R.id.helpFaqBtn);
		final Button contactBtn = (Button) inflateView.findViewById(R.id.contactBtn);
		final Button donateBtn = (Button) inflateView.findViewById(R.id.btn_donate);

		final RelativeLayout communityLayout = (RelativeLayout) inflateView.findViewById(R.id.rl_gplus_commnunity);

		// The community row has its own listener rather than the shared onClick below, but it
		// follows the same order: raise the flag, then open the link.
		communityLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				((PasskeepApplication) getActivity().getApplicationContext()).setSuppressLogout(true);
				AndroidUtils.openUrl(getActivity().getString(R.string.gplus_community_invite_link), getActivity());
			}
		});

		//Launch the donate activity when the donate button is clicked
		donateBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				startActivity(new Intent(getActivity(), DonateActivity.class));
				// Slides the donate screen in from the right while the current one stays put; it
				// has to come right after startActivity to apply to that launch.
				getActivity().overridePendingTransition(R.anim.activity_enter_from_right, R.anim.do_not_move);
			}
		});

		// These three buttons share the fragment's onClick, which picks the link by view id.
		changelogBtn.setOnClickListener(this);
		helpBtn.setOnClickListener(this);
		contactBtn.setOnClickListener(this);

		return new AlertDialog.Builder(getActivity())
				.setTitle(getActivity().getString(R.string.alert_title_about))
				.setView(inflateView).setPositiveButton(getString(R.string.alert_btn_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
												final int id) {
								dismiss();
							}
						}).create();
	}

	@Override
	public void onClick(final View v) {
		// Each case raises the flag before openUrl, so it is already set when the app is left; ids
		// other than these three do nothing.
		switch (v.getId()) {
			case R.id.changelogBtn:
				((PasskeepApplication) getActivity().getApplicationContext()).setSuppressLogout(true);
				AndroidUtils.openUrl(getActivity().getString(R.string.passkeep_url_changelog), getActivity());
				break;
			case R.id.helpFaqBtn:
				((PasskeepApplication) getActivity().getApplicationContext()).setSuppressLogout(true);
				AndroidUtils.openUrl(getActivity().getString(R.string.passkeep_url_help), getActivity());
				break;
			case R.id.contactBtn:
				((PasskeepApplication) getActivity().getApplicationContext()).setSuppressLogout(true);
				AndroidUtils.openUrl(getActivity().getString(R.string.passkeep_url_contact), getActivity());
				break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// restore suppressLogout to default after resuming
		((PasskeepApplication) getActivity().getApplicationContext()).setSuppressLogout(false);
	}
}
