/*
 * Runs a fingerprint prompt backed by an AES/CBC/PKCS7 keystore key stored under the alias
 * "AndroidPassKey1". onCreate checks the sensor, the permission, the enrolled fingerprints and the
 * secure lock screen, and only if all pass builds the cipher: enroll mode generates a new key and
 * an encrypting cipher, while any other mode loads the key and sets up decryption with the stored
 * IV. onCreateView builds the UI and a FingerprintHandler; onResume starts authentication with the
 * cipher wrapped in a CryptoObject, and onPause cancels it. The handler calls back into onSuccess
 * with the authenticated cipher, or into onError with a code. Results go out through
 * FingerprintListener for enroll and PasswordListener for sign-in, which callers set through the
 * setters. Orientation is forced to portrait while the dialog is open, and several exits release
 * it to sensor rotation unless the rotation lock preference is set.
 */
package eu.selvoza.passkeep.dialogs;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.DialogFragment;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.support.v4.app.ActivityCompat;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import eu.selvoza.passkeep.R;
import eu.selvoza.passkeep.helpers.AppPrefs;
import eu.selvoza.passkeep.helpers.AppSettings;
import eu.selvoza.passkeep.helpers.FingerprintHandler;
import eu.selvoza.passkeep.helpers.PasswordHasher;
import eu.selvoza.passkeep.model.MasterKeyData;
import eu.selvoza.passkeep.utils.AndroidUtils;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.json.JSONException;

/**
 * Full-screen dialog for fingerprint enroll (mode 1) or sign-in (mode 2). Enroll encrypts the
 * AppSettings master password with a keystore key, then saves the ciphertext and its IV in the master data.
 * Sign-in decrypts that ciphertext and checks it against the stored master key hash.
 */
public class FingerprintDialog extends DialogFragment implements FingerprintHandler.FingerprintCallback {

    /**
     * Also the Bundle key for the mode value.
     */
    public static final String TAG = FingerprintDialog.class.getSimpleName();
    /**
     * Set by initCipher. It stays null if onCreate returns early from a failed check, yet onResume
     * still wraps it in a CryptoObject.
     */
    private Cipher cipher;
    private KeyStore keyStore;
    private View rootView;
    /**
     * 1 means enroll and 2 means sign-in. onCreate sends every value other than 1 down the decrypt
     * path, while onCreateView only treats 2 as sign-in.
     */
    private int mode;
    private FingerprintManager fingerprintManager;
    private FingerprintListener fingerprintListener;
    private PasswordListener passwordListener;
    FingerprintHandler.FingerprintHandlerFactory fingerprintAuth;
    /**
     * Created in onCreateView and used by onResume and onPause to start and stop listening.
     */
    private FingerprintHandler authHelper;


    /**
     * Only the mode is stored in the arguments; the listeners must be set separately through the
     * setters.
     */
    public static FingerprintDialog newInstance(int mode) {
        Bundle args = new Bundle();
        args.putInt(TAG, mode);
        FingerprintDialog fragment = new FingerprintDialog();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Listeners are plain fields, not Bundle entries. They survive configuration changes only
     * because onCreate retains this fragment instance.
     */
    public void setFingerprintListener(FingerprintListener fingerprintListener) {
        this.fingerprintListener = fingerprintListener;
    }

    public void setPasswordListener(PasswordListener passwordListener) {
        this.passwordListener = passwordListener;
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // force portrait mode independent of users orientation lock
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Keeps this fragment object, along with its cipher, keystore and listeners, across
        // configuration changes instead of rebuilding it.
        setRetainInstance(true);
        // Must run before the dialog is created, which is why it sits in onCreate.
        setStyle(STYLE_NORMAL, R.style.FullScreenDialog);
        setCancelable(false); // don't cancel if touched outside
        mode = getArguments().getInt(TAG);

        KeyguardManager keyguardManager = (KeyguardManager) getActivity().getSystemService(Context.KEYGUARD_SERVICE);
        fingerprintManager = (FingerprintManager) getActivity().getSystemService(Context.FINGERPRINT_SERVICE);

        // Check whether the device has a Fingerprint sensor.
        if (!fingerprintManager.isHardwareDetected()) {
            Log.i(TAG, "Your Device does not have a Fingerprint Sensor");
            return;
        }

        // Checks whether fingerprint permission is set on manifest
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "Fingerprint authentication permission not enabled");
            return;
        }

