/*
 * Shows and applies the app's settings screen. SettingsActivity hosts a SettingsFragment that
 * loads one of two preference XMLs depending on the API level, keeps some summaries in step with
 * stored values, and routes most switch changes through one onPreferenceChange handler. That
 * handler applies each change locally and also informs other activities: by local broadcasts
 * carrying a numeric code, by content-change notifications on the passwords URI, or by a result
 * set in finish() after a theme change. Turning on auto fill walks the user through the overlay
 * permission screen (request 911) and the accessibility settings screen (request 1121). The
 * activity also closes itself when a local "android.intent.CLOSE_ACTIVITY" broadcast arrives while
 * it exists.
 */
package eu.selvoza.passkeep.activities;

import android.Manifest;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import eu.selvoza.passkeep.PasskeepApplication;
import eu.selvoza.passkeep.R;
import eu.selvoza.passkeep.dialogs.ConfirmDialogFragment;
import eu.selvoza.passkeep.dialogs.FingerprintDialog;
import eu.selvoza.passkeep.helpers.AppPrefs;
import eu.selvoza.passkeep.db.PasswordContentProvider;
import eu.selvoza.passkeep.services.AutoLogoutIntentService;
import eu.selvoza.passkeep.services.AutofillService;
import eu.selvoza.passkeep.utils.AndroidUtils;
import eu.selvoza.passkeep.views.AppCompatListPreference;
import eu.selvoza.passkeep.views.AppCompatPreferenceResetMasterPassword;
import eu.selvoza.passkeep.views.PreferenceResetMasterPassword;

import org.json.JSONException;

/**
 * Carries the theme-refresh flag across recreation and into its result, and finishes itself when
 * the close broadcast arrives.
 */
public class SettingsActivity extends AppCompatPreferenceActivity {

    public static final String TAG = SettingsActivity.class.getSimpleName();

    /**
     * Shared by every preference bound through bindIntSummary or bindStringSummary, so it has to
     * handle int, string and list values alike.
     */
    private static Preference.OnPreferenceChangeListener summaryChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            // An Integer from bindIntSummary becomes its decimal text here, e.g. 3 gives "3", and
            // list lookups and summaries then work on that text.
            String stringValue = value.toString();

            if (preference.getKey().equals(PasskeepApplication.appResources.getString(R.string.pref_key_hide_usernames))) {
                // notify the content provider to update the usernames
                preference.getContext().getApplicationContext().getContentResolver().notifyChange(PasswordContentProvider.PASSWORDS_URI, null);
            }

            // findIndexOfValue returns -1 when the stored value matches no entry, and the summary
            // is then cleared to null instead of indexing out of range.
            if (preference instanceof AppCompatListPreference) {
                AppCompatListPreference listPreference = (AppCompatListPreference) preference;
                int index = listPreference.findIndexOfValue(stringValue);

                // Set the summary to reflect the new value.
                preference.setSummary(
                        index >= 0
                                ? listPreference.getEntries()[index]
                                : null);

            } else if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                int index = listPreference.findIndexOfValue(stringValue);

