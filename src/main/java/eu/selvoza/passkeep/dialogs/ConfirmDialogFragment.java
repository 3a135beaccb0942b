/*
 * Builds a confirmation alert whose title, message and button labels are chosen by an integer
 * dialog type, and reports the user's choice to an OnConfirmListener. newInstance packs the item
 * name and the type into the arguments, plus a delete-both flag for category deletion only.
 * onCreate reads the name and type back, and onCreateDialog picks the strings. The listener comes
 * from the host activity in onAttach unless that activity is SettingsActivity, in which case
 * setListener must supply it before a button is pressed. Positive and negative clicks call the
 * listener, while the neutral button, back press and outside touch close the dialog without
 * calling it.
 */
package eu.selvoza.passkeep.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import eu.selvoza.passkeep.R;
import eu.selvoza.passkeep.activities.SettingsActivity;

/**
 * Dialog fragment for confirming an action e.g. deletion of an item,
 * with a callback on confirmation
 */
public class ConfirmDialogFragment extends DialogFragment {

    private String itemName;

    public static final String TAG = ConfirmDialogFragment.class.getSimpleName();

    /**
     * The item name is stored with TAG as its key. The delete-both flag is written only for
     * CATEGORY_DELETE_DIALOG, so its presence in the arguments later marks a category deletion in
     * the positive-button handler. For any other type clearDatabase is ignored.
     */
    public static ConfirmDialogFragment newInstance(String itemName, int dialogType, boolean clearDatabase) {
        Bundle bundle = new Bundle();
        bundle.putString(TAG, itemName);
        bundle.putInt(DIALOG_TYPE_KEY, dialogType);
        if (dialogType == CATEGORY_DELETE_DIALOG) {
            bundle.putBoolean(DELETE_BOTH_KEY, clearDatabase);
        }
        ConfirmDialogFragment fragment = new ConfirmDialogFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Dialog type codes matched in onCreateDialog; any other value leaves the title, message and
     * positive label as empty strings.
     */
    public static final int PASSWORD_DELETE_DIALOG = 0x01;
    public static final int CATEGORY_DELETE_DIALOG = 0x02;
    public static final int DISCARD_CHANGES_DIALOG = 0x03;
    public static final int ENABLE_OVERLAPP_DIALOG = 0x04;
    public static final int ACCESSIBILITY_SETTINGS_DIALOG = 0x05;
    public static final int DISCARD_ENTRY_DIALOG = 0x06;
    public static final int SELF_DESTRUCT_DIALOG = 0x07;

    private static final String DIALOG_TYPE_KEY = "dialogTypeKey";
    private static final String DELETE_BOTH_KEY = "deleteBothKey";

    public interface OnConfirmListener {
        void onConfirm(String itemName, boolean positive, int dialogType);
    }

    private OnConfirmListener listener;
    private int dialogType;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // SettingsActivity is skipped, so a fragment hosted there has no listener until
        // setListener is called. Any other host must implement OnConfirmListener or the cast
        // throws ClassCastException.
        if (!(activity instanceof SettingsActivity)) {
            listener = (OnConfirmListener) activity;
        }
    }

    public void setListener(OnConfirmListener listener) {
        this.listener = listener;
    }

