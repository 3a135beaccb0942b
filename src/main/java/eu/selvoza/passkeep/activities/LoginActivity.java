package eu.selvoza.passkeep.activities;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import eu.selvoza.passkeep.PasskeepApplication;
import eu.selvoza.passkeep.R;
import eu.selvoza.passkeep.dialogs.ConfirmDialogFragment;
import eu.selvoza.passkeep.dialogs.FingerprintDialog;
import eu.selvoza.passkeep.db.DatabaseHelper;
import eu.selvoza.passkeep.helpers.AppPrefs;
import eu.selvoza.passkeep.helpers.AppSettings;
import eu.selvoza.passkeep.helpers.PasswordHasher;
import eu.selvoza.passkeep.helpers.ViewHelper;
import eu.selvoza.passkeep.model.MasterKeyData;
import eu.selvoza.passkeep.services.AutoLogoutIntentService;
import eu.selvoza.passkeep.utils.AndroidUtils;
import eu.selvoza.passkeep.utils.BackupUtils;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests the master password in order to sign in. On first start the user needs to enter a
 * password and confirm it.
 */
public class LoginActivity extends BaseActivity implements FingerprintDialog.PasswordListener, ConfirmDialogFragment.OnConfirmListener {
    private static final String TAG = LoginActivity.class.getSimpleName();

    /**
     * Views
     */
    private TextInputLayout passwordLayout, confirmPasswordLayout;
    private RelativeLayout confirmPasswordSignInLayout;
    /**
     * Stored master hash. It comes from the launch extras, or is read from AppPrefs on the first
     * sign-in tap and kept for later taps.
     */
    private String masterPassEncrypted;
    private Button signInButton;
    private TextView firstStartMessage, selfDestructMessage;

    // menu item in the action bar
    private MenuItem toggleInputItem;
    /** The amount of incorrect login attempts that have been entered */
    private int loginAttempts = 0;
    /** is this the first start for Passkeep */
    private boolean firstStart, userCancelledFingerprint = false;
    /**
     * Made INVISIBLE rather than GONE while the fingerprint dialog is up, so the layout keeps its
     * size when it is shown again.
     */
    private RelativeLayout loginContentHolder;

