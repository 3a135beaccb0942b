package eu.selvoza.passkeep.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;

import eu.selvoza.passkeep.R;
import eu.selvoza.passkeep.helpers.ViewHelper;
import eu.selvoza.passkeep.model.CustomField;

/**
 * This Dialog is used to add a custom field to an entry
 * or to edit an existing one.
 */
public class CustomFieldDialog extends DialogFragment implements CompoundButton.OnCheckedChangeListener {

    //log tag
    public static final String TAG = CustomFieldDialog.class.getSimpleName();

    //callback from this dialog to notify listeners of cfi change or creation
    public interface CustomFieldListener {
        /**
         * Gets the same CustomField instance passed in through the arguments, with its title,
         * value and password flag overwritten.
         */
        void onCustomFieldEdited(final CustomField customField);

        /**
         * Used only when no field was passed in, and carries just the raw entered values.
         */
        void onCustomFieldCreated(final String title, final String value, final boolean isPassword);
    }

    //instance of the callback for this dialog
    private CustomFieldListener listener;

    //this is the custom field which is being edited if they select a cfi from list to edit
    //if they are adding a new cfi then this will be null
    private CustomField customField;

    //layout for the entry title & value entries
    private TextInputLayout titleLayout;
    private TextInputLayout valueLayout;

    //radio buttons to select if the entry is to be a password field or just text field
    private RadioButton passwordRadio;
    private RadioButton textRadio;

    //watcher tinting the value by password strength while the password radio is selected
    private TextWatcher strengthWatcher;

