/*
 * Changes the master password through DialogPreference's own dialog, inflated from the layout set
 * in the constructor. onPrepareDialogBuilder sets the title and buttons, and onBindDialogView
 * stores the three TextInputLayouts and recolors their text. showDialog then replaces the positive
 * button's handler so that a failed check keeps the dialog open. The handler checks the new
 * password's length, blank fields, the old password against AppSettings and the confirmation. It
 * then saves the hashed data, AppSettings and the database, turns fingerprint login off and
 * notifies the OnResetListener.
 */
package eu.selvoza.passkeep.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import eu.selvoza.passkeep.R;
import eu.selvoza.passkeep.db.DatabaseHelper;
import eu.selvoza.passkeep.helpers.AppPrefs;
import eu.selvoza.passkeep.helpers.AppSettings;
import eu.selvoza.passkeep.helpers.PasswordHasher;
import eu.selvoza.passkeep.helpers.ViewHelper;
import eu.selvoza.passkeep.model.MasterKeyData;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import org.json.JSONException;

public class PreferenceResetMasterPassword extends DialogPreference {

    /**
     * Filled by onBindDialogView, which DialogPreference calls before the dialog is shown, so the
     * positive-button handler can read them.
     */
    private TextInputLayout oldPasskeyLayout, newPasskeyLayout, confirmPasskeyLayout;
    /**
     * Optional; when it is null, a successful reset notifies no one.
     */
    private OnResetListener resetListener;

    public void setResetListener(OnResetListener listener) {
        this.resetListener = listener;
    }

