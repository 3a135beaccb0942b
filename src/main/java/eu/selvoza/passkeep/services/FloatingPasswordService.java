/*
 * Shows an entry's title, username and password in a draggable, resizable overlay window drawn
 * over other apps. onCreate inflates the layout, wires the copy, visibility, close, opacity, move
 * and resize handlers, and adds the view to the WindowManager. onStartCommand then fills the text
 * fields and header colour from the intent extras, so it relies on the views bound in onCreate.
 * The move and resize handlers change mParams, which the window also uses, and store the final
 * position and size through AppPrefs when the finger lifts. Closing fades the view out and stops
 * the service, and onDestroy removes the view.
 */
package eu.selvoza.passkeep.services;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import eu.selvoza.passkeep.R;
import eu.selvoza.passkeep.helpers.AppPrefs;
import eu.selvoza.passkeep.utils.AndroidUtils;

public class FloatingPasswordService extends IntentService {

    private static final String TAG = FloatingPasswordService.class.getSimpleName();
    /**
     * Root of the overlay; it is the target of both fade animations and of every updateViewLayout
     * call.
     */
    private View mFloatingView;

    private WindowManager mWindowManager;

    /**
     * Shared by the window and by the drag and resize listeners, which change x, y, width and
     * height in place before calling updateViewLayout.
     */
    private WindowManager.LayoutParams mParams;

    private TextView tvTitle;
    private TextView tvUsername;
    private TextView tvPassword;
    private RelativeLayout rl;

    public FloatingPasswordService() {
        super(TAG);
    }

    @SuppressLint("InflateParams")
    @Override
    public void onCreate() {
        super.onCreate();

        // The layout is picked from the right-to-left resource flag and the dark theme preference,
        // giving four variants. It is inflated with a null parent because the window manager, not
        // a view group, holds it.
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        //Inflate the floating view layout we created
        mFloatingView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                getResources().getBoolean(R.bool.is_right_to_left)
                        ? AppPrefs.isDarkTheme(getApplicationContext()) ? R.layout.floating_window_rtl_dark : R.layout.floating_window_rtl
                        : AppPrefs.isDarkTheme(getApplicationContext()) ? R.layout.floating_window_dark : R.layout.floating_window, null);

        // Fades the whole view in from alpha 0 to 1.
        final ObjectAnimator animatorIn = ObjectAnimator.ofFloat(mFloatingView, View.ALPHA, 0.0f, 1.0f);
        AnimatorSet set = new AnimatorSet();
        set.play(animatorIn);
        set.start();

        rl = (RelativeLayout) mFloatingView.findViewById(R.id.rlTitleBg);
        tvTitle = (TextView) mFloatingView.findViewById(R.id.tvFLPassTitle);
        tvUsername = (TextView) mFloatingView.findViewById(R.id.tv_value_username_fw);
        tvPassword = (TextView) mFloatingView.findViewById(R.id.tv_value_password_fw);