        //Check whether at least one fingerprint is registered
        if (!fingerprintManager.hasEnrolledFingerprints()) {
            Log.i(TAG, "Register at least one fingerprint in Settings");
            return;
        }

        // Checks whether lock screen security is enabled
        if (!keyguardManager.isKeyguardSecure()) {
            Log.i(TAG, "Lock screen security not enabled in Settings");
            return;
        }

        // createKey must run first, because initCipher reads the key back from the keyStore field
        // that createKey fills. Each enroll generates a key under the same alias, replacing the
        // earlier one, so data encrypted at a previous enroll can no longer be decrypted.
        if (mode == 1) { // enroll mode
            createKey();
            initCipher(Cipher.ENCRYPT_MODE); // creates cipher to be used in fingerprint enroll
        } else {

            try {
                // Sign-in expects the key from an earlier enroll to already exist under the alias.
                keyStore = KeyStore.getInstance("AndroidKeyStore");
            } catch (Exception e) {
                e.printStackTrace();
            }

            initCipher(Cipher.DECRYPT_MODE);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.dialog_fingerprint, container, false);

        TextView tvTitle = (TextView) rootView.findViewById(R.id.tv_fingerprint_title);

        // In enroll mode the title keeps the text from the layout.
        if (mode == 2) { // sign-in mode
            tvTitle.setText(getString(R.string.title_signin_fingerprint));
        }

        // set primary colour for titles
        int primaryColor = AppPrefs.getPrimaryColor(getActivity());