    public PreferenceResetMasterPassword(Context context, AttributeSet attrs) {
        super(context, attrs);
        // DialogPreference inflates this layout for each dialog and passes the view to
        // onBindDialogView.
        setDialogLayoutResource(R.layout.preference_reset_masterkey);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

        // create a new dialog
        builder.setTitle(R.string.pref_title_rename_masterkey);
        // A null listener here replaces the one DialogPreference set, and showDialog later gives
        // the button its own View listener.
        builder.setPositiveButton(R.string.alert_btn_ok, null);
        builder.setNegativeButton(R.string.alert_btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The keyboard is hidden before cancel so it does not stay up after the dialog
                // goes away.
                ViewHelper.toggleKeyboard(false, getContext());
                dialogInterface.cancel();
            }
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    protected void showDialog(Bundle bundle) {
        // super.showDialog builds and shows the dialog, so getDialog and its buttons exist only
        // after this call.
        super.showDialog(bundle);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Window window = getDialog().getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }

        // The keyboard opens with the dialog; the handler below hides it again once a complete set
        // of checks passes.
        ViewHelper.toggleKeyboard(true, getContext());

        // The cast holds because DialogPreference builds a framework android.app.AlertDialog, the
        // type imported here.
        AlertDialog alertDialog = (AlertDialog) getDialog();
        Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // A View listener on the button itself replaces AlertDialog's own click handling, which
        // would dismiss the dialog even when a check fails.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // the new password must be at least 6 characters
                if (!TextUtils.isEmpty(newPasskeyLayout.getEditText().getText()) && newPasskeyLayout.getEditText().getText().length() >= 6) {

                    // validate fields are not empty
                    if (validateLayouts(oldPasskeyLayout, newPasskeyLayout, confirmPasskeyLayout)) {

                        // Reached only when the new field holds at least 6 characters and no field
                        // is blank. For example, a 5-character new password stops at the short-key
                        // error. A 6-character one with an empty confirm field gets the
                        // blank-password error on the confirm field.
                        String oldPass = oldPasskeyLayout.getEditText().getText().toString();
                        String newPass = newPasskeyLayout.getEditText().getText().toString();

                        // check if the old password fields text matches current master password (old password)
                        if (oldPass.equals(AppSettings.getInstance().getMasterPassword())) {

                            // validate new passwords fields match
                            if (newPass.equals(confirmPasskeyLayout.getEditText().getText().toString())) {
                                // Only the old and confirm fields have their error display turned
                                // off here.
                                oldPasskeyLayout.setErrorEnabled(false);
                                confirmPasskeyLayout.setErrorEnabled(false);

                                try {
                                    // Hashing comes before anything is saved. If it throws, the
                                    // master password, the preferences and the database stay as they were.
                                    MasterKeyData masterKeyData = new MasterKeyData(PasswordHasher.hash(newPass), "", "");

                                    // save the new master pass key
                                    AppSettings.getInstance().setMasterPassword(newPass);
                                    // The hashed data goes to AppPrefs, while the plain new
                                    // password stays in AppSettings and is passed along with the
                                    // old one to DatabaseHelper.changePassword.
                                    AppPrefs.saveMaster(masterKeyData.toJson(), getContext().getApplicationContext());

                                    // update the database for the new password
                                    DatabaseHelper.changePassword(oldPass, newPass, getContext().getApplicationContext());

                                    // disable fingerprint authentication
                                    AppPrefs.setFingerprintAuthEnabled(false, getContext());

                                    // Notified after the database and fingerprint setting are
                                    // updated, and before the dialog closes.
                                    if (resetListener != null)
                                        resetListener.onReset();

                                    // Dismissed only on success; a failed check or a caught
                                    // exception leaves the dialog open.
                                    getDialog().dismiss();

                                } catch (NoSuchAlgorithmException | InvalidKeySpecException | JSONException e) {
                                    e.printStackTrace();
                                }
                                // Runs whether saving succeeded or threw, so after an exception
                                // the dialog is still open with the keyboard hidden.
                                ViewHelper.toggleKeyboard(false, getContext());

                            } else {
                                confirmPasskeyLayout.setError(getContext().getString(R.string.error_passwords_dont_match));
                            }

                        } else {
                            // Reached when the old field is filled but differs from the master
                            // password held in AppSettings.
                            oldPasskeyLayout.setError(getContext().getString(R.string.error_invalid_password));
                        }

                    } else {
                        // the new password is filled in, so the blank one is the old or the confirm field
                        (TextUtils.isEmpty(oldPasskeyLayout.getEditText().getText()) ? oldPasskeyLayout : confirmPasskeyLayout)
                                .setError(getContext().getString(R.string.error_blank_password));
                    }

                } else {
                    // Covers both an empty new field and one shorter than 6 characters.
                    newPasskeyLayout.setError(getContext().getString(R.string.error_short_master_key));
                }
            }
        });
    }

    /**
     * The && chain stops at the first layout that validateNotEmpty rejects, so later layouts are
     * not checked in that call.
     */
    private boolean validateLayouts(TextInputLayout layout1, TextInputLayout layout2, TextInputLayout layout3) {
        return (ViewHelper.validateNotEmpty(layout1, getContext().getResources().getString(R.string.error_blank_password), getContext()) &&
                ViewHelper.validateNotEmpty(layout2, getContext().getResources().getString(R.string.error_blank_password), getContext()) &&
                ViewHelper.validateNotEmpty(layout3, getContext().getResources().getString(R.string.error_blank_password), getContext()));
    }

    @Override
    public void onBindDialogView(View view) {
        // bind layouts
        this.oldPasskeyLayout = (TextInputLayout) view.findViewById(R.id.tilOldPasskey);
        this.newPasskeyLayout = (TextInputLayout) view.findViewById(R.id.tilNewPasskey);
        this.confirmPasskeyLayout = (TextInputLayout) view.findViewById(R.id.tilConfirmPasskey);

        // get the hint colors of the old passkey field
        ColorStateList hintTextColors = oldPasskeyLayout.getEditText().getHintTextColors();

        // use them as text colors of all three fields
        oldPasskeyLayout.getEditText().setTextColor(hintTextColors);
        newPasskeyLayout.getEditText().setTextColor(hintTextColors);
        confirmPasskeyLayout.getEditText().setTextColor(hintTextColors);

        super.onBindDialogView(view);
    }

    /**
     * Called after a successful reset, once the new password is saved and fingerprint login is
     * turned off.
     */
    public interface OnResetListener {
        void onReset();
    }
}
