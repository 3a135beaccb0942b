/*
 * Shared base for the app's screens: it applies the stored theme, orientation lock, screenshot
 * blocking, keep-screen-on and toolbar colours during onCreate. It also closes the screen when a
 * local logout broadcast arrives. Subclasses supply their layout through getLayoutId, which
 * onCreate inflates after the theme is set. The logout receiver is registered in onResume and
 * removed in onDestroy. Screens in the background therefore stay subscribed until they are
 * destroyed.
 */
package eu.selvoza.passkeep.activities;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import eu.selvoza.passkeep.R;
import eu.selvoza.passkeep.helpers.AppPrefs;
import eu.selvoza.passkeep.services.AutoLogoutIntentService;
import eu.selvoza.passkeep.utils.AndroidUtils;

public abstract class BaseActivity extends AppCompatActivity {

    public static final String TAG = BaseActivity.class.getSimpleName();

    abstract int getLayoutId();

    // Tints the menu item's icon to match the current theme
    void applyIconTint(MenuItem item) {
        // White is used on the dark theme; otherwise the colour comes from a resource.
        final int activeColor = ContextCompat.getColor(this, AppPrefs.isDarkTheme(this) ? android.R.color.white : R.color.active_icon_color);
        if(item != null && item.getIcon() != null){
            final Drawable mutateIcon = item.getIcon();
            // mutate gives this icon its own drawable state, so the colour filter does not spread
            // to other uses of the same drawable.
            mutateIcon.mutate();
            mutateIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_ATOP);
        }
    }

    private void hideShadowView() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (findViewById(R.id.shadow_view) != null) {
                findViewById(R.id.shadow_view).setVisibility(View.GONE);
            }
        }
    }

    public void setupToolbar(Toolbar mToolbar, boolean showBackButton) {
        setupToolbar(mToolbar, showBackButton, true);
    }

    public void setupToolbar(Toolbar mToolbar, boolean showBackButton, boolean showTitle) {
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            if(!showTitle) {
                getSupportActionBar().setDisplayShowTitleEnabled(false);
            }
            if (showBackButton) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
        // The toolbar is always coloured, whatever the two flags are.
        applyToolbarColor(mToolbar);
    }

    public void applyToolbarColor(Toolbar mToolbar) {
        final int mPrimaryColor = AppPrefs.getPrimaryColor(this);
        mToolbar.setBackgroundColor(mPrimaryColor);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The status bar uses a darkened version of the same primary colour.
            getWindow().setStatusBarColor(AndroidUtils.darkenColor(mPrimaryColor));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (AppPrefs.isDarkTheme(this)) {
            // Set before super.onCreate and setContentView, so the layout is inflated with the
            // dark theme.
            super.setTheme(R.style.AppTheme_Dark);
        }
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        hideShadowView();

        // Lock rotation based on preference
        if(AppPrefs.isLockRotation(this)){
            setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            // Portrait is replaced by sensor rotation only when it is the current request. Other
            // requested orientations stay as they are.
            if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        }

        AndroidUtils.setSecureFlag(AppPrefs.isBlockScreenshots(this), this);

        AndroidUtils.setKeepScreenOn(AppPrefs.isKeepScreenOn(this), this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Bitmap bm = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
            // The recents entry uses the app name, launcher icon and darkened primary colour.
            ActivityManager.TaskDescription taskDesc = new ActivityManager.TaskDescription(getString(R.string.app_name), bm,
                    AndroidUtils.darkenColor(AppPrefs.getPrimaryColor(this)));
            setTaskDescription(taskDesc);
        }

        if (AppPrefs.isKeepScreenOn(this))
            AndroidUtils.setKeepScreenOn(true, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // unregister first so the receiver is never registered twice
        LocalBroadcastManager.getInstance(this).unregisterReceiver(logoutReceiver);

        // register broadcast receiver to auto logout
        IntentFilter intentFilter = new IntentFilter("android.intent.CLOSE_ACTIVITY");
        LocalBroadcastManager.getInstance(this).registerReceiver(logoutReceiver, intentFilter);
    }

    private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // disable the auto logout timer and close this activity
            AutoLogoutIntentService.timerDisabled = true;
            finish();
        }
    };

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(logoutReceiver);
        super.onDestroy();
    }
}
