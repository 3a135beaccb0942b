package eu.selvoza.passkeep.helpers;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.AppCompatEditText;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;

import eu.selvoza.passkeep.R;
import eu.selvoza.passkeep.utils.AndroidUtils;
import eu.selvoza.passkeep.utils.PasswordStrength;

/**
 * Contains static methods to help with the GUI of the app
 */
public class ViewHelper {

    /**
     * Updates a progressDrawable for a ProgressBar based on password strength
     *
     * @param password           password to determine the strength for
     * @param strengthProgessBar The progress bar used to show the strength of a password
     * @param context            Context
     */
    public static void applyStrengthToBar(String password, ProgressBar strengthProgessBar, Context context) {
        // A non-empty password that scores 0 is raised to 1. That way only an empty field shows an
        // empty bar and the zero-score colour.
        int score = PasswordStrength.calculateScore(password);
        if (score == 0 && !TextUtils.isEmpty(password)) {
            score = 1;
        }
        // Progress is out of 100, so a score of 45 fills 45% of the bar. ProgressBar clamps any
        // value above the maximum.
        strengthProgessBar.setMax(100);
        strengthProgessBar.setProgress(score);
        int colorFilter = AndroidUtils.getScoreColor(score, context);
        // SRC_IN keeps the drawable's shape and alpha but replaces its colour with the score
        // colour.
        strengthProgessBar.getProgressDrawable().setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Sets password visibility based on {@param passwordMasked}
     */
    public static void setPasswordMasked(TextInputLayout passShower, boolean passwordMasked) {
        // The eye toggle is offered only while masked. When unmasked, text shows in plain form and
        // there is nothing to toggle.
        passShower.setPasswordVisibilityToggleEnabled(passwordMasked); // hide/show password eye

        if (passwordMasked) {
            passShower.getEditText().setTransformationMethod(new PasswordTransformationMethod());
        } else {
            // A null transformation method displays the raw characters.
            passShower.getEditText().setTransformationMethod(null);
        }
    }

    /**
     * Toggles keyboard visibility
     *
     * @param show    If a flag is set to true the keyboard will show else it will hide
     * @param context Context
     */
    public static void toggleKeyboard(boolean show, Context context) {
        InputMethodManager inputMgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (show) {
            // toggleSoftInput acts on the keyboard's current state rather than setting it. The
            // result therefore depends on whether the keyboard is already shown.
            inputMgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        } else {
            inputMgr.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
        }
    }

    /**
     * Shake the layout passed in by loading the shake animation. (shake.xml)
     *
     * @param layout  the layout that will shake
     * @param context Context
     */
    private static void shakeLayout(TextInputLayout layout, Context context) {
        // Load the animation from shake.xml
        Animation shakeAnimation = AnimationUtils.loadAnimation(context, R.anim.shake);
        layout.startAnimation(shakeAnimation);
    }

    /**
     * Validate that the text input doesnt equal null or zero length
     *
     * @param inputLayout       what we are testing
     * @param errorMessage      message to show if not valid
     * @param context           Context
     * @return true if the input is valid, else false
     */
    public static boolean validateNotEmpty(TextInputLayout inputLayout, String errorMessage, Context context) {
        // The layout must wrap an EditText, because getEditText() is dereferenced directly.
        // TextUtils.isEmpty treats null and "" alike.
        boolean valid = !TextUtils.isEmpty(inputLayout.getEditText().getText());
        if (valid) {
            if (inputLayout.isErrorEnabled())
                inputLayout.setErrorEnabled(false);
        } else {
            // On failure the error is shown and the field shakes. On success an error left from a
            // previous check is cleared.
            inputLayout.setErrorEnabled(true);
            inputLayout.setError(errorMessage);
            shakeLayout(inputLayout, context);
        }
        return valid;
    }

    public static void tintByStrength(AppCompatEditText password, Context context) {
        int score = PasswordStrength.calculateScore(password.getText().toString());
        // Same rule as applyStrengthToBar: a non-empty password never shows the zero-score tint.
        if (score == 0 && !TextUtils.isEmpty(password.getText())) score = 1;
        int scoreColor = AndroidUtils.getScoreColor(score, context);
        password.setSupportBackgroundTintList(ColorStateList.valueOf(scoreColor));
    }

    public static void pulseView(View anyView) {

        // This is a one-element array so the anonymous listeners can increment it. A captured
        // local must be effectively final.
        final int[] checkCounter = {0};
        // Scales to 120% around the view's centre, because the pivot is 0.5 of the view's own
        // width and height.
        final ScaleAnimation grow = new ScaleAnimation(1, 1.2f, 1, 1.2f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f);

        final ScaleAnimation shrink = new ScaleAnimation(1.2f, 1, 1.2f, 1, ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        grow.setDuration(400);
        shrink.setDuration(400);
        grow.setInterpolator(new AccelerateDecelerateInterpolator());
        shrink.setInterpolator(new AccelerateDecelerateInterpolator());

        anyView.setAnimation(grow);
        grow.start();
        grow.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // return to orig size
                checkCounter[0] += 1;
                anyView.setAnimation(shrink);


                shrink.start();

            }
        });

        shrink.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // The counter rises after each grow. Grow therefore runs 7 times, each followed by
                // a shrink, giving 7 × 800 ms = 5.6 s before the loop stops.
                if (checkCounter[0] <= 6) {

                    anyView.setAnimation(grow);
                    grow.start();
                } else {

                    // Detaches the animation, so the view keeps its normal size after the last
                    // shrink.
                    anyView.clearAnimation();


                }

            }
        });
    }
}