    public ConfirmDialogFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads back the values newInstance stored; getArguments() is dereferenced directly, so
        // the fragment must be created with arguments.
        this.itemName = getArguments().getString(TAG);
        this.dialogType = getArguments().getInt(DIALOG_TYPE_KEY);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = "";
        String message = "";
        String positiveBtnText = "";
        boolean isNeutralButton = false;
        switch (dialogType) {
            case PASSWORD_DELETE_DIALOG:
                title = getString(R.string.alert_title_delete_item, itemName);
                message = getString(R.string.alert_message_delete_password_confirm, itemName);
                positiveBtnText = getString(R.string.action_delete);
                break;
            case CATEGORY_DELETE_DIALOG:
                title = getString(R.string.alert_title_delete_item, itemName);
                // True only when newInstance received clearDatabase = true for this type, and it
                // selects the alternative message text.
                boolean deleteBoth = getArguments().containsKey(DELETE_BOTH_KEY) && getArguments().getBoolean(DELETE_BOTH_KEY);
                if (deleteBoth) {
                    message = getString(R.string.alert_message_confirm_category_and_pas_delete);
                } else {
                    message = getString(R.string.alert_message_confirm_category_delete);
                }
                positiveBtnText = getString(R.string.action_delete);
                break;
            case DISCARD_ENTRY_DIALOG:
                title = getString(R.string.alert_title_discard_entry);
                message = getString(R.string.alert_message_discard_entry);
                positiveBtnText = getString(R.string.alert_btn_discard);
                break;
            case DISCARD_CHANGES_DIALOG:
                title = getString(R.string.alert_title_unsaved_changes);
                message = getString(R.string.alert_message_save_changes);
                positiveBtnText = getString(R.string.action_save);
                break;
            case ENABLE_OVERLAPP_DIALOG:
                title = getString(R.string.alert_title_grant_permissions);
                message = getString(R.string.alert_message_grant_draw_overapps_permission);
                positiveBtnText = getString(R.string.alert_btn_grant_permissions);
                break;
            case ACCESSIBILITY_SETTINGS_DIALOG:
                title = getString(R.string.alert_title_grant_permissions);
                message = getString(R.string.alert_message_grant_draw_overapps_autofill_permission);
                positiveBtnText = getString(R.string.alert_btn_grant_permissions);
                break;
            case SELF_DESTRUCT_DIALOG:
                title = getString(R.string.alert_title_self_destruct);
                message = getString(R.string.alert_message_self_destruct_activated);
                positiveBtnText = getString(R.string.alert_btn_ok);
                break;
        }

        // For the two discard types the negative button is repurposed. DISCARD_ENTRY_DIALOG puts
        // Save there, since its positive button is Discard. DISCARD_CHANGES_DIALOG puts Discard
        // there, since its positive button is Save. Both also get a neutral Cancel so the user can
        // back out without either outcome.
        String negativeBtnText = getString(R.string.alert_btn_cancel);
        if (dialogType == DISCARD_ENTRY_DIALOG) {
            negativeBtnText = getString(R.string.action_save);
            isNeutralButton = true;
        } else if (dialogType == DISCARD_CHANGES_DIALOG) {
            negativeBtnText = getString(R.string.alert_btn_discard);
            isNeutralButton = true;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(positiveBtnText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // For a category dialog the first listener argument carries the
                        // delete-both flag as the text "true" or "false" instead of an item name;
                        // for every other type it is null. Example: newInstance("Work",
                        // CATEGORY_DELETE_DIALOG, true) leads to onConfirm("true", true,
                        // CATEGORY_DELETE_DIALOG).
                        if (getArguments().containsKey(DELETE_BOTH_KEY)) {
                            if (getArguments().getBoolean(DELETE_BOTH_KEY)) {
                                listener.onConfirm(String.valueOf(true), true, dialogType);
                            } else {
                                listener.onConfirm(String.valueOf(false), true, dialogType);
                            }
                        } else {
                            listener.onConfirm(null, true, dialogType);
                        }
                        Log.e(TAG, "Positive button clicked: complete listener is null: " + (listener == null));
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(negativeBtnText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reports a negative answer. For the discard types this is Save or Discard
                        // rather than a plain cancel, so the listener has to read positive=false
                        // together with dialogType.
                        listener.onConfirm(null, false, dialogType);
                        dialog.cancel();
                    }
                });
        if (isNeutralButton) {

            // The neutral Cancel only cancels the dialog and never reaches the listener.
            builder.setNeutralButton(getString(R.string.alert_btn_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
        }

        return builder.create();
    }
}
