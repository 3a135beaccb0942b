/*
 * Builds a random password either from per-class counts (lowercase, uppercase, digits, symbols)
 * set on sliders or from a user-typed character set, then shows it with a strength label and
 * recolours the app bar, toolbar and status bar to match. initViews restores every slider, label
 * and the custom charset from AppPrefs and wires the listeners, after which onCreate generates a
 * first password. Moving a slider updates its label and pushes the length slider up so the length
 * never drops below the sum of the class counts. Releasing a slider saves the values to AppPrefs
 * and regenerates. The text labels double as shared state, because generatePassword parses the
 * length back out of passLengthValue.
 */
package eu.selvoza.passkeep.activities;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import eu.selvoza.passkeep.R;
import eu.selvoza.passkeep.helpers.AppPrefs;
import eu.selvoza.passkeep.utils.AndroidUtils;
import eu.selvoza.passkeep.utils.PasswordGenerator;
import eu.selvoza.passkeep.utils.PasswordStrength;

/**
 * One instance of this listener serves all five seek bars, and each callback tells them apart by
 * view id.
 */
public class PasswordGeneratorActivity extends BaseActivity implements SeekBar.OnSeekBarChangeListener {
    public static final String TAG = PasswordGeneratorActivity.class.getSimpleName();

    /**
     * Views
     */
    private TextView generatedPasswordValue, strengthValue, passLengthValue,
            lowercaseValue, uppercaseValue, numericValue, specialCharsValue;

    /**
     * The length bar stores length minus 5, so progress 0 means a 5-character password, while each
     * class bar's progress is the count for that class.
     */
    private SeekBar passLengthSeekBar, lowercaseSeekBar,
            uppercaseSeekBar, numericSeekBar, specialCharsSeekBar;

    /**
     * When the checkbox is checked, the four class sliders are disabled and generation draws from
     * this field's text instead.
     */
    private EditText customCharsEditText;
    private CheckBox customCharsCheckBox;
    /**
     * Both bars are kept as fields because updateStrength repaints them after every generation.
     */
    private AppBarLayout appBarLayout;
    private Toolbar toolbar;

    @Override
    int getLayoutId() {
        return R.layout.activity_password_generator;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setupToolbar(toolbar, true);
        // initViews must run first: it writes the length label that generatePassword parses, and
        // an empty label would make Integer.parseInt throw.
        initViews();
        generatePassword();
    }

