package eu.selvoza.passkeep;

import android.app.Activity;
import android.app.Application;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import eu.selvoza.passkeep.activities.LoginActivity;
import eu.selvoza.passkeep.helpers.AppPrefs;
import eu.selvoza.passkeep.services.AutoLogoutIntentService;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * <p>
 * {@link Application} override that keeps a static reference to the application {@link Resources}.
 * Also schedules an automatic logout when the app's activities are paused, so that the user
 * has to re-enter the main password.
 *
 * @see LoginActivity
 */
public class PasskeepApplication extends Application {

    /**
     * Delay before the logout is triggered via {@link AutoLogoutIntentService}
     */
    private final long logoutDelayMillis = 3000;
    public static Resources appResources;
    private Handler handler;
    private Runnable logoutRunnable;
    public final String tag = PasskeepApplication.class.getSimpleName();
    private boolean lockRequired = true;

    private boolean suppressLogout = false;


    @Override
    public void onCreate() {
        super.onCreate();
        // The SQLCipher native libraries have to be loaded before any encrypted database is
        // opened, so this runs first in onCreate.
        SQLiteDatabase.loadLibs(getApplicationContext());
        PasskeepApplication.appResources = getResources();
        registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    /**
     * If true then the {@link LoginActivity} will not be started automatically
     *
     * @param suppressLogout true to suppress
     */
    public void setSuppressLogout(boolean suppressLogout) {
        this.suppressLogout = suppressLogout;
    }

    /**
     * @see AutoLogoutIntentService
     */
    public void scheduleLogout() {
        // Each call replaces the handler and runnable, so cancelScheduledLogout can only remove
        // the most recently scheduled runnable.
        handler = new Handler(Looper.myLooper());
        logoutRunnable = new Runnable() {

            @Override
            public void run() {
                // The lock flag is set even when the logout is suppressed, so the next resume
                // still resets the timer flag.
                lockRequired = true;
                if (!suppressLogout && !AutoLogoutIntentService.timerDisabled)
                    performLogout();
            }
        };
        // The runnable runs on the calling thread's looper after logoutDelayMillis, which is 3000
        // ms.
        handler.postDelayed(logoutRunnable, logoutDelayMillis);
    }


    public void cancelScheduledLogout() {
        if (handler != null && logoutRunnable != null)
            handler.removeCallbacks(logoutRunnable);
        // Clearing the flag means later resumes skip onAppResumed until a scheduled logout has
        // fired again.
        lockRequired = false;
    }

    private void onAppResumed() {
        resetAutoLogoutFlag();
    }

    public void resetAutoLogoutFlag() {
        // stop the auto logout timer
        AutoLogoutIntentService.timerRunning = false;
    }

    private void performLogout() {

        // The timer service is started only when auto logout is enabled in the preferences.
        if (AppPrefs.isAutoLogoutEnabled(getApplicationContext()))
            // start the logout timer service
            AutoLogoutIntentService.startTimerService(getApplicationContext());
    }

    ActivityLifecycleCallbacks lifecycleCallbacks = new ActivityLifecycleCallbacks() {

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {

            // The flag is read before cancelScheduledLogout clears it, so the timer is reset only
            // after a logout runnable has fired.
            if (lockRequired) {
                onAppResumed();
            }
            cancelScheduledLogout();
        }

        // Switching activities pauses one before resuming the next, so the resume cancels this
        // logout within the 3 s delay.
        @Override
        public void onActivityPaused(Activity activity) {

            // the logout timer is not started when the LoginActivity itself is paused
            if (!(activity instanceof LoginActivity))
                scheduleLogout(); // start the logout timer
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }
    };


}