        RelativeLayout rlTitleBg = (RelativeLayout) rootView.findViewById(R.id.rl_fingerprint_title_bg);
        TextView tvAppTitle = (TextView) rootView.findViewById(R.id.tv_fingerprint_app_title);
        rlTitleBg.setBackgroundColor(primaryColor);
        // The darker shade of the primary colour is used for the app title strip and, below, the
        // status bar.
        tvAppTitle.setBackgroundColor(AndroidUtils.darkenColor(primaryColor));
        // Window.setStatusBarColor exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getDialog().getWindow();
            if (window != null) {
                window.setStatusBarColor(AndroidUtils.darkenColor(primaryColor));
            }
        }

        // Only one listener is told. fingerprintListener takes priority, and passwordListener
        // hears onUsePassword(false) only when fingerprintListener is null.
        rootView.findViewById(R.id.btn_cancel_fingerprint).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppPrefs.isLockRotation(getActivity()))
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

                if (fingerprintListener != null) {
                    fingerprintListener.onCancel();
                } else if (passwordListener != null) {
                    passwordListener.onUsePassword(false);
                }
                dismiss();
            }
        });

        Button btnUsePassword = (Button) rootView.findViewById(R.id.btn_use_password);
        btnUsePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the user has rotation locked, portrait is requested again only if another
                // orientation is currently requested.
                if (!AppPrefs.isLockRotation(getActivity()))

                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                else {// rotation locked, keep portrait
                    if (getActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                // Only sign-in mode reports a switch to password entry; enroll mode hides this
                // button below.
                if (mode == 2) {
                    passwordListener.onUsePassword(true);
                }
                dismiss();
            }
        });
        btnUsePassword.setVisibility(mode == 1 ? View.GONE : View.VISIBLE);

        fingerprintAuth = new FingerprintHandler.FingerprintHandlerFactory(fingerprintManager);
        authHelper = fingerprintAuth.create(
                (ImageView) rootView.findViewById(R.id.iv_fingerprint),
                (TextView) rootView.findViewById(R.id.tv_fingerprint_auth_status), this);


        return rootView;
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onResume() {
        super.onResume();
        // Cancels any earlier session before starting a new one, so resuming never leaves two
        // sessions active.
        authHelper.cancel();
        authHelper.authenticate(new FingerprintManager.CryptoObject(cipher));
    }


    @Override
    public void onPause() {
        super.onPause();
        // Stops the sensor whenever the dialog is not in the foreground; onResume restarts it.
        authHelper.cancel();
    }

    @Override
    public void onSuccess(Cipher cipher) {
            try {
                MasterKeyData data = null;

                if (mode == 1) { // ENROLL MODE

                    // Encrypts the in-memory master password using the platform default charset.
                    // The sign-in branch decodes it with new String, which uses the same default.
                    byte[] saveData = cipher.doFinal(AppSettings.getInstance().getMasterPassword().getBytes());

                    try {
                        // A JSON failure leaves data null, which skips saving and onEnrolled but
                        // still dismisses the dialog at the end.
                        data = AppPrefs.getMaster(getActivity());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (data != null) {

                        // used for decrypting when cipher is verified
                        IvParameterSpec spec = cipher.getParameters().getParameterSpec(IvParameterSpec.class); // save iv to decrypt when decrypt mode
                        data.setIv(Base64.encodeToString(spec.getIV(), Base64.DEFAULT));

                        // stores the encrypted value
                        data.setFingerprint(Base64.encodeToString(saveData, Base64.DEFAULT));

                        try {
                            AppPrefs.saveMaster(data.toJson(), getActivity());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // unlock rotation after success
                        if (!AppPrefs.isLockRotation(getActivity())) {
                            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        }
                        // Called only after the save attempt; a JSON error while saving is logged
                        // but still ends in onEnrolled.
                        fingerprintListener.onEnrolled();

                    }
                } else { // DECRYPT MODE

                    try {
                        data = AppPrefs.getMaster(getActivity());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (data != null) {

                        // Reads back the Base64 ciphertext that the enroll branch stored in the
                        // fingerprint field.
                        byte[] encryptedObject = Base64.decode(data.getFingerprint(), Base64.DEFAULT);
                        // If verification fails, the password listener is told of the error
                        // and the dialog is dismissed below.
                        String decryptedObject = new String(cipher.doFinal(encryptedObject));

                        // verify the decrypted value against the stored master key hash
                        if (PasswordHasher.verify(decryptedObject, data.getMasterKey())) {
                            // unlock rotation after success
                            if (!AppPrefs.isLockRotation(getActivity())) {
                                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                            }

                            // Hands the decrypted master password to the caller.
                            passwordListener.onAuthenticated(decryptedObject);
                        } else { // not verified
                            if (!AppPrefs.isLockRotation(getActivity())) {
                                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                            }
                            passwordListener.onAuthError(getString(R.string.title_login_failed));
                        }
                    }
                }

            } catch (NoSuchAlgorithmException | IllegalBlockSizeException | BadPaddingException
                    | InvalidKeySpecException | InvalidParameterSpecException e) {
                e.printStackTrace();
                if (passwordListener != null)
                    passwordListener.onAuthError(getString(R.string.title_login_failed));
            }
        // The callback can arrive after the activity has saved its state, where a plain dismiss
        // would throw IllegalStateException.
        dismissAllowingStateLoss();
    }

    @Override
    public void onError(int errorCode, CharSequence errString) {
        // On lockout the dialog stays open showing an error title, icon and status. The rotation
        // stays locked, per the check further down.
        if (errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT) { // too many attempts

            if (mode == 2)
                ((TextView) rootView.findViewById(R.id.tv_fingerprint_title)).setText(R.string.title_login_failed);
            else
                ((TextView) rootView.findViewById(R.id.tv_fingerprint_title)).setText(R.string.title_confirmation_failed);

            ((ImageView) rootView.findViewById(R.id.iv_fingerprint)).setImageResource(R.drawable.ic_fingerprint_error);

            ((TextView) rootView.findViewById(R.id.tv_fingerprint_auth_status)).setText(R.string.error_too_many_failed_try_again);

        } else if (errorCode == FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
            dismissAllowingStateLoss(); // authentication cancelled
        } else if (errorCode == 98) { // enrolled fingerprints have changed
            Toast.makeText(getActivity(), getString(R.string.error_fingerprint_changed), Toast.LENGTH_LONG).show();
            AppPrefs.setFingerprintAuthEnabled(false, getActivity());
            try {
                // reset data
                MasterKeyData data = AppPrefs.getMaster(getActivity());
                data.clear();
                AppPrefs.saveMaster(data.toJson(), getActivity());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (passwordListener != null)
                passwordListener.onAuthError(getString(R.string.error_fingerprint_changed));
            dismiss();
        }

        // getActivity() returns null once the fragment is detached; in that case the dialog is
        // simply dismissed.
        if (getActivity() != null) {
            // unlock rotation after error, don't unlock rotation if error is lockout
            if (errorCode != FingerprintManager.FINGERPRINT_ERROR_LOCKOUT) {
                if (!AppPrefs.isLockRotation(getActivity())) {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
            }
        } else {
            dismiss(); // activity is null
        }
        // Every error code, including lockout and cancel, is also forwarded as text to
        // fingerprintListener when it is set.
        if (fingerprintListener != null)
            fingerprintListener.onError(errString.toString());
    }


    @TargetApi(Build.VERSION_CODES.M)
    protected void createKey() {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
        } catch (Exception e) {
            e.printStackTrace();
        }

        final KeyGenerator keyGenerator;
        try {
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new RuntimeException("Failed to get KeyGenerator instance", e);
        }

        try {
            // An AndroidKeyStore instance must be loaded with load(null) before keys can be
            // generated or read.
            keyStore.load(null);
            // Because setUserAuthenticationRequired(true) is set with no validity duration, every
            // use of this key needs a fresh fingerprint match through a CryptoObject.
            keyGenerator.init(new KeyGenParameterSpec.Builder("AndroidPassKey1",
                    KeyProperties.PURPOSE_ENCRYPT |
                            KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(
                            KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());
            keyGenerator.generateKey();
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException
                | IOException | CertificateException e) {
            throw new RuntimeException(e);
        }
    }


    @TargetApi(Build.VERSION_CODES.M)
    public boolean initCipher(int mode) {

        try {
            keyStore.load(null);

            try {
                cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES
                        + "/" + KeyProperties.BLOCK_MODE_CBC + "/"
                        + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
                throw new RuntimeException("Failed to get Cipher", e);
            }

            // AndroidKeyStore keys have no password, so null is passed.
            SecretKey key = (SecretKey) keyStore.getKey("AndroidPassKey1", null);

            if (mode == Cipher.ENCRYPT_MODE) { // ENROLL FINGERPRINT AUTH
                // No IV is given for encryption, so the cipher generates a random one, which
                // onSuccess later saves.
                cipher.init(mode, key);
            } else { // LOGIN/SIGNIN

                MasterKeyData data = AppPrefs.getMaster(getActivity());

                // A missing IV is turned into an empty string so that Base64.decode receives a
                // non-null argument.
                String initVector = data.getIv() == null ? "" : data.getIv();
                byte[] ivSpec = Base64.decode(initVector, Base64.DEFAULT); // get base64 iv params for decryption
                IvParameterSpec iv = new IvParameterSpec(ivSpec);
                cipher.init(Cipher.DECRYPT_MODE, key, iv);

            }
            return true;
        } catch (KeyPermanentlyInvalidatedException e) {
            return false;
        } catch (KeyStoreException | CertificateException
                | UnrecoverableKeyException | IOException
                | NoSuchAlgorithmException | InvalidKeyException e) {
            // Keystore and key failures are reported only to fingerprintListener, and only when
            // one has been set.
            if (fingerprintListener != null)
                fingerprintListener.onError("Failed to init cipher");
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Callback for Fingerprint failure, Info and success
     */
    public interface PasswordListener {
        void onAuthenticated(String password); // when fingerprint authenticated
        void onUsePassword(boolean usePassword); // when negative button is pressed
        void onAuthError(String error);
    }

    /**
     * Callback for Fingerprint failure, Info and success
     */
    public interface FingerprintListener {
        void onEnrolled();
        void onError(String error);
        void onCancel();
    }
}
