/*
 * Checks the settings screen by driving activity lifecycles by hand under Robolectric. signUp
 * fills the login form and builds the started list through an ActivityController kept in list.
 * openSettings starts SettingsActivity from the list's toolbar menu, pausing and stopping the list
 * around it. closeSettings hands the screen's result back and restarts the list in the order the
 * system uses. Tests tap preference rows through the fragment's ListView so the real click path
 * runs, then check stored preferences, window flags, themes, notifications, dialogs and started
 * intents. list and settings are set only by these helpers, so signUp must come before
 * openSettings, and openSettings before pref, rows, click and closeSettings.
 */
package eu.selvoza.passkeep;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.jrummyapps.android.colorpicker.ColorPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.security.Provider;
import java.security.Security;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import eu.selvoza.passkeep.activities.LoginActivity;
import eu.selvoza.passkeep.activities.PasswordsActivity;
import eu.selvoza.passkeep.activities.SettingsActivity;
import eu.selvoza.passkeep.db.PasswordContentProvider;
import eu.selvoza.passkeep.dialogs.FingerprintDialog;
import eu.selvoza.passkeep.helpers.AppPrefs;
import eu.selvoza.passkeep.model.Password;
import eu.selvoza.passkeep.services.AutoLogoutIntentService;
import eu.selvoza.passkeep.services.AutofillService;
import eu.selvoza.passkeep.utils.AndroidUtils;
import eu.selvoza.passkeep.views.AppCompatListPreference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 6: the settings screen, opened from the list's menu after signing up.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The application context shared by all helpers and assertions.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set by signUp; its get() returns the current instance, which changes when the list recreates
     * itself.
     */
    private ActivityController<PasswordsActivity> list;
    /**
     * Set by openSettings; its get() likewise follows recreation after a theme change.
     */
    private ActivityController<SettingsActivity> settings;

    /** Signs up through the form; the list it opens is kept in {@link #list}. */
    private void signUp() {
        Activity login = AppHost.launch();
        assertTrue(login instanceof LoginActivity);
        ((TextInputLayout) login.findViewById(R.id.til_signin_password)).getEditText().setText("secret1");
        ((TextInputLayout) login.findViewById(R.id.til_confirm_signin_password)).getEditText().setText("secret1");
        login.findViewById(R.id.btn_sign_in).performClick();
        // Builds the list from the intent the login screen started, so any extras reach it; setup
        // creates, starts and resumes it, and the intent is null if sign-up did not start a
        // screen.
        list = Robolectric.buildActivity(PasswordsActivity.class, shadowOf((android.app.Application) app).getNextStartedActivity()).setup();
        ShadowLooper.idleMainLooper();
    }

    /** Picks Settings in the list's menu and starts the screen it asks for. */
    private SettingsActivity openSettings() {
        // The menu lives on the list's Toolbar, so the item is fired through it; the list starts
        // settings for a result, which is why the for-result queue is read.
        toolbar(list.get()).getMenu().performIdentifierAction(R.id.action_settings, 0);
        Intent intent = shadowOf(list.get()).getNextStartedActivityForResult().intent;
        // The list is paused before settings is set up and stopped after, the order the system
        // uses when a new screen covers an old one.
        list.pause();
        settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        list.stop();
        ShadowLooper.idleMainLooper();
        return settings.get();
    }

    /** Leaves Settings with the up button and hands its result to the list, as the system does. */
    private PasswordsActivity closeSettings() {
        SettingsActivity screen = settings.get();
        // The up button finishes settings, which the assertion below relies on.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
        settings.pause();
        // Hands the result code and intent to the list's onActivityResult, with settings' own
        // intent as the request.
        shadowOf(list.get()).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        ShadowLooper.idleMainLooper();
        // The result is delivered before the list restarts and resumes, matching the system;
        // settings is destroyed only afterwards.
        list.restart().start().resume();
        settings.stop().destroy();
        ShadowLooper.idleMainLooper();
        // May be a new instance when the result made the list recreate, as after a theme change.
        return list.get();
    }

    private static Toolbar toolbar(Activity activity) {
        return (Toolbar) activity.findViewById(R.id.toolbar);
    }

    /**
     * Returns null for a preference the screen removed, such as the fingerprint switch without
     * hardware.
     */
    private Preference pref(int key) {
        return ((PreferenceFragment) settings.get().getFragmentManager().findFragmentById(R.id.fragment_container))
                .findPreference(app.getString(key));
    }

    /**
     * The PreferenceFragment draws its rows in a ListView with id android.R.id.list.
     */
    private ListView rows() {
        return (ListView) settings.get().getFragmentManager().findFragmentById(R.id.fragment_container)
                .getView().findViewById(android.R.id.list);
    }

    /** Taps the preference's row in the settings list. */
    private Preference click(int key) {
        Preference preference = pref(key);
        ListView rows = rows();
        for (int i = 0; i < rows.getCount(); i++) {
            // Rows are matched by identity with the adapter's items, so a removed preference is
            // never clicked and the same object is returned unchanged.
            if (rows.getItemAtPosition(i) == preference) {
                // A null view is enough because the list's item click listener works from the
                // position.
                rows.performItemClick(null, i, i);
            }
        }
        ShadowLooper.idleMainLooper();
        return preference;
    }

    private boolean checked(int key) {
        return ((SwitchPreference) pref(key)).isChecked();
    }

    private static boolean isLight(Activity activity) {
        TypedValue value = new TypedValue();
        activity.getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.isLightTheme, value, true);
        // isLightTheme resolves to a non-zero value for a light theme and 0 for a dark one.
        return value.data != 0;
    }

    private static boolean hasFlag(Activity activity, int flag) {
        // A flag is set when its bit is present in the window's layout flags.
        return (activity.getWindow().getAttributes().flags & flag) != 0;
    }

    /** Runs the notification requests the app started, as the system would. */
    private void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf((android.app.Application) app).getNextStartedService()) != null) {
            // Only AutoLogoutIntentService intents are run; other started services are drained
            // from the queue and dropped.
            if (intent.getComponent().getClassName().equals(AutoLogoutIntentService.class.getName())) {
                Robolectric.buildIntentService(AutoLogoutIntentService.class, intent).create().handleIntent();
            }
        }
    }

    private boolean notificationShown() {
        // Read by the same id as in LoginTest; null once cancelled.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(12342) != null;
    }

    private static <T extends View> T find(View root, Class<T> type) {
        // Depth-first, the root included; returns the first view of the type, or null when there
        // is none.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void opensInLightThemeWithAppPrefsDefaults() {
        signUp();
        // Key and expected value pairs, read from AppPrefs before settings opens; the loop below
        // checks that the stored values match them. The auto-logout timer is compared as a String,
        // the form its list preference stores.
        Object[] defaults = {
                R.string.pref_key_dark_theme, AppPrefs.isDarkTheme(app),
                R.string.pref_key_primary_color, AppPrefs.getPrimaryColor(app),
                R.string.pref_key_hide_usernames, AppPrefs.isHideUsernames(app),
                R.string.pref_key_dont_show_brand_icons, AppPrefs.isDontShowBrandIcons(app),
                R.string.pref_key_hide_passwords, AppPrefs.isHidePasswords(app),
                R.string.pref_key_hide_copy_button, AppPrefs.isHideCopyButton(app),
                R.string.pref_key_hide_donate, AppPrefs.isDonateHidden(app),
                R.string.pref_key_keep_screen_on, AppPrefs.isKeepScreenOn(app),
                R.string.pref_key_lock_rotation, AppPrefs.isLockRotation(app),
                R.string.pref_key_show_system_apps, AppPrefs.isShowSystemApps(app),
                R.string.pref_key_enable_auto_fill, AppPrefs.isAutoFillEnabled(app),
                R.string.pref_key_block_screenshots, AppPrefs.isBlockScreenshots(app),
                R.string.pref_key_watch_signin, AppPrefs.isWatchSignin(app),
                R.string.pref_key_show_notification, AppPrefs.isShowNotification(app),
                R.string.pref_key_show_quickaccess, AppPrefs.isShowQuickAccess(app),
                R.string.pref_key_auto_logout_enabled, AppPrefs.isAutoLogoutEnabled(app),
                R.string.pref_key_auto_logout, String.valueOf(AppPrefs.getAutoLogoutTimer(app)),
                R.string.pref_key_self_destruct, AppPrefs.isSelfDestruct(app),
                R.string.pref_key_self_destruct_count, AppPrefs.getSelfDestructCount(app),
                R.string.pref_key_clear_clipboard, AppPrefs.isClearClipboard(app),
                R.string.pref_key_clear_clipboard_count, AppPrefs.getClearClipboardCount(app)};
        SettingsActivity screen = openSettings();

        assertTrue(isLight(screen));
        Map<String, ?> stored = PreferenceManager.getDefaultSharedPreferences(app).getAll();
        // Steps by 2 over the pairs; each key must have a preference on screen and a stored value
        // equal to the AppPrefs value.
        for (int i = 0; i < defaults.length; i += 2) {
            String key = app.getString((Integer) defaults[i]);
            assertNotNull(key, pref((Integer) defaults[i]));
            assertEquals(key, defaults[i + 1], stored.get(key));
        }
        // Default summaries: a timeout of 5 minutes, a self-destruct count of 5, and 20 clipboard
        // overwrites.
        assertEquals("5 minutes", pref(R.string.pref_key_auto_logout).getSummary());
        assertEquals("5", pref(R.string.pref_key_self_destruct_count).getSummary());
        assertEquals("20", pref(R.string.pref_key_clear_clipboard_count).getSummary());
        assertNotNull(pref(R.string.pref_key_reset_masterkey));
        // no fingerprint hardware here: the switch is taken off the screen
        assertNull(pref(R.string.pref_key_enable_fingerprint_auth));
    }

    @Test
    public void darkThemeRecreatesSettingsAndListAndPrimaryColourRepaints() {
        signUp();
        SettingsActivity light = openSettings();
        // Toggling the theme recreates settings, so the controller now returns a different, dark
        // instance.
        click(R.string.pref_key_dark_theme);
        assertNotSame(light, settings.get());
        assertFalse(isLight(settings.get()));
        assertTrue(checked(R.string.pref_key_dark_theme));
        PasswordsActivity before = list.get();
        // Coming back, the list recreates itself too and picks up the dark theme.
        assertNotSame(before, closeSettings());
        assertFalse(isLight(list.get()));

        openSettings();
        click(R.string.pref_key_dark_theme);
        assertTrue(isLight(settings.get()));
        closeSettings();
        assertTrue(isLight(list.get()));

        SettingsActivity screen = openSettings();
        // Tapping the colour row shows the picker as a fragment under the preference's own tag.
        ColorPreference colour = (ColorPreference) click(R.string.pref_key_primary_color);
        assertNotNull(screen.getFragmentManager().findFragmentByTag(colour.getFragmentTag()));
        // Calls the selection callback directly instead of working the picker's views.
        colour.onColorSelected(0, Color.BLUE);
        ShadowLooper.idleMainLooper();
        assertEquals(Color.BLUE, (int) AppPrefs.getPrimaryColor(app));
        assertEquals(Color.BLUE, ((ColorDrawable) toolbar(screen).getBackground()).getColor());
        // The status bar gets the darkened shade of the chosen colour, here and on the list still
        // behind settings.
        assertEquals(AndroidUtils.darkenColor(Color.BLUE), screen.getWindow().getStatusBarColor());
        assertEquals(Color.BLUE, ((ColorDrawable) toolbar(list.get()).getBackground()).getColor());
        assertEquals(AndroidUtils.darkenColor(Color.BLUE), list.get().getWindow().getStatusBarColor());
    }

    @Test
    public void screenSwitchesApplyHereAndOnTheList() {
        signUp();
        SettingsActivity screen = openSettings();
        // Each pair is a preference key and the window flag it controls; every switch is tapped
        // twice so both on and off are checked, whatever its starting state.
        int[][] flags = {{R.string.pref_key_keep_screen_on, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON},
                {R.string.pref_key_block_screenshots, WindowManager.LayoutParams.FLAG_SECURE}};
        for (int[] flag : flags) {
            for (int i = 0; i < 2; i++) {
                boolean on = ((SwitchPreference) click(flag[0])).isChecked();
                assertEquals(on, hasFlag(screen, flag[1]));
                assertEquals(on, hasFlag(list.get(), flag[1]));
            }
        }
        for (int i = 0; i < 2; i++) {
            // Locked rotation asks for portrait; unlocked returns to the sensor.
            int orientation = ((SwitchPreference) click(R.string.pref_key_lock_rotation)).isChecked()
                    ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR;
            assertEquals(orientation, screen.getRequestedOrientation());
            assertEquals(orientation, list.get().getRequestedOrientation());
        }
        for (int i = 0; i < 2; i++) {
            boolean hidden = ((SwitchPreference) click(R.string.pref_key_hide_donate)).isChecked();
            // The donate menu item on the list is shown only while hide-donate is off.
            assertEquals(!hidden, toolbar(list.get()).getMenu().findItem(R.id.action_donate).isVisible());
        }
    }

    @Test
    public void hideUsernamesAndBrandIconsChangeTheListRows() {
        // Runs AsyncTasks inline so the list's rows are bound before the layout below.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        signUp();
        app.getContentResolver().insert(PasswordContentProvider.PASSWORDS_URI,
                new Password(-1, "Google", "pw", "alice", "", "", "", "", null, Color.RED, null).toContentValues());
        // The first pass switches on hide-usernames and no-brand-icons, the second switches them
        // off again.
        for (int visible : new int[]{View.GONE, View.VISIBLE}) {
            openSettings();
            click(R.string.pref_key_hide_usernames);
            click(R.string.pref_key_dont_show_brand_icons);
            closeSettings();
            RecyclerView rows = (RecyclerView) list.get().findViewById(R.id.rv_main_passwords);
            // Measuring and laying out at a fixed 480 × 800 makes the RecyclerView create its
            // first row.
            rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            rows.layout(0, 0, 480, 800);
            assertEquals(visible, rows.getChildAt(0).findViewById(R.id.tv_password_username).getVisibility());
            // View.GONE is 8 and VISIBLE is 0, so 8 − visible is the opposite state: the icon text
            // shows when usernames are hidden and is gone when they are shown.
            assertEquals(View.GONE - visible, rows.getChildAt(0).findViewById(R.id.icon_text).getVisibility());
        }
    }

    @Test
    public void notificationAndAutoLogoutWithItsTimeout() {
        signUp();
        runStartedServices();
        // The services started at sign-up post the notification.
        assertTrue(notificationShown());
        openSettings();
        click(R.string.pref_key_show_notification);
        // Switching the notification off removes it at once, and returning to the list does not
        // bring it back.
        assertFalse(notificationShown());
        closeSettings();
        runStartedServices();
        assertFalse(notificationShown());
        openSettings();
        click(R.string.pref_key_show_notification);
        runStartedServices();
        // Switching it on posts it again once the started services run.
        assertTrue(notificationShown());

        click(R.string.pref_key_auto_logout_enabled);
        // Disabling auto-logout greys out its timeout and, after closing, removes the
        // notification.
        assertFalse(pref(R.string.pref_key_auto_logout).isEnabled());
        closeSettings();
        runStartedServices();
        assertFalse(notificationShown());
        openSettings();
        click(R.string.pref_key_auto_logout_enabled);
        AppCompatListPreference timeout = (AppCompatListPreference) click(R.string.pref_key_auto_logout);
        ((AlertDialog) timeout.getDialog()).getListView().performItemClick(null, 0, 0);
        assertEquals("1 minute", timeout.getSummary());
        // leaving the app starts the logout timer 3 s later; it closes the screen after the chosen minute
        settings.pause();
        // The 3 s delay fires, then the timer service is run, so the minute counts from that
        // point.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        runStartedServices();
        ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS);
        assertFalse(settings.get().isFinishing());
        // Sixty seconds after the timer started, the screen finishes.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(settings.get().isFinishing());
    }

    @Test
    public void selfDestructAndClipboardCounts() {
        signUp();
        openSettings();
        // The count is greyed out until self-destruct is switched on.
        assertFalse(pref(R.string.pref_key_self_destruct_count).isEnabled());
        click(R.string.pref_key_self_destruct);
        AppCompatListPreference count = (AppCompatListPreference) click(R.string.pref_key_self_destruct_count);
        ((AlertDialog) count.getDialog()).getListView().performItemClick(null, 0, 0);
        assertEquals("3", count.getSummary());
        assertTrue(AppPrefs.isSelfDestruct(app));
        assertEquals("3", AppPrefs.getSelfDestructCount(app));
        click(R.string.pref_key_self_destruct);
        // Switching self-destruct off again clears the setting.
        assertFalse(AppPrefs.isSelfDestruct(app));

        // The clipboard count is greyed out until clearing is switched on.
        assertFalse(pref(R.string.pref_key_clear_clipboard_count).isEnabled());
        click(R.string.pref_key_clear_clipboard);
        Preference clipboard = click(R.string.pref_key_clear_clipboard_count);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The count is chosen in a NumberPicker inside a framework dialog, with a range of 1 to
        // 200.
        NumberPicker picker = find(dialog.getWindow().getDecorView(), NumberPicker.class);
        assertEquals(1, picker.getMinValue());
        assertEquals(200, picker.getMaxValue());
        picker.setValue(7);
        ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("7", clipboard.getSummary());
        // The picked count is stored as an int, unlike the list preferences.
        assertEquals(7, PreferenceManager.getDefaultSharedPreferences(app).getInt(app.getString(R.string.pref_key_clear_clipboard_count), 0));
        // Switched off and on again, so clearing is on when the list closes and the count stays at
        // 7.
        click(R.string.pref_key_clear_clipboard);
        assertFalse(AppPrefs.isClearClipboard(app));
        click(R.string.pref_key_clear_clipboard);
        // closing the list overwrites the clipboard that many times
        closeSettings();
        // Destroying the list starts the overwrites; 15 s of looper time lets them run, and with a
        // count of 7 the final text is "6".
        list.pause().stop().destroy();
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        assertEquals("6", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
    }

    @Test
    public void autofillAsksForOverlayThenAccessibilityAndStaysOffWithoutService() {
        signUp();
        SettingsActivity screen = openSettings();
        // With overlays not allowed, turning autofill on first shows the explanation dialog tagged
        // "permissionDialog".
        ShadowSettings.setCanDrawOverlays(false);
        click(R.string.pref_key_enable_auto_fill);
        AlertDialog ask = (AlertDialog) ((android.app.DialogFragment) screen.getFragmentManager().findFragmentByTag("permissionDialog")).getDialog();
        // Declining leaves both the switch and the stored value off.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(checked(R.string.pref_key_enable_auto_fill));
        assertFalse(AppPrefs.isAutoFillEnabled(app));

        click(R.string.pref_key_enable_auto_fill);
        ask = (AlertDialog) ((android.app.DialogFragment) screen.getFragmentManager().findFragmentByTag("permissionDialog")).getDialog();
        // Accepting opens the system overlay permission screen for this package.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent overlay = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertEquals("package:" + app.getPackageName(), overlay.getDataString());
        ShadowSettings.setCanDrawOverlays(true);
        // Once overlays are allowed, the flow moves on to accessibility settings even on
        // RESULT_CANCELED.
        shadowOf(screen).receiveResult(overlay, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        Intent accessibility = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, accessibility.getAction());
        shadowOf(screen).receiveResult(accessibility, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        // With the accessibility service still off, the switch stays off.
        assertFalse(checked(R.string.pref_key_enable_auto_fill));

        // Overlays are now allowed, so the tap goes straight to accessibility settings.
        click(R.string.pref_key_enable_auto_fill);
        accessibility = shadowOf(screen).getNextStartedActivityForResult().intent;
        // Listing the app's AutofillService among enabled services is what makes the switch turn
        // on when the screen returns.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getPackageName() + "/eu.selvoza.passkeep.services.AutofillService");
        shadowOf(screen).receiveResult(accessibility, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        assertTrue(checked(R.string.pref_key_enable_auto_fill));
        assertTrue(AppPrefs.isAutoFillEnabled(app));

        ServiceController<AutofillService> service = Robolectric.buildService(AutofillService.class).create();
        // onServiceConnected is protected on AccessibilityService, so it is called by reflection.
        ReflectionHelpers.callInstanceMethod(service.get(), "onServiceConnected");
        // Tapping the switch while the service is connected turns autofill off in the stored
        // preferences.
        click(R.string.pref_key_enable_auto_fill);
        assertFalse(AppPrefs.isAutoFillEnabled(app));
        service.destroy();
    }

    @Test
    public void fingerprintSwitchOpensEnrolmentAndCancelTurnsItOff() throws Exception {
        // the device's AndroidKeyStore, from the sign-in area's stand-in
        Security.addProvider((Provider) Class.forName("android.security.keystore.MemoryKeyStoreProvider").newInstance());
        // Hardware, one enrolled fingerprint, a secure keyguard and the permission together make
        // the fingerprint switch appear.
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        shadowOf(app.getSystemService(android.app.KeyguardManager.class)).setIsKeyguardSecure(true);
        shadowOf((android.app.Application) app).grantPermissions(android.Manifest.permission.USE_FINGERPRINT);
        signUp();
        SettingsActivity screen = openSettings();
        click(R.string.pref_key_enable_fingerprint_auth);
        // Turning the switch on opens the enrolment dialog tagged "finDialog".
        FingerprintDialog dialog = (FingerprintDialog) screen.getFragmentManager().findFragmentByTag("finDialog");
        assertTrue(dialog.getDialog().isShowing());
        // Cancelling enrolment switches the preference off and leaves fingerprint sign-in
        // disabled.
        dialog.getDialog().findViewById(R.id.btn_cancel_fingerprint).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(checked(R.string.pref_key_enable_fingerprint_auth));
        assertFalse(AppPrefs.isFingerprintAuthEnabled(app));
    }

    @Test
    public void opensWithoutFingerprintServiceAndTakesTheSwitchOff() {
        // a device that publishes no fingerprint service: getSystemService answers null
        ShadowServiceManager.setServiceAvailability(Context.FINGERPRINT_SERVICE, false);
        signUp();
        openSettings();
        // With no service the switch is removed, and the screen opens with the rest in place.
        assertNull(pref(R.string.pref_key_enable_fingerprint_auth));
        assertNotNull(pref(R.string.pref_key_reset_masterkey));
    }

    @Test
    public void masterPasswordAndDeleteAllOpenTheirDialogs() {
        signUp();
        openSettings();
        // The reset row is a DialogPreference, so its dialog can be read straight from it.
        assertTrue(((android.preference.DialogPreference) click(R.string.pref_key_reset_masterkey)).getDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        // Delete-all is the last row and is tapped by position.
        rows().performItemClick(null, rows().getCount() - 1, 0);
        ShadowLooper.idleMainLooper();
        AlertDialog delete = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(delete.isShowing());
        // The confirming button carries the delete label.
        assertEquals(app.getString(R.string.action_delete), delete.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }
}
