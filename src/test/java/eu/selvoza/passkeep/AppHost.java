/*
 * Helpers that play the Android system's part in tests: they reset the app's static state between
 * tests and drive activity launches. launch and signUp begin from the manifest's launcher intent.
 * follow then drains the application's queue of started-activity intents, building each one with
 * start, so a test ends on whatever screen the app reached last. settle pumps the main looper so
 * that work posted from background threads gets delivered.
 */
package eu.selvoza.passkeep;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import eu.selvoza.passkeep.db.DatabaseHelper;
import eu.selvoza.passkeep.helpers.AppSettings;
import eu.selvoza.passkeep.services.AutoLogoutIntentService;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part under Robolectric: starts the manifest's launcher activity and each
 * activity that the app starts after it.
 */
public final class AppHost {

    private AppHost() {}

    /**
     * Gives the app's static state the values of a new process: statics outlive a test in
     * Robolectric's shared class loader, where a device would start the app anew.
     */
    public static void newProcess() {
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
        AppSettings.getInstance().setMasterPassword(null);
        AppSettings.getInstance().setUpgradePending(false);
        AppSettings.getInstance().setFirstRun(false);
        AutoLogoutIntentService.timerRunning = true;
        AutoLogoutIntentService.timerDisabled = false;
    }

    /** Starts the MAIN/LAUNCHER activity and follows the activities it starts; returns the last. */
    public static Activity launch() {
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage resolves the MAIN/LAUNCHER activity declared in the manifest.
        return follow(start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())));
    }

    /** Starts the app and creates the master password on the sign-up form; returns the screen reached. */
    public static Activity signUp(String password) {
        // Both fields get the same text, so the confirmation always matches.
        Activity login = launch();
        ((TextInputLayout) login.findViewById(R.id.til_signin_password)).getEditText().setText(password);
        ((TextInputLayout) login.findViewById(R.id.til_confirm_signin_password)).getEditText().setText(password);
        // The click starts the next activity; follow builds it and any activities it starts in
        // turn.
        login.findViewById(R.id.btn_sign_in).performClick();
        return follow(login);
    }

    /** Creates, starts and resumes the activity the intent names. */
    public static Activity start(Intent intent) {
        try {
            // The intent must name an explicit component; the class is loaded by name and must be
            // an Activity subclass, or asSubclass throws ClassCastException.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup runs create, start, postCreate, resume and visible, so the returned activity
            // is on screen.
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts every activity started since, in order, and returns the last one running. */
    public static Activity follow(Activity current) {
        Intent next;
        // Each build can queue further intents, so the loop runs until the queue is empty; a
        // launcher that forwards to a login screen yields the login screen.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            current = start(next);
        }
        return current;
    }

    /** Runs the main looper a while, giving the app's background queries time to come back. */
    public static void settle() {
        // Twenty rounds of a 10 ms sleep give background threads about 200 ms in all, and the main
        // looper is idled after each round so their posted results are handled.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