    /**
     * The field may be null to add a new one. The key is still stored, but getParcelable then
     * gives null, so the dialog works in add mode.
     */
    public static CustomFieldDialog newInstance(final CustomField customField) {
        final Bundle args = new Bundle();
        args.putParcelable("cfKey", customField);
        final CustomFieldDialog fragment = new CustomFieldDialog();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The views are assigned in onCreateDialog, so this relies on that having run. The "keyKey"
     * entry holds the title text.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("textKey", textRadio.isChecked());
        outState.putBoolean("passwordKey", passwordRadio.isChecked());
        outState.putString("keyKey", titleLayout.getEditText().getText().toString());
        outState.putString("valueKey", valueLayout.getEditText().getText().toString());
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        listener = (CustomFieldListener) activity;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //if the customField is not null that means the user is selecting one to edit so assign it to variable for editing purposes
        if (getArguments() != null && getArguments().containsKey("cfKey")) {
            // Edits are written into this unparcelled instance, and that instance is what
            // onCustomFieldEdited receives.
            customField = getArguments().getParcelable("cfKey");
        }
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {

        //inflate layout
        final View customFieldView = ((LayoutInflater) getActivity().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_custom_field_entry, null, false);

        //find views
        textRadio = (RadioButton) customFieldView.findViewById(R.id.rb_text_entry);
        passwordRadio = (RadioButton) customFieldView.findViewById(R.id.rb_password_entry);
        titleLayout = (TextInputLayout) customFieldView.findViewById(R.id.til_custom_entry_key);
        valueLayout = (TextInputLayout) customFieldView.findViewById(R.id.til_custom_entry_value);

        //set listener
        textRadio.setOnCheckedChangeListener(this);
        // The listeners are attached before any setChecked call below. That way the initial radio
        // state already applies the masking and the strength watcher.
        passwordRadio.setOnCheckedChangeListener(this);

        //create reference to title & value entries to store user input text
        final EditText entryTitle = titleLayout.getEditText();
        final EditText entryValue = valueLayout.getEditText();

        //are we editing a row?
        if (customField != null) {
            // Checking the password radio fires onCheckedChanged, which attaches the strength
            // watcher. The setText calls below then trigger a tint on the value.
            if (customField.isPassword()) {
                textRadio.setChecked(false);
                passwordRadio.setChecked(true);
            } else {
                textRadio.setChecked(true);
                passwordRadio.setChecked(false);
            }
            if (entryTitle != null) entryTitle.setText(customField.getKey());
            if (entryValue != null) entryValue.setText(customField.getValue());
        }

        //restore the saved state after recreation
        if (savedInstanceState != null) {
            // Saved state overrides the argument values. The radios are restored before the text,
            // so a restored password value gets masked and tinted.
            textRadio.setChecked(savedInstanceState.getBoolean("textKey"));
            passwordRadio.setChecked(savedInstanceState.getBoolean("passwordKey"));
            if (entryValue != null) {
                entryValue.setText(savedInstanceState.getString("valueKey"));
            }
            if (entryTitle != null) {
                entryTitle.setText(savedInstanceState.getString("keyKey"));
            }
            if (entryTitle != null && !TextUtils.isEmpty(entryTitle.getText())) {
                // This puts the cursor after the restored title.
                entryTitle.setSelection(entryTitle.getText().toString().length());
            }
        } else {
            // On first creation the radios follow the edited field. A new field defaults to text.
            if (customField != null) {
                //edit state
                passwordRadio.setChecked(customField.isPassword());
                textRadio.setChecked(!customField.isPassword());
            } else {
                //new state
                textRadio.setChecked(true);
            }
        }
        //focus the entry title by default when dialog is launched
        if (entryTitle != null) entryTitle.requestFocus();

        // The positive button has no listener here. Its real handler is set in onShow, so an
        // invalid entry does not close the dialog. Not cancelable, so only the two buttons close
        // it; the fragment's own flag is set too, as it overrides the dialog's when shown.
        setCancelable(false);
        final AlertDialog alert = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.alert_title_custom_field)).setView(customFieldView)
                .setCancelable(false).setPositiveButton(R.string.alert_btn_ok, null)
                .setNegativeButton(R.string.alert_btn_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        ViewHelper.toggleKeyboard(false, getActivity());
                        dialog.cancel();
                    }
                }).create();

        // getWindow can return null, hence the check.
        final Window alertWindow = alert.getWindow();
        if (alertWindow != null) {
            //ensure keyboard is shown for entering text in the editText
            alertWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        //set onclick listener to validate information entered before dismissing the dialog
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                // getButton returns the button only once the dialog is shown, which is why this is
                // done in onShow.
                final Button okButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        // Both fields are checked before returning, so both errors can show at
                        // once. A null EditText skips its check.
                        boolean validInput = true;
                        //validate title
                        if (entryTitle != null && TextUtils.isEmpty(entryTitle.getText())) {
                            titleLayout.setError(getString(R.string.error_msg_cf_title_empty));
                            validInput = false;
                        }
                        //validate value
                        if (entryValue != null && TextUtils.isEmpty(entryValue.getText())) {
                            valueLayout.setError(getString(R.string.error_cf_value_empty));
                            validInput = false;
                        }
                        if (validInput) {
                            // notify listener depending on whether editing or adding new cfi
                            if (customField != null) {
                                //editing a cfi so add details to it and call listener
                                customField.setKey(titleLayout.getEditText().getText().toString());
                                customField.setValue(valueLayout.getEditText().getText().toString());
                                customField.setPassword(passwordRadio.isChecked());
                                listener.onCustomFieldEdited(customField);
                            } else {
                                //adding a new cfi to this entry so call new method
                                listener.onCustomFieldCreated(entryTitle.getText().toString(), entryValue.getText().toString(),
                                        passwordRadio.isChecked());
                            }
                            // The keyboard is hidden before dismissing, because the window was
                            // told to keep it visible.
                            ViewHelper.toggleKeyboard(false, getActivity());
                            alert.dismiss();
                        }
                    }
                });
            }
        });

        return alert;
    }

    /**
     * Both radios route here. It fires for unchecking as well as checking. Only the password
     * radio's uncheck branch removes masking and the watcher; the text radio acts only when
     * checked.
     */
    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        //String radio button was selected
        if (buttonView.getId() == textRadio.getId()) {
            if (isChecked) {
                valueLayout.setPasswordVisibilityToggleEnabled(false);
                if (valueLayout.getEditText() != null) {
                    //remove the password transformation, we want to see the text!
                    valueLayout.getEditText().setTransformationMethod(null);
                }
            }
            //password radio button was selected
        } else if (buttonView.getId() == passwordRadio.getId()) {
            if (isChecked) {
                valueLayout.setPasswordVisibilityToggleEnabled(true);
                if (valueLayout.getEditText() != null) {
                    //hide the text with the password transformation
                    valueLayout.getEditText().setTransformationMethod(PasswordTransformationMethod.getInstance());
                    //add listener to change the background colour if the password is strong / weak
                    if (strengthWatcher == null) {
                        // The watcher is built once and reused, so the same instance can later be
                        // passed to removeTextChangedListener.
                        strengthWatcher = new TextWatcher() {
                            @Override
                            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

                            }

                            @Override
                            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

                            }

                            @Override
                            public void afterTextChanged(final Editable text) {
                                //tint by password strength after each change
                                ViewHelper.tintByStrength((AppCompatEditText) valueLayout.getEditText(), getActivity());
                            }
                        };
                    }
                    valueLayout.getEditText().addTextChangedListener(strengthWatcher);
                }
            } else {
                //disable password visibility toggle & set transformation method to take away transformation (we want the plain text!)
                valueLayout.setPasswordVisibilityToggleEnabled(false);
                // This drops the tint watcher and shows the value as plain text again.
                if (valueLayout.getEditText() != null) {
                    //remove color tint listener
                    valueLayout.getEditText().removeTextChangedListener(strengthWatcher);
                    valueLayout.getEditText().setTransformationMethod(null);
                }
            }
        }
        //move the cursor to the end of the value
        if (valueLayout.getEditText() != null && !TextUtils.isEmpty(valueLayout.getEditText().getText()))
            valueLayout.getEditText().setSelection(valueLayout.getEditText().getText().toString().length());
    }
}