                // Set the summary to reflect the new value.
                preference.setSummary(
                        index >= 0
                                ? listPreference.getEntries()[index]
                                : null);

            } else {
                // The hide-usernames preference keeps its own summary; without this check it would
                // be replaced by the raw text of its value.
                if (!preference.getKey().equals(PasskeepApplication.appResources.getString(R.string.pref_key_hide_usernames))) {
                    preference.setSummary(stringValue);
                }
            }

            // Returning true lets the preference store the new value; false would reject the
            // change.
            return true;
        }
    };

    /**
     * Set only when the dark theme is switched; finish() reads it to tell the caller to reapply
     * the theme.
     */
    private boolean refreshTheme = false;

    /**
     * Lets other parts of the app close this screen through a local broadcast.
     */
    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }

    };

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The flag is stored under the TAG key so that a theme change, which recreates the
        // activity, still results in a theme result when the new instance finishes.
        outState.putBoolean(TAG, refreshTheme);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        refreshTheme = savedInstanceState.getBoolean(TAG);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume can run many times, so the receiver is removed first to avoid registering it
        // twice; it stays registered through onPause and is removed only in onDestroy.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(closeReceiver);
        IntentFilter intentFilter = new IntentFilter("android.intent.CLOSE_ACTIVITY");
        LocalBroadcastManager.getInstance(this).registerReceiver(closeReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy keeps the local broadcast manager from holding this
        // finished activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(closeReceiver);
        super.onDestroy();
    }

    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is
     * dependent on the type of preference.
     * <p>
     * Same as bindStringSummary but taking an int instead -- its just easier
     *
     * @see #summaryChangeListener
     */
    private static void bindIntSummary(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(summaryChangeListener);

        // Trigger the listener immediately with the preference's
        // current value.
        summaryChangeListener.onPreferenceChange(preference,
                PreferenceManager
                        .getDefaultSharedPreferences(preference.getContext())
                        .getInt(preference.getKey(), 0));
    }

    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is
     * dependent on the type of preference.
     *
     * @see #summaryChangeListener
     */
    private static void bindStringSummary(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(summaryChangeListener);

        // Trigger the listener immediately with the preference's
        // current value.
        summaryChangeListener.onPreferenceChange(preference,
                PreferenceManager
                        .getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The home-as-up arrow must be enabled before the fragment's home handling can receive
        // that menu item.
        setupActionBar();
        // Display the fragment as the main content.
        getFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, new SettingsFragment())
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The Up arrow goes through finish(), so the theme result is still set on that path.
        if (id == android.R.id.home) {
            finish();
        }

        // The fragment's own handler also catches android.R.id.home, so one tap may reach both,
        // depending on dispatch order.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        // tell the calling activity that the theme has changed
        if (refreshTheme) {
            // The caller gets RESULT_OK with extra keyRefreshThemeResult = 2182 only when
            // refreshTheme is true; otherwise no result is set at all.
            Intent intent = new Intent().putExtra("keyRefreshThemeResult", 2182);
            setResult(RESULT_OK, intent);
        }
        super.finish();
        // The exit animation has to be set right after finish() to replace the default transition.
        overridePendingTransition(R.anim.do_not_move, R.anim.activity_exit_to_right);
    }

    private void setupActionBar() {
        // The action bar may be absent, in which case no Up arrow is shown.
        ActionBar actionBar = getActionBarCompat();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Call this when the theme is changed to trigger a refresh on the main activity and reapply the theme
     *
     * @param refreshTheme  the result
     */
    public void setRefreshTheme(boolean refreshTheme) {
        // Called from the dark-theme branch of the fragment's onPreferenceChange.
        this.refreshTheme = refreshTheme;
    }

    /**
     * This fragment shows general preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    public static class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener,
            ConfirmDialogFragment.OnConfirmListener {

        /**
         * Handles the overlay permission dialog shown as ACCESSIBILITY_SETTINGS_DIALOG from
         * requestAutoFillPermission and on return from request 911.
         */
        @Override
        public void onConfirm(String data, boolean confirmed, int dialogType) {
            // Only the overlay permission dialog is handled; any other dialog type is ignored.
            if (dialogType == ConfirmDialogFragment.ACCESSIBILITY_SETTINGS_DIALOG) {
                if (!confirmed) {
                    // cancelled so turn auto fill back off
                    ((PasskeepApplication) getActivity().getApplicationContext()).setSuppressLogout(false);
                    // The stored setting and the visible switch are both reset, since
                    // onPreferenceChange already returned true and stored the enabled value.
                    AppPrefs.setAutoFillEnabled(false, getActivity());
                    Preference autoFill = findPreference(getString(R.string.pref_key_enable_auto_fill));
                    if (autoFill != null) {
                        // Both XMLs that onCreate may load use SwitchPreference.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            ((SwitchPreference) autoFill).setChecked(false);
                        } else {
                            ((SwitchPreference) autoFill).setChecked(false);
                        }
                    }
                } else {
                    // The overlay permission screen exists only from API 23; on older versions a
                    // confirm does nothing here.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // ask the user to grant the overlay permission
                        ((PasskeepApplication) getActivity().getApplicationContext()).setSuppressLogout(true);
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse(getString(R.string.package_uri, getActivity().getPackageName())));
                        // Request code 911 sends the return to onActivityResult, which checks the
                        // permission again.
                        startActivityForResult(intent, 911);
                    }
                }
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Load the preferences from an XML resource
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // API 21 and later use pref_settings, and older versions use pref_settings_compat;
                // the reset preference class chosen below must match the XML that was loaded.
                addPreferencesFromResource(R.xml.pref_settings);
            } else {
                addPreferencesFromResource(R.xml.pref_settings_compat);
            }
            setHasOptionsMenu(true);

            // destroy master password and related data
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The cast assumes pref_settings declares this key with the
                // PreferenceResetMasterPassword type; a different type throws ClassCastException.
                PreferenceResetMasterPassword resetPref = (PreferenceResetMasterPassword) findPreference(getString(R.string.pref_key_reset_masterkey));
                resetPref.setResetListener(new PreferenceResetMasterPassword.OnResetListener() {
                    @Override
                    public void onReset() {
                        // This runs only on API 24 and later (strictly greater than M); the
                        // fingerprint switch is unchecked only when USE_FINGERPRINT is not
                        // granted, hardware is present and fingerprint login is enabled.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                            FingerprintManager fm = (FingerprintManager) getActivity().getSystemService(Context.FINGERPRINT_SERVICE);
                            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                                if (fm.isHardwareDetected() && AppPrefs.isFingerprintAuthEnabled(getActivity())) {
                                    ((SwitchPreference) findPreference(getString(R.string.pref_key_enable_fingerprint_auth)))
                                            .setChecked(false);
                                }
                            }
                        }
                        // After a reset the password list is told its data changed, so observers
                        // of PASSWORDS_URI query it again.
                        getActivity().getApplicationContext().getContentResolver().notifyChange(PasswordContentProvider.PASSWORDS_URI, null);
                    }
                });
            } else {
                // On pre-Lollipop devices the compat XML holds the AppCompat version of the reset
                // preference, so the listener type differs but the body is the same.
                AppCompatPreferenceResetMasterPassword resetPref = (AppCompatPreferenceResetMasterPassword) findPreference(getString(R.string.pref_key_reset_masterkey));
                resetPref.setResetListener(new AppCompatPreferenceResetMasterPassword.OnResetListener() {
                    @Override
                    public void onReset() {
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                            FingerprintManager fm = (FingerprintManager) getActivity().getSystemService(Context.FINGERPRINT_SERVICE);
                            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                                if (fm.isHardwareDetected() && AppPrefs.isFingerprintAuthEnabled(getActivity())) {
                                    ((SwitchPreference) findPreference(getString(R.string.pref_key_enable_fingerprint_auth)))
                                            .setChecked(false);
                                }
                            }
                        }
                        getActivity().getContentResolver().notifyChange(PasswordContentProvider.PASSWORDS_URI, null);
                    }
                });
            }

            // The clipboard count is stored as an int, so it uses the int binder; its listener
            // replaces none set below because these keys are not rebound.
            bindIntSummary(findPreference(getString(R.string.pref_key_clear_clipboard_count)));
            // Auto logout and self-destruct are stored as strings and use the string binder, which
            // gives a list preference its entry label, e.g. the label shown for a stored value.
            bindStringSummary(findPreference(getString(R.string.pref_key_auto_logout)));
            bindStringSummary(findPreference(getString(R.string.pref_key_self_destruct_count)));
            Preference blockScreenshotsPref = findPreference(getString(R.string.pref_key_block_screenshots));
            // Each of the following switches is routed to this fragment's onPreferenceChange,
            // which tells them apart by key; any findPreference returning null here throws
            // NullPointerException, so each key must exist in both XMLs.
            blockScreenshotsPref.setOnPreferenceChangeListener(this);
            Preference enableAutoFillPref = findPreference(getString(R.string.pref_key_enable_auto_fill));
            enableAutoFillPref.setOnPreferenceChangeListener(this);
            Preference showNotificationPref = findPreference(getString(R.string.pref_key_show_notification));
            showNotificationPref.setOnPreferenceChangeListener(this);
            Preference primaryColorPref = findPreference(getString(R.string.pref_key_primary_color));
            primaryColorPref.setOnPreferenceChangeListener(this);
            Preference darkThemePref = findPreference(getString(R.string.pref_key_dark_theme));
            darkThemePref.setOnPreferenceChangeListener(this);
            Preference keepScreenOnPref = findPreference(getString(R.string.pref_key_keep_screen_on));
            keepScreenOnPref.setOnPreferenceChangeListener(this);
            Preference hideUsernamesPref = findPreference(getString(R.string.pref_key_hide_usernames));
            hideUsernamesPref.setOnPreferenceChangeListener(this);
            Preference lockRotationPref = findPreference(getString(R.string.pref_key_lock_rotation));
            lockRotationPref.setOnPreferenceChangeListener(this);
            Preference hideDonationsPref = findPreference(getString(R.string.pref_key_hide_donate));
            hideDonationsPref.setOnPreferenceChangeListener(this);
            Preference showBrandingIconsPref = findPreference(getString(R.string.pref_key_dont_show_brand_icons));
            showBrandingIconsPref.setOnPreferenceChangeListener(this);

            // disable the auto fill preference if the android api version is not >= Build.VERSION_CODES.JELLY_BEAN_MR2
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // Auto fill needs API 18 or later; the preference is removed, or disabled if it
                // cannot be removed.
                disablePreference(getString(R.string.pref_key_category_security),
                        getString(R.string.pref_key_enable_auto_fill));
            }
            // disable the fingerprint preference if the android api version is not >= Build.VERSION_CODES.M or no
            // compatible Fingerprint Hardware is detected
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // A missing permission is only logged; hardware detection below still decides
                // whether the switch is offered.
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                    Log.e(TAG, "Fingerprint permission not granted?");
                    // permission is not granted
                }
                FingerprintManager fm = (FingerprintManager) getActivity().getSystemService(Context.FINGERPRINT_SERVICE);
                // No fingerprint service or no sensor removes the switch, so the change listener
                // is attached only when hardware is present.
                if (fm == null || !fm.isHardwareDetected()) {
                    // disable the option if there is no fingerprint service or no hardware detected
                    disablePreference(getString(R.string.pref_key_category_security), getString(R.string.pref_key_enable_fingerprint_auth));
                } else {
                    findPreference(getString(R.string.pref_key_enable_fingerprint_auth))
                            .setOnPreferenceChangeListener(this);
                }
            } else {
                // Before API 23 there is no fingerprint API, so the switch is always hidden.
                disablePreference(getString(R.string.pref_key_category_security), getString(R.string.pref_key_enable_fingerprint_auth));
            }
        }

        /**
         * Does nothing when either key is not found, so calling it for an already removed
         * preference is harmless.
         */
        private void disablePreference(String categoryKey, String preferenceKey) {
            PreferenceGroup preferenceGroup = ((PreferenceGroup) findPreference(categoryKey));
            Preference prefToDisable = findPreference(preferenceKey);

            if (preferenceGroup != null && prefToDisable != null) {
                // could not remove it, so disable it instead
                if (!preferenceGroup.removePreference(prefToDisable)) {
                    prefToDisable.setEnabled(false);
                    prefToDisable.setShouldDisableView(true);
                }
            }
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                // Finishing through the activity keeps the theme result and exit animation from
                // SettingsActivity.finish().
                getActivity().finish();
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        /**
         * All setting results share the local action "ACTION_SCREEN_ON" and are told apart by the
         * keySettingsResult extra: 2183 color, 2185 keep screen on, 2186 block screenshots, 2187
         * lock rotation, 2188 hide donate.
         */
        private void sendSettingsResult(int result) {
            Intent intent = new Intent("ACTION_SCREEN_ON");
            intent.putExtra("keySettingsResult", result);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        }

        /**
         * Each branch matches one key, applies the change and returns true so the new value is
         * stored; keys without a branch get false and their change is rejected.
         */
        @Override
        public boolean onPreferenceChange(final Preference preference, Object o) {
            // send a broadcast to all activities to keep the screen on or off
            if (preference.getKey().equals(getString(R.string.pref_key_keep_screen_on))) {
                // The cast assumes the value is a Boolean, as a switch preference provides; any
                // other type throws ClassCastException.
                boolean isEnabled = (boolean) o;
                // This screen is updated directly, and the broadcast below lets other listening
                // activities do the same.
                AndroidUtils.setKeepScreenOn(isEnabled, getActivity());
                // send the broadcast information
                sendSettingsResult(2185);
                return true;
            }
            // send a broadcast to all activities to set flags to block screenshots and thumbnails in recent activities
            if (preference.getKey().equals(getString(R.string.pref_key_block_screenshots))) {
                boolean isEnabled = (boolean) o;
                AndroidUtils.setSecureFlag(isEnabled, getActivity());
                // send the broadcast information
                sendSettingsResult(2186);
                return true;
            }
            if (preference.getKey().equals(getString(R.string.pref_key_hide_donate))) {
                // donate dialog was disabled
                sendSettingsResult(2188);
                return true;
            }

            if (preference.getKey().equals(getString(R.string.pref_key_lock_rotation))) {
                boolean isEnabled = (boolean) o;
                if (isEnabled) {
                    // Enabling locks this screen to portrait right away.
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    // check the screen orientation and turn the sensor back on
                    if (getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    }
                }
                sendSettingsResult(2187);
                return true;
            }

            // show or hide the password list notification
            if (preference.getKey().equals(getString(R.string.pref_key_show_notification))) {
                boolean isEnabled = (boolean) o;
                if (isEnabled) {
                    // The boolean passed to startNotificationService is false here.
                    AutoLogoutIntentService.startNotificationService(getActivity(), false);
                } else {
                    NotificationManager notificationManager =
                            (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                    // Cancelling works by id, so 12342 must be the id the notification was posted
                    // with; no broadcast is sent for this setting.
                    notificationManager.cancel(12342);
                }
                return true;
            }

            if (preference.getKey().equals(getString(R.string.pref_key_enable_fingerprint_auth))) {
                boolean isEnabled = (boolean) o;
                if (isEnabled) {
                    // When no usable fingerprint setup is found, the dialog is skipped and the
                    // switch is unchecked.
                    if (AndroidUtils.checkFingerprintAvailable(getActivity())) {
                        // The listener is attached before show(), so the dialog's outcome always
                        // reaches it.
                        FingerprintDialog finDialog = FingerprintDialog.newInstance(1);
                        finDialog.setFingerprintListener(new FingerprintDialog.FingerprintListener() {
                            @Override
                            public void onEnrolled() {
                                Toast.makeText(getActivity(), getString(R.string.toast_message_fingerprint_enabled), Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onError(String error) {
                                Toast.makeText(getActivity(), getString(R.string.toast_message_fingerprint_login_failed, error),
                                        Toast.LENGTH_SHORT).show();
                                // As in onCancel, the stored flag is reset and the switch unchecked.
                                AppPrefs.setFingerprintAuthEnabled(false, getActivity());
                                ((SwitchPreference) preference).setChecked(false);
                            }

                            @Override
                            public void onCancel() {
                                // Cancelling undoes the enabled state that was already stored when
                                // this method returned true.
                                AppPrefs.setFingerprintAuthEnabled(false, getActivity());
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    ((SwitchPreference) preference).setChecked(false);
                                } else {
                                    ((SwitchPreference) preference).setChecked(false);
                                }
                            }
                        });
                        finDialog.show(getFragmentManager(), "finDialog");
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            ((SwitchPreference) preference).setChecked(false);
                        } else {
                            ((SwitchPreference) preference).setChecked(false);
                        }
                    }
                } else {
                    // Turning fingerprint login off calls clear() on the stored master data; a
                    // JSONException from reading it is only printed, and the method still returns
                    // true.
                    try {
                        AppPrefs.getMaster(getActivity()).clear();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return true;
            }

            // re query the database to refresh the recyclerview according to the new setting
            if (preference.getKey().equals(getString(R.string.pref_key_hide_usernames))) {
                // Hiding usernames and hiding brand icons both just notify PASSWORDS_URI, so the
                // list queries again and redraws under the new setting.
                getActivity().getContentResolver().notifyChange(PasswordContentProvider.PASSWORDS_URI, null);
                return true;
            }

            // re query the database to refresh the recyclerview according to the new setting
            if (preference.getKey().equals(getString(R.string.pref_key_dont_show_brand_icons))) {
                getActivity().getContentResolver().notifyChange(PasswordContentProvider.PASSWORDS_URI, null);
                return true;
            }

            // re tint according to chosen colors
            if (preference.getKey().equals(getString(R.string.pref_key_primary_color))) {
                // re paint ui
                ((SettingsActivity) getActivity()).applyThemeColors();
                // send the broadcast information
                sendSettingsResult(2183);
                return true;
            }

            // The dark theme needs a full recreate; the refresh flag is saved in
            // onSaveInstanceState, so the recreated screen still reports the change when it
            // finishes.
            if (preference.getKey().equals(getString(R.string.pref_key_dark_theme))) {
                // re paint ui
                getActivity().recreate();
                ((SettingsActivity) getActivity()).setRefreshTheme(true);
                return true;
            }

            if (preference.getKey().equals(getString(R.string.pref_key_enable_auto_fill))) {
                boolean isEnabled = (boolean) o;
                if (isEnabled) {
                    // From API 23 the overlay permission is checked first; older versions go
                    // straight to accessibility settings.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestAutoFillPermission();
                    } else {
                        // If the accessibility service is already enabled, nothing is opened and
                        // the switch simply turns on.
                        if (!AndroidUtils.isAccessibilityServiceEnabled(getActivity())) {
                            ((PasskeepApplication) getActivity()
                                    .getApplicationContext()).setSuppressLogout(true);
                            Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                            startActivityForResult(intent, 1121);
                        }
                    }
                } else {
                    // getInstance gives null when the service is not running, and then there is
                    // nothing to turn off.
                    AutofillService autofillService = AutofillService.getInstance();
                    if (autofillService != null) {
                        // From API 24 the service can turn itself off; older versions send the
                        // user to accessibility settings to switch it off by hand.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            autofillService.disableSelf();
                        } else {
                            ((PasskeepApplication) getActivity()
                                    .getApplicationContext()).setSuppressLogout(true);
                            Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                            startActivityForResult(intent, 1121);
                        }
                    }
                }
                return true;
            }

            // Rejecting unknown keys means the stored value for a preference bound here by mistake
            // never changes.
            return false;
        }

        /**
         * With overlay permission missing, the confirm dialog is shown and its answer goes to
         * onConfirm; with it granted, only accessibility settings remain, and they open only if
         * the service is still off.
         */
        private void requestAutoFillPermission() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && !Settings.canDrawOverlays(getActivity())) {
                // The same dialog type is used in onActivityResult, so both paths end in
                // onConfirm.
                ConfirmDialogFragment confirmDialogFragment = ConfirmDialogFragment.newInstance(null, ConfirmDialogFragment.ACCESSIBILITY_SETTINGS_DIALOG, false);
                confirmDialogFragment.setListener(this);
                confirmDialogFragment.show(getFragmentManager(), "permissionDialog");
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && Settings.canDrawOverlays(getActivity())) {
                if (!AndroidUtils.isAccessibilityServiceEnabled(getActivity())) {
                    ((PasskeepApplication) getActivity()
                            .getApplicationContext()).setSuppressLogout(true);
                    Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                    startActivityForResult(intent, 1121);
                }
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // 911 returns from the overlay permission screen and 1121 from accessibility settings.
            switch (requestCode) {
                case 911:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // If the permission is still not granted, the dialog is shown again, so
                        // the user goes round until they grant it or decline.
                        if (!Settings.canDrawOverlays(getActivity())) {
                            ConfirmDialogFragment confirmDialogFragment = ConfirmDialogFragment.newInstance(null, ConfirmDialogFragment.ACCESSIBILITY_SETTINGS_DIALOG, false);
                            confirmDialogFragment.setListener(this);
                            confirmDialogFragment.show(getFragmentManager(), "permissionDialog");
                        } else {
                            if (!AndroidUtils.isAccessibilityServiceEnabled(getActivity())) {
                                ((PasskeepApplication) getActivity()
                                        .getApplicationContext()).setSuppressLogout(true);
                                Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                                startActivityForResult(intent, 1121);
                            }
                        }
                    }
                    break;
                case 1121:
                    // The service is started on every return from accessibility settings, whether
                    // or not the user enabled it.
                    getActivity().startService(new Intent(getActivity(), AutofillService.class));
                    Preference autoFillPref = findPreference(getString(R.string.pref_key_enable_auto_fill));
                    // If the accessibility service is still off, the switch is unchecked so the
                    // screen does not show auto fill as on.
                    if (autoFillPref != null && !AndroidUtils.isAccessibilityServiceEnabled(getActivity())) {
                        // auto fill could not be enabled turn it off again
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            ((SwitchPreference) autoFillPref).setChecked(false);
                        } else {
                            ((SwitchPreference) autoFillPref).setChecked(false);
                        }
                    }
                    ((PasskeepApplication) getActivity()
                            .getApplicationContext()).setSuppressLogout(false);
                    break;
                default:
                    break;
            }
        }
    }
}