    private void initViews() {
        final FloatingActionButton fabCopyPassword = (FloatingActionButton) findViewById(R.id.fab);
        fabCopyPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the password currently shown, so nothing is regenerated by this button.
                AndroidUtils.copyToClipboard(generatedPasswordValue.getText().toString(), true, PasswordGeneratorActivity.this);
            }
        });
        appBarLayout = (AppBarLayout) findViewById(R.id.abl_generator_appbar);
        passLengthSeekBar = (SeekBar) findViewById(R.id.sb_pass_length);
        lowercaseSeekBar = (SeekBar) findViewById(R.id.sb_lowercase_az);
        lowercaseValue = (TextView) findViewById(R.id.tv_lowercase_az_value);
        uppercaseSeekBar = (SeekBar) findViewById(R.id.sb_uppercase_az);
        uppercaseValue = (TextView) findViewById(R.id.tv_uppercase_az_value);
        numericSeekBar = (SeekBar) findViewById(R.id.sb_numeric_az);
        numericValue = (TextView) findViewById(R.id.tv_numeric_az_value);
        specialCharsSeekBar = (SeekBar) findViewById(R.id.sb_specchars_az);
        specialCharsValue = (TextView) findViewById(R.id.tv_specchars_az_value);
        passLengthValue = (TextView) findViewById(R.id.tv_pass_length_value);
        generatedPasswordValue = (TextView) findViewById(R.id.tv_gen_pass_value);
        strengthValue = (TextView) findViewById(R.id.tv_gen_pass_strength_value);
        customCharsCheckBox = (CheckBox) findViewById(R.id.cbx_custom_characters);
        customCharsEditText = (EditText) findViewById(R.id.et_custom_characters);
        // Registered before the restore step below, so setChecked(true) there persists the flag
        // and switches the sliders through this listener.
        customCharsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                AppPrefs.setCustomCharsetEnabled(checked, PasswordGeneratorActivity.this);
                setCustomCharsEnabled(checked);
            }
        });
        customCharsEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                // Saved on every keystroke, so an emptied field is stored as an empty charset.
                AppPrefs.setCustomCharset(editable.toString(), PasswordGeneratorActivity.this);
            }
        });

        int lowercaseProgress = AppPrefs.getGenLowerAlpha(this);
        int uppercaseProgress = AppPrefs.getGenUpperAlpha(this);
        int numericProgress = AppPrefs.getGenNumeric(this);
        int specialCharsProgress = AppPrefs.getGenSpecChars(this);
        int passLengthProgress = AppPrefs.getGenLength(this);
        // A stored length of 16 becomes progress 11; the label shows the real length.
        passLengthSeekBar.setProgress(passLengthProgress - 5); // 5 is the min value users can enter
        passLengthValue.setText(String.valueOf(passLengthProgress));
        lowercaseSeekBar.setProgress(lowercaseProgress);
        lowercaseValue.setText(String.valueOf(lowercaseProgress));
        uppercaseSeekBar.setProgress(uppercaseProgress);
        uppercaseValue.setText(String.valueOf(uppercaseProgress));
        numericSeekBar.setProgress(numericProgress);
        numericValue.setText(String.valueOf(numericProgress));
        specialCharsSeekBar.setProgress(specialCharsProgress);
        specialCharsValue.setText(String.valueOf(specialCharsProgress));

        // Listeners are attached only after the restored progress is set, so restoring runs
        // neither the length correction nor the label updates; the labels were filled in by hand
        // above.
        passLengthSeekBar.setOnSeekBarChangeListener(this);
        lowercaseSeekBar.setOnSeekBarChangeListener(this);
        uppercaseSeekBar.setOnSeekBarChangeListener(this);
        numericSeekBar.setOnSeekBarChangeListener(this);
        specialCharsSeekBar.setOnSeekBarChangeListener(this);

        customCharsEditText.setText(AppPrefs.getCustomCharset(this));
        if (AppPrefs.isCustomCharsetEnabled(this)) {
            customCharsCheckBox.setChecked(true);
        } else {
            // The checkbox is not toggled on this branch, so its listener never fires and the
            // disabled state has to be applied directly.
            setCustomCharsEnabled(false);
        }
    }

    /**
     * The length slider is left enabled in both modes, since length applies to custom characters
     * as well.
     */
    private void setCustomCharsEnabled(boolean customCharsEnabled) {
        if (customCharsEnabled) {
            lowercaseSeekBar.setEnabled(false);
            uppercaseSeekBar.setEnabled(false);
            numericSeekBar.setEnabled(false);
            specialCharsSeekBar.setEnabled(false);
            customCharsEditText.setEnabled(true);
        } else {
            lowercaseSeekBar.setEnabled(true);
            uppercaseSeekBar.setEnabled(true);
            numericSeekBar.setEnabled(true);
            specialCharsSeekBar.setEnabled(true);
            customCharsEditText.setEnabled(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.generator_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Goes through the overridden finish, so the exit animation is the same as for any
            // other close.
            finish();
        } else if (id == R.id.action_generate) {
            /*
             * custom chars checkbox is checked, lets check user has entered some valid
             * characters
             */
            if (customCharsCheckBox.isChecked() && TextUtils.isEmpty(customCharsEditText.getText())) {
                Toast.makeText(this, getString(R.string.toast_message_no_character), Toast.LENGTH_LONG).show();
            } else {
                // user is generating new password, start a little animation for the action item
                ImageView iv = (ImageView) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.menu_generate_pass_action, null);
                // A throwaway ImageView stands in for the menu icon and spins 180 degrees about
                // its centre over 400 ms; onAnimationEnd removes it so the normal icon returns.
                iv.clearAnimation();
                RotateAnimation animation = new RotateAnimation(0, 180,
                        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                        0.5f);
                animation.setInterpolator(new DecelerateInterpolator());
                animation.setDuration(400);
                iv.setAnimation(animation);
                item.setActionView(iv);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationStart(Animation animation) {}

                    public void onAnimationEnd(Animation animation) {
                        item.setActionView(null);
                    }

                    public void onAnimationRepeat(Animation animation) {}
                });
                generatePassword();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Generates a password from the current settings, displays it to the user and updates the
     * strength label and colours
     */
    private void generatePassword() {
        final PasswordGenerator passwordGenerator = new PasswordGenerator();
        String pass;
        // The label holds progress plus 5, so this is the real length, not raw slider progress.
        int passLength = Integer.parseInt(passLengthValue.getText().toString()); // get the length of pass user wishes to generate
        if (customCharsCheckBox.isChecked()) {
            passwordGenerator.addCharacters(customCharsEditText.getText().toString(), Integer.parseInt(passLengthValue.getText().toString()));
            // In custom mode the three leading counts are zero and the charset length takes the
            // fourth count slot, alongside the true flag and the charset text.
            pass = PasswordGenerator.generatePassword(0, 0, 0,
                    customCharsEditText.getText().length(), true,
                    customCharsEditText.getText().toString(),
                    passLength);
        } else {
            if (lowercaseSeekBar.getProgress() > 0) {
                passwordGenerator.addRange('a', 'z', lowercaseSeekBar.getProgress());
            }
            if (uppercaseSeekBar.getProgress() > 0) {
                passwordGenerator.addRange('A', 'Z', uppercaseSeekBar.getProgress());
            }
            if (specialCharsSeekBar.getProgress() > 0) {
                passwordGenerator.addCharacters(new String(PasswordGenerator.SYMBOLS), specialCharsSeekBar.getProgress());
            }
            if (numericSeekBar.getProgress() > 0) {
                passwordGenerator.addRange('0', '9', numericSeekBar.getProgress());
            }
            // Slider values go in directly as counts, for example 3 lowercase, 3 uppercase, 2
            // digits and 2 symbols with a length of 12.
            pass = PasswordGenerator.generatePassword(lowercaseSeekBar.getProgress(), uppercaseSeekBar.getProgress(), numericSeekBar.getProgress(),
                    specialCharsSeekBar.getProgress(), false, null, passLength);
        }
        // On a null result only a toast is shown, and the previous password and strength remain.
        if (pass != null) {
            generatedPasswordValue.setText(pass);
            int strengthScore = PasswordStrength.calculateScore(pass);
            updateStrength(strengthScore);
        } else {
            Toast.makeText(this, R.string.toast_message_cannot_generate_password, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Calculates the strength of the password using the score and additionally changes colours of the password strength
     * using the {@link AndroidUtils#getScoreColor(int, Context)}
     *
     * @param score the strength score of the password
     */
    private void updateStrength(int score) {
        String strength;

        // Bands run 0 to 20 very weak, 21 to 40 weak, 41 to 60 good, 61 to 85 strong and above 85
        // very strong; a score of 72 falls in the fourth test and reads as strong.
        if (score <= 20) {
            strength = getString(R.string.password_strength_v_weak);
        } else if (score <= 40) {
            strength = getString(R.string.password_strength_weak);
        } else if (score <= 60) {
            strength = getString(R.string.password_strength_good);
        } else if (score <= 85) {
            strength = getString(R.string.password_strength_strong);
        } else {
            strength = getString(R.string.password_strength_v_strong);
        }
        // get colour for new strength
        int color = AndroidUtils.getScoreColor(score, this);
        // update password strength label under generated pass
        strengthValue.setText(getString(R.string.sub_title_password_strength_s, strength));
        // update top bars colour
        appBarLayout.setBackgroundColor(color);
        toolbar.setBackgroundColor(color);
        // Window.setStatusBarColor exists only from API 21, so older devices keep their status bar
        // colour; the bar gets a darker shade of the strength colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(AndroidUtils.darkenColor(color));
        }
    }

    @Override
    public void finish() {
        // Overriding finish gives every way out, including the home button, the same
        // slide-out-to-the-right transition.
        super.finish();
        overridePendingTransition(R.anim.do_not_move, R.anim.activity_exit_to_right);
    }

    /**
     * Simply adds up and returns the total progress of all four character sliders
     *
     * @return the total progress of all four seek bars
     */
    private int getTotalProgress() {
        // The length slider is excluded because the sum is compared against it in
        // onProgressChanged.
        return lowercaseSeekBar.getProgress() + uppercaseSeekBar.getProgress() + numericSeekBar.getProgress() + specialCharsSeekBar.getProgress();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
        // update the text view's to the users seek bar selections
        switch (seekBar.getId()) {
            case R.id.sb_pass_length:
                // Progress 0 shows 5 and the maximum progress shows that maximum plus 5.
                passLengthValue.setText(String.valueOf(progress + 5)); // add 5 to min length as you can't generate any lower than 5
                break;

            case R.id.sb_lowercase_az:
                lowercaseValue.setText(String.valueOf(progress));
                break;

            case R.id.sb_uppercase_az:
                uppercaseValue.setText(String.valueOf(progress));
                break;

            case R.id.sb_numeric_az:
                numericValue.setText(String.valueOf(progress));
                break;

            case R.id.sb_specchars_az:
                specialCharsValue.setText(String.valueOf(progress));
                break;
        }
        /*
         * Total value of all character sliders is greater than the selected
         * length, so increase the length to match.
         */
        final int totalProgress = getTotalProgress();
        // With length progress 7 (length 12) and classes 4+4+3+2 = 13, progress is set to 8
        // (length 13). That setProgress re-enters this method for the length bar, which updates
        // its label and then stops because the total no longer exceeds the length. The same check
        // pushes back a drag of the length bar below the total.
        if (totalProgress > (passLengthSeekBar.getProgress() + 5)) {
            // correct the length slider to the total
            passLengthSeekBar.setProgress(totalProgress - 5);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    /**
     * Regeneration waits for release rather than every progress step, so dragging does not produce
     * a password per tick.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // save the user's selected value for next time they require a generated password; a class
        // slider may have raised the length, so the length is saved every time
        AppPrefs.setGenLength(passLengthSeekBar.getProgress() + 5, this);
        // Only the released class slider is saved; the length bar has no case because it was saved
        // just above.
        switch (seekBar.getId()) {
            case R.id.sb_lowercase_az:
                AppPrefs.setGenLowerAlpha(lowercaseSeekBar.getProgress(), this);
                break;

            case R.id.sb_uppercase_az:
                AppPrefs.setGenUpperAlpha(uppercaseSeekBar.getProgress(), this);
                break;

            case R.id.sb_numeric_az:
                AppPrefs.setGenNumeric(numericSeekBar.getProgress(), this);
                break;

            case R.id.sb_specchars_az:
                AppPrefs.setGenSpecChars(specialCharsSeekBar.getProgress(), this);
                break;
        }
        // Every release regenerates, including the length bar's, and this path does not repeat the
        // empty-charset check made by the menu action.
        generatePassword();
    }
}
