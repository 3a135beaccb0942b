/*
 * Shows a full-screen, non-cancellable dialog while the legacy database is imported into the app's
 * "passkeep" database path and then decrypted. onCreate locks the activity to portrait and retains
 * the fragment across configuration changes. onStart runs the import and, on success, hands the
 * opened database to DatabaseHelper.decryptLegacyDatabase with a callback that dismisses the
 * dialog. An import failure or an IOException dismisses it at once, and each dismissal is
 * forwarded to the host activity through OnDismissListener.
 */
package eu.selvoza.passkeep.dialogs;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import eu.selvoza.passkeep.R;
import eu.selvoza.passkeep.db.DatabaseHelper;

import java.io.IOException;

/**
 * Full screen dialog which imports the database from the restore path and upgrades it,
 * dismissing itself once the upgrade is complete or the import has failed
 */
public class DatabaseUpgradeDialogFragment extends DialogFragment {

    public static final String TAG = DatabaseUpgradeDialogFragment.class.getSimpleName();

    public interface OnUpgradeCompleteListener {
        void onUpgradeComplete();
    }

    public static DatabaseUpgradeDialogFragment newInstance(String type) {
        Bundle bundle = new Bundle();
        bundle.putString(TAG, type);
        DatabaseUpgradeDialogFragment fragment = new DatabaseUpgradeDialogFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement OnDismissListener, otherwise attaching throws
        // ClassCastException.
        listener = (OnDismissListener) activity;
    }

    private OnDismissListener listener;

    public interface OnDismissListener {
        void onDismissed(DialogInterface dialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setRetainInstance(true);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.FullScreenDialog);
        // The user cannot dismiss the dialog. The upgrade-complete callback dismisses it, or a
        // failed import does.
        setCancelable(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            if (DatabaseHelper.importDatabase(getActivity().getDatabasePath("passkeep").getPath(), getActivity())) {
                DatabaseHelper.decryptLegacyDatabase(DatabaseHelper.getInstance(getActivity()).getDatabase(getActivity().getApplicationContext()), new OnUpgradeCompleteListener() {
                    @Override
                    public void onUpgradeComplete() {
                        // The completion callback may run when the dialog no longer exists, so it
                        // checks for a live dialog before dismissing.
                        if (getDialog() != null) {
                            getDialog().dismiss();
                        }
                    }
                });
            } else {
                // On import failure a toast is shown and the dialog is dismissed.
                Toast.makeText(getActivity(), getString(R.string.toast_message_restore_failed), Toast.LENGTH_SHORT).show();
                dismiss();
            }
        } catch (IOException e) {
            e.printStackTrace();
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_database_upgrade, container, false);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The host hears of every dismissal, whether it follows a finished upgrade or a failed
        // import, with no value telling the two apart.
        listener.onDismissed(dialog);
    }

}
