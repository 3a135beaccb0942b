/*
 * Drives a fingerprint prompt's icon and status text from FingerprintManager's authentication
 * callbacks and passes the outcome to a FingerprintCallback. The factory builds handlers bound to
 * one FingerprintManager. authenticate starts a scan with a fresh CancellationSignal, and cancel
 * stops it. Help and failure messages show as warnings that revert to the hint after 1600 ms
 * through resetHintRunnable. Success reports the unlocked Cipher after 1300 ms, and errors are
 * reported after 1600 ms unless this handler cancelled the scan itself.
 */
package eu.selvoza.passkeep.helpers;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import eu.selvoza.passkeep.R;

import javax.crypto.Cipher;

/**
 * This class takes control of the fingerprint scanner dialog, utilises callback (`FingerprintCallback`)
 * to be notified on it's actions outcome for handling on activity fingerprint dialog triggered form.
 */
@TargetApi(Build.VERSION_CODES.M)
public class FingerprintHandler extends FingerprintManager.AuthenticationCallback {
    private final FingerprintCallback callback;

    public interface FingerprintCallback {
        public void onSuccess(Cipher cipher);
        public void onError(int id, CharSequence error);
    }

    public static class FingerprintHandlerFactory {

        private final FingerprintManager fingerprintManager;

        public FingerprintHandlerFactory(FingerprintManager fingerprintManager) {
            this.fingerprintManager = fingerprintManager;
        }

        public FingerprintHandler create(ImageView iconView, TextView statusView, FingerprintCallback caller) {

            return new FingerprintHandler(fingerprintManager, iconView, statusView, caller);
        }
    }

    private final FingerprintManager fingerprintManager;
    private final ImageView iconView;
    private final TextView statusView;
    private CancellationSignal cancellationSignal;
    boolean selfCancelled;

    private FingerprintHandler(FingerprintManager fingerprintManager,
                               ImageView iconView,
                               TextView statusView,
                               FingerprintCallback callback) {

        this.fingerprintManager = fingerprintManager;
        this.iconView = iconView;
        this.statusView = statusView;
        this.callback = callback;
    }


    /**
     * Checks that fingerprint scanner is available on device and that enrolled fingerprints are present
     * @return - `true` if everything checks ok and scanner is available, else `false`
     */
    public boolean isFingerprintAvailable() {
        return fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints();
    }

    /**
     * Tries to authenticate with finger print and initialises cancellation signal the give crypto-object
     *
     * @param cryptoObject - crypto-object object to authenticate with
     */
    public void authenticate(FingerprintManager.CryptoObject cryptoObject) {
        // With no scanner or no enrolled fingerprints it returns without calling the callback, so
        // the caller gets no result at all.
        if (!isFingerprintAvailable()) return;

        cancellationSignal = new CancellationSignal();
        // Cleared for each new scan so that only the error caused by this handler's own cancel is
        // suppressed.
        selfCancelled = false;
        try {
            fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0 /* flags*/, this, null);
        } catch (IllegalStateException ise) {
            // If the framework rejects the request, the callback gets error id 98 with empty text
            // and the icon is left unchanged.
            callback.onError(98, "");
            return;
        }
        iconView.setImageResource(R.drawable.ic_fingerprint_passkeep);
    }


    /**
     * cancels the cancellation-signal if it was not null
     */
    public void cancel() {
        if (cancellationSignal != null) {
            // Set before cancelling because the cancellation arrives as onAuthenticationError,
            // which checks this flag and stays silent.
            selfCancelled = true;
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    @Override
    public void onAuthenticationError(final int errMsgId, final CharSequence errString) {
        Log.e(FingerprintHandler.class.getSimpleName(), "Error message ID: " + errMsgId + " ERROR: " + errString);
        if (!selfCancelled) {
            showMessage(errString);
            // The delay keeps the error text on screen before the callback runs; the post goes
            // through the icon view's message queue.
            iconView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    callback.onError(errMsgId, errString);
                }
            }, 1600);
        }
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, final CharSequence helpString) {
        showMessage(helpString);

    }

    @Override
    public void onAuthenticationFailed() {
        Resources res = iconView.getResources();
        showMessage(res.getString(R.string.message_fingerprint_not_recognized));
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        Log.i(FingerprintHandler.class.getSimpleName(), "Authentication success");
        // Removes any pending hint reset so it cannot overwrite the success state set next.
        statusView.removeCallbacks(resetHintRunnable);
        iconView.setImageResource(R.drawable.ic_fingerprint_success);
        statusView.setTextColor(statusView.getResources().getColor(R.color.success_color, null));
        statusView.setText(statusView.getResources().getString(R.string.message_fingerprint_success));
        // The cipher comes from the crypto object passed to authenticate, which the successful
        // scan has now authorised for use.
        final Cipher cipher = result.getCryptoObject().getCipher();
        iconView.postDelayed(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(cipher);
            }
        }, 1300);
    }

    private void showMessage(CharSequence error) {
        iconView.setImageResource(R.drawable.ic_fingerprint_error);
        statusView.setText(error);
        statusView.setTextColor(statusView.getResources().getColor(R.color.warning_color, null));
        // Removing the earlier reset before posting a new one restarts the 1600 ms timer, so each
        // new message stays on screen for the full time.
        statusView.removeCallbacks(resetHintRunnable);
        statusView.postDelayed(resetHintRunnable, 1600);
    }

    /**
     * Restores the hint text, the theme-dependent secondary text colour and the default icon.
     */
    Runnable resetHintRunnable = new Runnable() {
        @Override
        public void run() {
            statusView.setTextColor(
                    statusView.getResources().getColor(
                            AppPrefs.isDarkTheme(statusView.getContext()) ? R.color.textSecondaryDark : R.color.textSecondaryLight, null));
            statusView.setText(statusView.getResources().getString(R.string.title_fingerprint_hint));
            iconView.setImageResource(R.drawable.ic_fingerprint_passkeep);
        }
    };
}
