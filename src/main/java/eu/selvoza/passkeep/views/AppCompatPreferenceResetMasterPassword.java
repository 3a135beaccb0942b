/*
 * Changes the master password from a preference click, using a dialog built in onClick rather than
 * DialogPreference's own dialog. The three TextInputLayouts are inflated and kept in fields. A
 * positive-button handler then checks, in order, the new password's length, blank fields, the old
 * password against AppSettings, and the confirmation. On success it hashes the new password,
 * updates AppSettings, the saved master data and the database, notifies the OnResetListener and
 * closes the dialog. A failed check puts an error on one field and leaves the dialog open.
 */
package eu.selvoza.passkeep.views;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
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

public class AppCompatPreferenceResetMasterPassword extends DialogPreference {

    /**
     * Set on each onClick from the newly inflated layout; the positive-button handler reads them.
     */
    private TextInputLayout oldPasskeyLayout, newPasskeyLayout, confirmPasskeyLayout;
    /**
     * Optional; when it is null, a successful reset notifies no one.
     */
    private OnResetListener resetListener;

    public void setResetListener(OnResetListener listener) {
        this.resetListener = listener;
    }

    public AppCompatPreferenceResetMasterPassword(Context context, AttributeSet attrs) {
        super(context, attrs);
        // onClick inflates this same layout itself for the dialog it builds.
        setDialogLayoutResource(R.layout.preference_reset_masterkey);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onClick() {
        // A new view is inflated on every click, so each dialog starts with empty fields.
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.preference_reset_masterkey, null);

        // bind layouts
        this.oldPasskeyLayout = (TextInputLayout) view.findViewById(R.id.tilOldPasskey);
        this.newPasskeyLayout = (TextInputLayout) view.findViewById(R.id.tilNewPasskey);
        this.confirmPasskeyLayout = (TextInputLayout) view.findViewById(R.id.tilConfirmPasskey);

        // create a new dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // The positive button gets a null listener here; its real handler is attached after show.
        builder.setTitle(R.string.pref_title_rename_masterkey)
                .setView(view)
                .setPositiveButton(R.string.alert_btn_ok, null)
                .setNegativeButton(R.string.alert_btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                });

        // show has to run before getButton below can return the positive button.
        final AlertDialog dialog = builder.create();
        dialog.show();

        // The keyboard opens with the dialog; the handler hides it again once a complete set of
        // checks passes.
        ViewHelper.toggleKeyboard(true, getContext());

        // The View listener set on the button itself replaces AlertDialog's own click handling,
        // which would dismiss the dialog even when a check fails.
        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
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
                                    // password is kept in AppSettings and passed along with the
                                    // old one to DatabaseHelper.changePassword.
                                    AppPrefs.saveMaster(masterKeyData.toJson(), getContext().getApplicationContext());

                                    // update the database for the new password
                                    DatabaseHelper.changePassword(oldPass, newPass, getContext().getApplicationContext());
                                    // Notified only after the settings, preferences and database
                                    // are updated, and before the dialog closes.
                                    if (resetListener != null)
                                        resetListener.onReset();

                                    // Dismissed only on success; a failed check or a caught
                                    // exception leaves the dialog open.
                                    dialog.dismiss();

                                } catch (NoSuchAlgorithmException e) {
                                    e.printStackTrace();
                                } catch (InvalidKeySpecException e) {
                                    e.printStackTrace();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // Runs whether saving succeeded or threw, so after an exception
                                // the dialog stays open with the keyboard hidden.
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
                    // Covers both an empty new field and one with fewer than 6 characters.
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

    /**
     * Called after a successful reset, once the new password is saved.
     */
    public interface OnResetListener {
        void onReset();
    }
}