        final ImageButton ibCopyUname = (ImageButton) mFloatingView.findViewById(R.id.ibCopyUsernameFL);
        ibCopyUname.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the text currently shown, so it reflects whatever onStartCommand last
                // set.
                AndroidUtils.copyToClipboard(tvUsername.getText().toString(), true, getApplicationContext());
            }
        });
        final ImageButton ibPasswordVisibility = (ImageButton) mFloatingView.findViewById(R.id.ibPasswordVisibiltyFL);
        ibPasswordVisibility.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AndroidUtils.togglePasswordVisibility(tvPassword, ibPasswordVisibility, getApplicationContext());
            }
        });

        final ImageButton ibCopyPassword = (ImageButton) mFloatingView.findViewById(R.id.ibCopyPasswordFL);
        ibCopyPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AndroidUtils.copyToClipboard(tvPassword.getText().toString(), true, getApplicationContext());
            }
        });

        final ImageButton ibClose = (ImageButton) mFloatingView.findViewById(R.id.ibCloseFL);
        ibClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the clipboard only when the preference asks for it, so values copied with
                // the buttons above are cleared as the window closes.
                if (AppPrefs.isClearClipboard(getApplicationContext())) {
                    AndroidUtils.clearClipboardHistory(getApplicationContext());
                }

                ObjectAnimator animatorOut = ObjectAnimator.ofFloat(mFloatingView, View.ALPHA, 1f, 0f);
                AnimatorSet set = new AnimatorSet();
                set.play(animatorOut);
                set.start();
                // The listener is attached after start, which still works because onAnimationEnd
                // fires on a later frame. Calling stopSelf there lets the fade finish before
                // onDestroy removes the view.
                animatorOut.addListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        stopSelf();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
            }
        });

        boolean hideCopyValues = AppPrefs.isHideCopyButton(getApplicationContext());
        ibCopyUname.setVisibility(hideCopyValues ? View.GONE : View.VISIBLE);
        ibCopyPassword.setVisibility(hideCopyValues ? View.GONE : View.VISIBLE);

        // With the copy buttons gone, the visibility button is pinned to the parent's right edge
        // so it does not leave an empty gap.
        if (hideCopyValues) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ibPasswordVisibility.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            ibPasswordVisibility.setLayoutParams(params);
        }

        Configuration configuration = getApplicationContext().getResources().getConfiguration();
        int screenWidthDp = configuration.screenWidthDp;
        int screenHeightDp = configuration.screenHeightDp;
        // Default size is half the screen width in dp converted to px plus 150 px, by a third of
        // the screen height. Integer division drops the remainder, e.g. 411 dp wide gives 205 dp.
        int widthInPx = AndroidUtils.dpToPx(screenWidthDp / 2, getApplicationContext()) + 150;
        int heightInPx = AndroidUtils.dpToPx(screenHeightDp / 3, getApplicationContext());

        // The computed sizes go to the AppPrefs getters with the context; the corner handler
        // stores the size through the matching setters. TYPE_APPLICATION_OVERLAY is used from
        // Android O on, where apps can no longer use TYPE_SYSTEM_ALERT, and FLAG_NOT_FOCUSABLE
        // leaves key focus with the app underneath.
        mParams = new WindowManager.LayoutParams(
                AppPrefs.getFloatingWindowWidth(widthInPx, getApplicationContext()),
                AppPrefs.getFloatingWindowHeight(heightInPx, getApplicationContext()),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(displayMetrics);
        int windowHeight = displayMetrics.heightPixels;
        int windowWidth = displayMetrics.widthPixels;

        // The default position centres the window. On a 1080 x 1920 display with a 700 x 500
        // window, x is 540 - 350 = 190 and y is 960 - 250 = 710.
        int defaultX = windowWidth / 2 - mParams.width / 2;
        int defaultY = windowHeight / 2 - mParams.height / 2;

        int x = AppPrefs.getFloatingWindowXPos(defaultX, getApplicationContext());
        int y = AppPrefs.getFloatingWindowYPos(defaultY, getApplicationContext());

        //Specify the view's initial position
        mParams.gravity = Gravity.TOP | Gravity.START;
        // With TOP and START gravity, x and y are offsets from the top and start edges, which both
        // the centring maths and the drag handler assume.
        mParams.x = x;
        mParams.y = y;

        mFloatingView.setOnTouchListener(new View.OnTouchListener() {
            // Window and pointer positions captured at ACTION_DOWN. Each move is computed against
            // them rather than added step by step, so rounding does not build up.
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Raw screen coordinates are used because the view moves under the finger, which
                // would skew view-relative ones. Example: down at (300, 400) with the window at
                // (190, 710), then a move to (350, 380), gives (240, 690). Returning true on
                // ACTION_DOWN is needed to receive the following MOVE and UP events.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        //remember the initial position.
                        initialX = mParams.x;
                        initialY = mParams.y;

                        //get the touch location
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        return true;
                    case MotionEvent.ACTION_UP:
                        // save last x and y coordinates
                        AppPrefs.setFloatingWindowXPos(mParams.x, getApplicationContext());
                        AppPrefs.setFloatingWindowYPos(mParams.y, getApplicationContext());
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        //Calculate the X and Y coordinates of the view.
                        mParams.x = initialX + (int) (event.getRawX() - initialTouchX);
                        mParams.y = initialY + (int) (event.getRawY() - initialTouchY);

                        //Update the layout with new X & Y coordinates
                        mWindowManager.updateViewLayout(mFloatingView, mParams);
                        return true;
                }
                return false;
            }
        });

        ImageView iv = (ImageView) mFloatingView.findViewById(R.id.corner);
        iv.setOnTouchListener(new View.OnTouchListener() {
            // orgX and orgY hold the last pointer position at which the size was inside the
            // limits.
            int orgX, orgY;
            int offsetX, offsetY;
            // Size limits in px, from 150 to 300 dp wide and 110 to 280 dp high.
            final int minWidth = AndroidUtils.dpToPx(150, getApplicationContext());
            final int maxWidth = AndroidUtils.dpToPx(300, getApplicationContext());
            final int minHeight = AndroidUtils.dpToPx(110, getApplicationContext());
            final int maxHeight = AndroidUtils.dpToPx(280, getApplicationContext());

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        //Remember the inital values
                        orgX = (int) event.getRawX();
                        orgY = (int) event.getRawY();
                        return true;
                    case MotionEvent.ACTION_UP:
                        // The size is saved through AppPrefs only on release, like the position.
                        AppPrefs.setFloatingWindowWidth(mParams.width, getApplicationContext());
                        AppPrefs.setFloatingWindowHeight(mParams.height, getApplicationContext());
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        //Calculate the dimensions of the view.
                        offsetX = (int) event.getRawX() - orgX;
                        offsetY = (int) event.getRawY() - orgY;
                        mParams.width += offsetX;
                        mParams.height += offsetY;

                        // Only update the orgX value if the width will stay within boundaries after change
                        if (mParams.width >= minWidth && mParams.width <= maxWidth) {
                            orgX = (int) event.getRawX();
                        }

                        // Only update the orgY value if the height will stay within boundaries after change
                        if (mParams.height >= minHeight && mParams.height <= maxHeight) {
                            orgY = (int) event.getRawY();
                        }

                        //force values to stay within boundaries
                        mParams.width = Math.min(Math.max(mParams.width, minWidth), maxWidth);
                        mParams.height = Math.min(Math.max(mParams.height, minHeight), maxHeight);

                        //Update the layout with new width & height
                        mWindowManager.updateViewLayout(mFloatingView, mParams);
                        return true;
                }
                return false;
            }
        });

        final SeekBar sbOpacity = (SeekBar) mFloatingView.findViewById(R.id.sbOpacity);
        // The range is 0 to 11 with 10 meaning fully opaque. The listener raises 0 to 1 and lowers
        // 11 to 10, so the usable steps are 1 to 10.
        sbOpacity.setMax(11);
        sbOpacity.setProgress(10);
        sbOpacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (progress == 0) {
                    sbOpacity.setProgress(1);
                    progress = 1;
                } else if (progress > 10) {
                    sbOpacity.setProgress(10);
                    progress = 10;
                }

                View base = mFloatingView.findViewById(R.id.base);
                // Progress becomes alpha through a string: 3 gives "0.3", 9 gives "0.9", and 10 is
                // special-cased to 1.0. Only the view with id base is faded, not the whole
                // floating view.
                float alpha = progress == 10 ? Float.parseFloat("1.0") : Float.parseFloat("0." + String.valueOf(progress));
                base.setAlpha(alpha);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Adding the view last means every listener and layout parameter is in place before the
        // window is shown.
        mWindowManager.addView(mFloatingView, mParams);
    }

    /**
     * Never reached for started intents, because onStartCommand below does not call the
     * IntentService implementation that would queue them here.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Extras are applied at once on the main thread, after onCreate has bound rl and the text
        // views. Title and colour are always set, falling back to an empty title and the default
        // colour, while an empty username or password leaves that text view unchanged.
        if (intent != null && intent.getExtras() != null) {
            Bundle bundle = intent.getExtras();

            String title = bundle.getString("title", "");
            String username = bundle.getString("username", "");
            String password = bundle.getString("password", "");
            int color = bundle.getInt("color", -769226);

            rl.setBackgroundColor(color);
            tvTitle.setText(title);
            if (!TextUtils.isEmpty(username)) {
                tvUsername.setText(username);
            }
            if (!TextUtils.isEmpty(password)) {
                tvPassword.setText(password);
            }

            // Both paths ask the system to recreate the service if it is killed.
            return Service.START_STICKY;
        }

        return Service.START_STICKY;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the overlay added in onCreate; this is what finally hides the window after the
        // close button's fade calls stopSelf.
        if (mFloatingView != null) {
            mWindowManager.removeView(mFloatingView);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered; the service is used only through startService.
        return null;
    }


}