    /**
     * This runs on every return to the screen, not only on creation, so the two notifications are
     * cleared even when the activity is resumed from the back stack.
     */
    @Override
    protected void onResume() {
        super.onResume();
        NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancel(12341);
        nMgr.cancel(12342);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("passwordKey", passwordLayout.getEditText().getText().toString());
        outState.putString("confirmPasswordKey", confirmPasswordLayout.getEditText().getText().toString());
        outState.putInt("loginAttemptsKey", loginAttempts);
        outState.putBoolean("showLoginAttemptsKey", selfDestructMessage.getVisibility() == View.VISIBLE);
        // This flag is read back in onCreate rather than onRestoreInstanceState. onCreate decides
        // whether to show the fingerprint dialog, and onRestoreInstanceState only runs after it.
        outState.putBoolean("userCancelledFingerprintKey", userCancelledFingerprint);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        passwordLayout.getEditText().setText(savedInstanceState.getString("passwordKey"));
        // setText leaves the cursor at the start, so it is moved to the end of the restored text.
        if (!TextUtils.isEmpty(passwordLayout.getEditText().getText())) {
            passwordLayout.getEditText().setSelection(passwordLayout.getEditText().getText().length());
        }
        // Restoring the count keeps the self-destruct limit from resetting when the screen is
        // rotated.
        loginAttempts = savedInstanceState.getInt("loginAttemptsKey");
        if (savedInstanceState.getBoolean("showLoginAttemptsKey", false) && selfDestructMessage != null) {
            selfDestructMessage.setVisibility(View.VISIBLE);
            try {
                // A null or non-numeric count makes parseInt throw. The message then stays visible
                // but its remaining-attempts text is not updated.
                int maxAttempts = Integer.parseInt(AppPrefs.getSelfDestructCount(this));
                selfDestructMessage.setText(getString(R.string.message_remaining_login_attempts_int, (maxAttempts - loginAttempts)));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_login, menu);
        return true;
    }

    /**
     * Cached so the toggle handler and the runnable posted in initViews can change its icon. It is
     * null until the menu has been prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        toggleInputItem = menu.findItem(R.id.action_toggle_numberic_input);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_toggle_numberic_input:
                // The stored preference is flipped first so the chosen mode survives restarts. The
                // icon then shows the other mode, the one the next tap switches to.
                boolean isShowNumericKey = !AppPrefs.isShowNumericKey(this);
                AppPrefs.setShowNumericKey(isShowNumericKey, this);
                if (isShowNumericKey) {
                    toggleInputItem.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_keyboard_white));
                    passwordLayout.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                } else {
                    toggleInputItem.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_numeric_white));
                    passwordLayout.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    int getLayoutId() {
        return R.layout.activity_login;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            userCancelledFingerprint = savedInstanceState.getBoolean("userCancelledFingerprintKey");
        }
        // setup toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setupToolbar(toolbar, false);
        initViews();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("firstStartKey")) {
                firstStart = extras.getBoolean("firstStartKey");
            }
            if (extras.containsKey("masterPassEncryptedKey")) {
                masterPassEncrypted = extras.getString("masterPassEncryptedKey");
            }
        }
        // is this the first start
        if (firstStart) {
            // With the upgrade-pending flag set, a first start works like an ordinary sign-in
            // against the stored hash. A backup runs, the fingerprint dialog may be offered unless
            // the user chose to type the password, and the confirm field stays hidden.
            if (AppSettings.getInstance().isUpgradePending()) {
                BackupUtils.runBackup(this, false);
                if (!userCancelledFingerprint) showFingerprintDialog();
            } else {
                if (getSupportActionBar() != null) getSupportActionBar().setTitle(R.string.title_sign_up);
                signInButton.setText(R.string.btn_setup);
                firstStartMessage.setVisibility(View.VISIBLE);
                confirmPasswordSignInLayout.setVisibility(View.VISIBLE);
            }
        } else {
            /*
             * if enabled, listen to text changes in the password EditText and start
             * PasswordsActivity as soon as the text matches the master pass
             */
            if (AppPrefs.isWatchSignin(this)) {
                // Auto sign-in: every edit is hashed and checked against the stored master, and
                // the next screen opens as soon as it matches, with no button tap. If the master
                // cannot be read or is empty, no watcher is attached and the field is not tinted
                // either.
                try {
                    final MasterKeyData masterKeyData = AppPrefs.getMaster(this);
                    if (!TextUtils.isEmpty(masterKeyData.getMasterKey())) {
                        // attach text listener for the password for sign in
                        if (passwordLayout.getEditText() != null) {
                            passwordLayout.getEditText().addTextChangedListener(new TextWatcher() {
                                @Override
                                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

                                @Override
                                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

                                @Override
                                public void afterTextChanged(Editable editable) {
                                    // Tinting runs on every change, including when the text is
                                    // cleared.
                                    ViewHelper.tintByStrength((AppCompatEditText) passwordLayout.getEditText(), LoginActivity.this);
                                    if (!TextUtils.isEmpty(editable)) {
                                        /*
                                         * master and text is not blank, check if the password equals
                                         * master
                                         */
                                        try {
                                            /*
                                             * start PasswordsActivity if password equals master
                                             */
                                            if (PasswordHasher.verify(editable.toString(), masterKeyData.getMasterKey())) {
                                                /*
                                                 * set the master to the password in memory, then start
                                                 * PasswordsActivity
                                                 */
                                                AppSettings.getInstance().setMasterPassword(editable.toString());
                                                // The master password must be set before this call, because
                                                // openPasswordsActivity reads it into the intent.
                                                openPasswordsActivity();
                                            }
                                        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                /*
                 * automatic sign in is not enabled, lets register a listener to check the EditText text
                 * changes so we can colour the input with strength
                 */
            } else {
                passwordLayout.getEditText().addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

                    @Override
                    public void afterTextChanged(Editable editable) {
                        ViewHelper.tintByStrength((AppCompatEditText) passwordLayout.getEditText(), LoginActivity.this);
                    }
                });
            }
            // The dialog is not offered again once the user chose to type the password. The flag
            // survives rotation, so rotating does not bring the dialog back.
            if (!userCancelledFingerprint) showFingerprintDialog();
        }
    }

    /**
     * Hides the login content and shows the fingerprint dialog
     * <p>
     * Only done if on marshmallow or above and fingerprint authentication is enabled by user
     */
    private void showFingerprintDialog() {
        // Fingerprint authentication needs API 23. Both the user preference and the hardware check
        // must pass, otherwise the login content stays visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (AppPrefs.isFingerprintAuthEnabled(this) && AndroidUtils.checkFingerprintAvailable(this)) {
                // authenticate by fingerprint, login content stays hidden while the dialog shows
                loginContentHolder.setVisibility(View.INVISIBLE);
                FingerprintDialog fingerprintDialog = FingerprintDialog.newInstance(2);
                fingerprintDialog.setPasswordListener(this);
                fingerprintDialog.show(getFragmentManager(), "fin");
            }
        }
    }

    /**
     * Initiate the views
     */
    private void initViews() {
        loginContentHolder = (RelativeLayout) findViewById(R.id.rl_login_content_holder);
        passwordLayout = (TextInputLayout) findViewById(R.id.til_signin_password);
        confirmPasswordLayout = (TextInputLayout) findViewById(R.id.til_confirm_signin_password);
        confirmPasswordSignInLayout = (RelativeLayout) findViewById(R.id.rl_confirm_password_sign_in_layout);
        firstStartMessage = (TextView) findViewById(R.id.tv_first_start_msg);
        selfDestructMessage = (TextView) findViewById(R.id.tv_self_destruct_msg);
        signInButton = (Button) findViewById(R.id.btn_sign_in);
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.pb_logging_in);
        // Deferred with post so it runs after onCreate returns, giving the options menu a chance
        // to be prepared. If toggleInputItem is still null, the saved input mode is not applied to
        // either field.
        signInButton.post(new Runnable() {
            @Override
            public void run() {
                if (toggleInputItem != null) {
                    if (AppPrefs.isShowNumericKey(LoginActivity.this)) {
                        toggleInputItem.setIcon(ContextCompat.getDrawable(LoginActivity.this, R.drawable.ic_keyboard_white));
                        passwordLayout.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                        confirmPasswordLayout.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    } else {
                        toggleInputItem.setIcon(ContextCompat.getDrawable(LoginActivity.this, R.drawable.ic_numeric_white));
                        passwordLayout.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        confirmPasswordLayout.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    }
                }
            }
        });
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The progress bar is hidden again on validation failure or a wrong password. On
                // success the activity finishes instead.
                progressBar.setVisibility(View.VISIBLE);
                // The confirm field is only required on a real sign-up, which validateInput works
                // out from this flag.
                final boolean validated = validateInput(firstStart);
                if (validated) {
                    // Sign-up path: it stores a new master and returns, so the verification below
                    // never runs for it.
                    if (firstStart && !AppSettings.getInstance().isUpgradePending()) {
                        try {
                            createMasterKey();
                        } catch (InvalidKeySpecException | NoSuchAlgorithmException e) {
                            e.printStackTrace();
                        }
                        return;
                    }
                    try {
                        final String masterPassword = passwordLayout.getEditText().getText().toString();
                        // The hash is loaded lazily and cached in the field, so later taps skip
                        // the preference read.
                        if (masterPassEncrypted == null || TextUtils.isEmpty(masterPassEncrypted)) {
                            try {
                                final MasterKeyData masterKeyData = AppPrefs.getMaster(LoginActivity.this);
                                if (!TextUtils.isEmpty(masterKeyData.getMasterKey())) {
                                    masterPassEncrypted = masterKeyData.getMasterKey();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // entered password matches the stored master, start PasswordsActivity
                        if (PasswordHasher.verify(masterPassword, masterPassEncrypted)) {
                            AppSettings.getInstance().setMasterPassword(masterPassword);
                            openPasswordsActivity();
                            return;
                        }
                        // app is not first start and password was incorrect
                        if (AppPrefs.isSelfDestruct(LoginActivity.this)) {
                            final String selfDestruct = AppPrefs.getSelfDestructCount(LoginActivity.this);
                            // The default is 5 when the stored count is empty or not made only of
                            // digits. isDigitsOnly also rejects signs, so "-1" falls back to 5.
                            int maxAttempts = 5;
                            // check is the number of times before deleting DB valid
                            if (!TextUtils.isEmpty(selfDestruct) && TextUtils.isDigitsOnly(selfDestruct)) {
                                maxAttempts = Integer.parseInt(selfDestruct);
                            }
                            loginAttempts++;
                            if (loginAttempts > 0) {
                                /*
                                 * incorrect login attempt, show the user the remaining attempts
                                 * before database deletion occurs
                                 */
                                // ready for database deletion
                                if (loginAttempts >= maxAttempts) {
                                    // The database is deleted and the "master" preference removed
                                    // together, so no stored hash is left pointing at deleted
                                    // data.
                                    DatabaseHelper.getInstance(getApplicationContext()).deleteDatabase(getApplicationContext());
                                    AppPrefs.removePreference("master", LoginActivity.this);
                                    // Confirming this dialog reaches onConfirm, which closes the
                                    // activity.
                                    ConfirmDialogFragment.newInstance(null, ConfirmDialogFragment.SELF_DESTRUCT_DIALOG, false).show(getFragmentManager(), "selfDestructMsg");
                                } else {
                                    if (selfDestructMessage.getVisibility() == View.GONE)
                                        selfDestructMessage.setVisibility(View.VISIBLE);
                                    selfDestructMessage.setText(getString(R.string.message_remaining_login_attempts_int, (maxAttempts - loginAttempts)));
                                }
                            }
                        }
                        // This error is shown after every wrong attempt, including the one that
                        // triggers deletion.
                        passwordLayout.setError(getString(R.string.error_incorrect_password));
                        progressBar.setVisibility(View.GONE);
                    } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
                        e.printStackTrace();
                    }
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
        // Tinted on every run, although the field is only visible during sign-up.
        confirmPasswordLayout.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                ViewHelper.tintByStrength((AppCompatEditText) confirmPasswordLayout.getEditText(), LoginActivity.this);
            }
        });
    }

    /**
     * Used when user is running the application for the first time
     * <p>
     * First we need to ensure the database is now empty as the user wants to setup the application
     * <p>
     */
    private void createMasterKey() throws NoSuchAlgorithmException, InvalidKeySpecException {
        // The master password is set before anything else so openPasswordsActivity can hand the typed
        // password on.
        final String masterKey = passwordLayout.getEditText().getText().toString();
        AppSettings.getInstance().setMasterPassword(masterKey);
        // clear any existing database before saving the new master key
        DatabaseHelper.getInstance(getApplicationContext()).deleteDatabase(getApplicationContext());
        try {
            // Only the hash is stored. The other two MasterKeyData fields are empty strings.
            MasterKeyData masterKeyData = new MasterKeyData(PasswordHasher.hash(masterKey), "", "");
            final JSONObject jsonObject = masterKeyData.toJson();
            // If toJson returns null, nothing is saved and the user stays on this screen.
            if (jsonObject != null) {
                AppPrefs.saveMaster(jsonObject, this);
                openPasswordsActivity();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Utility method that starts the {@link PasswordsActivity}
     * <p>
     * Passes the master key to it via an Intent
     */
    private void openPasswordsActivity() {
        // The auto-logout timer flag and the application's suppress-logout flag are both reset
        // before the passwords screen starts.
        AutoLogoutIntentService.timerDisabled = false;
        final Intent intent = new Intent(LoginActivity.this, PasswordsActivity.class);
        final Bundle bundle = new Bundle();
        // This reads the master password set by the caller, so every caller must call
        // setMasterPassword first.
        bundle.putString("masterKey", AppSettings.getInstance().getMasterPassword());
        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        ((PasskeepApplication) getApplicationContext()).setSuppressLogout(false);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_enter_from_right, R.anim.do_not_move);
        // Finishing removes the login screen, so Back from PasswordsActivity does not return here.
        finish();
    }

    /**
     * This method is for user input validation
     *
     * @return true if user input in valid, false if input is invalid
     */
    private boolean validateInput(boolean confirmCurrent) {
        // Rules: the password must be non-empty and at least 6 characters long, so "abc12" fails.
        // A matching confirmation is needed only on a sign-up without the upgrade-pending flag.
        String passStr;
        String confirmPass;
        if (confirmCurrent) {
            // The parameter is reused: a first start with an upgrade pending skips the
            // confirmation check.
            confirmCurrent = !AppSettings.getInstance().isUpgradePending();
        }

        passStr = passwordLayout.getEditText().getText().toString();
        confirmPass = confirmPasswordLayout.getEditText().getText().toString();
        if (TextUtils.isEmpty(passStr)) {
            passwordLayout.setError(getString(R.string.error_blank_password));
            return false;
        } else if (passStr.length() < 6) {
            passwordLayout.setError(getString(R.string.error_short_master_key));
            return false;
        } else {
            // dismiss error if is showing
            if (passwordLayout.isErrorEnabled()) passwordLayout.setErrorEnabled(false);
            if (confirmCurrent) {
                if (TextUtils.isEmpty(confirmPass)) {
                    confirmPasswordLayout.setError(getString(R.string.error_blank_password));
                    return false;
                }
                // dismiss error if is showing
                if (confirmPasswordLayout.isErrorEnabled()) confirmPasswordLayout.setErrorEnabled(false);
                if (!confirmPass.equals(passStr)) {
                    confirmPasswordLayout.setError(getString(R.string.error_passwords_dont_match));
                    return false;
                }
            }
            return true;
        }
    }

    @Override
    public void onAuthenticated(String password) {
        AppSettings.getInstance().setMasterPassword(password);
        openPasswordsActivity();
    }

    @Override
    public void onAuthError(String error) {
        // The login content is shown again so the password can be typed instead.
        loginContentHolder.setVisibility(View.VISIBLE);
    }

    @Override
    public void onUsePassword(boolean authenticate) {
        userCancelledFingerprint = true; // user cancelled dialog login button so they can still try again if they wish
        if (authenticate) {
            loginContentHolder.setVisibility(View.VISIBLE);
        } else finish();
    }

    @Override
    public void onConfirm(String tagString, boolean result, int type) {
        // The only dialog this activity shows is the self-destruct notice, so any answer closes
        // the screen.
        finish();
    }
}
