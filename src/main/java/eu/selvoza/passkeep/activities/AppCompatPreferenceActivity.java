package eu.selvoza.passkeep.activities;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import eu.selvoza.passkeep.R;
import eu.selvoza.passkeep.helpers.AppPrefs;
import eu.selvoza.passkeep.utils.AndroidUtils;

/**
 * Preference activity that routes its action bar, menus, content views and lifecycle through an
 * AppCompatDelegate. This lets it use a support Toolbar and the app's theme settings.
 */
public abstract class AppCompatPreferenceActivity extends PreferenceActivity {
    private AppCompatDelegate delegate;


    /**
     * The exit animation is set after finish so it applies to this activity's closing transition.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.do_not_move, R.anim.activity_exit_to_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The delegate's view factory has to be installed before super.onCreate, or AppCompat
        // widgets are not substituted during inflation.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);

        // The theme must be set before super.onCreate and setContentView for inflated views to
        // pick it up.
        if (AppPrefs.isDarkTheme(this))
            super.setTheme(R.style.AppTheme_Dark);

        super.onCreate(savedInstanceState);

        // lock orientation to portrait if the user has chosen to, otherwise follow the sensor
        if (AppPrefs.isLockRotation(this))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        // Screenshot blocking and keep-screen-on are read from preferences on every create, so
        // changes apply to new instances.
        AndroidUtils.setSecureFlag(AppPrefs.isBlockScreenshots(this), this);
        AndroidUtils.setKeepScreenOn(AppPrefs.isKeepScreenOn(this), this);

        // Goes through the delegate override, so the layout lands in the AppCompat content area
        // and the toolbar below can be found.
        setContentView(R.layout.activity_settings);
        setToolbar((Toolbar) findViewById(R.id.toolbar));
        applyThemeColors();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The lookup is null-checked because not every layout need contain the shadow view. It
            // is hidden only on API 21 and up.
            if (findViewById(R.id.shadow_view) != null)
                findViewById(R.id.shadow_view).setVisibility(View.GONE);
        }

    }

    /**
     * The delegate is notified after the platform callback so its own setup runs on a created
     * activity.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    /**
     * Support library version of {@link android.app.Activity#getActionBar}.
     * <p/>
     * Retrieve a reference to this activity's ActionBar.
     *
     * @return The Activity's ActionBar, or null if it does not have one.
     */
    public ActionBar getActionBarCompat() {
        return getDelegate().getSupportActionBar();
    }

    /**
     * Set a {@link Toolbar} to act as the {@link ActionBar} for this Activity window.
     * <p/>
     * <p>When set to a non-null value the {@link #getActionBarCompat()} method will return
     * an ActionBar object that can be used to control the given toolbar as if
     * it were a traditional window decor action bar. The toolbar's menu will be
     * populated with the Activity's options menu and the navigation button
     * will be wired through the standard {@link android.R.id#home home} menu select action.</p>
     * <p/>
     * <p>In order to use a Toolbar within the Activity's window content the application
     * must not request the window feature
     * {@link android.view.Window#FEATURE_ACTION_BAR FEATURE_ACTION_BAR}.</p>
     *
     * @param toolbar Toolbar to set as the Activity's action bar
     */
    public void setToolbar(Toolbar toolbar) {
        getDelegate().setSupportActionBar(toolbar);
    }

    /**
     * @return The {@link MenuInflater} for this Activity.
     */
    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }

    /**
     * Set the activity content from a layout resource.  The resource will be
     * inflated, adding all top-level views to the activity.
     *
     * @param layoutResID Resource ID to be inflated.
     */
    @Override
    public void setContentView(int layoutResID) {
        getDelegate().setContentView(layoutResID);
    }

    /**
     * Set the activity content to an explicit view.  This view is placed
     * directly into the activity's view hierarchy.  It can itself be a complex
     * view hierarchy.  When calling this method, the layout parameters of the
     * specified view are ignored.  Both the width and the height of the view are
     * set by default to {@link ViewGroup.LayoutParams#MATCH_PARENT}. To use your own
     * layout parameters, invoke {@link #setContentView(android.view.View,
     * android.view.ViewGroup.LayoutParams)} instead.
     *
     * @param view The desired content to display.
     */
    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    /**
     * Set the activity content to an explicit view.  This view is placed
     * directly into the activity's view hierarchy.  It can itself be a complex
     * view hierarchy.
     *
     * @param view   The desired content to display.
     * @param params Layout parameters for the view.
     */
    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }

    /**
     * Add an additional content view to the activity. Added after any existing ones
     * in the activity -- existing views are NOT removed.
     *
     * @param view   The desired content to display.
     * @param params Layout parameters for the view.
     */
    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().addContentView(view, params);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }


    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        getDelegate().setTitle(title);
    }

    /**
     * Notifies the Activity that the Configuration has changed.
     *
     * @param newConfig The new device configuration.
     * @see android.app.Activity#onConfigurationChanged
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    public void invalidateOptionsMenu() {
        // Routed only to the delegate, which rebuilds the Toolbar menu; super is not called.
        getDelegate().invalidateOptionsMenu();
    }

    private AppCompatDelegate getDelegate() {
        if (delegate == null) {
            // Created lazily on first use, because onCreate calls it before anything else. The
            // null callback means no extra delegate hooks.
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }

    /**
     * Colours the action bar with the saved primary colour. Does nothing if there is no action bar
     * yet, so it must run after setToolbar.
     */
    public void applyThemeColors() {
        int primaryColor = AppPrefs.getPrimaryColor(this);

        if (getActionBarCompat() != null) {
            getActionBarCompat().setBackgroundDrawable(new ColorDrawable(primaryColor));
            // setStatusBarColor exists from API 21; older versions keep the theme's status bar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(AndroidUtils.darkenColor(primaryColor));
            }
        }
    }
}
