/*
 * Collects stateless static helpers that the app's screens and services call directly: pixel and
 * color arithmetic, clipboard writes and a timed clipboard overwrite, launching apps, URLs and
 * share choosers, and checks on running services, accessibility and fingerprint readiness. It also
 * sets window flags, applies a repeating-key XOR to strings, copies files and returns a fixed
 * name-to-logo table. The methods share no state beyond the logging TAG, so they can be called in
 * any order. Most need a Context, and the toasts and the Handler in clearClipboardHistory need a
 * thread with a Looper.
 */
package eu.selvoza.passkeep.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import eu.selvoza.passkeep.R;
import eu.selvoza.passkeep.helpers.AppPrefs;
import eu.selvoza.passkeep.services.AutofillService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.LinkedHashMap;

/**
 * All the android helper methods, checks, actions and other frequently homogeneous tasks.
 */
public class AndroidUtils {
    /**
     * Log tag used by the methods here that write to the log.
     */
    public static final String TAG = AndroidUtils.class.getSimpleName();

    /**
     * Converts device independent pixels to device pixels.
     *
     * @param dp      the amount to convert
     * @param context context thread
     * @return the converted amount in pixels
     */
    public static int dpToPx(int dp, Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Multiplies by the screen density and adds 0.5 before the int cast truncates, which
        // rounds positive results to the nearest pixel: 10 dp at density 2.625 gives 26.25 + 0.5 =
        // 26.75, truncated to 26 px.
        return (int) (dp * (displayMetrics.density) + 0.5);
    }

    /**
     * Helper method which is designed to darken a hex color.
     *
     * @param color to be darkened by multiplying by 80% equalling 20% darker.
     * @return android hex color.
     */
    public static int darkenColor(@ColorInt int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.8f; // value component
        // HSVToColor rebuilds the color with alpha 0xFF, so any transparency in the input is
        // dropped; white, with V = 1.0, comes back with V = 0.8, about 0xFFCCCCCC.
        color = Color.HSVToColor(hsv);
        return color;
    }

    /**
     * Copies a password string to android's clipboard.
     *
     * @param clipboardText password in string format
     */
    public static void copyToClipboard(String clipboardText, boolean showToast, Context context) {
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The text is stored as a plain-text clip labelled with a resource string, and it stays on
        // the clipboard until another copy, such as those posted by clearClipboardHistory,
        // replaces it.
        ClipData clipData = ClipData.newPlainText(context.getString(R.string.key_clipboard_non_translatable), clipboardText);
        clipboardManager.setPrimaryClip(clipData);

        if (showToast) {
            Toast.makeText(context, context.getString(R.string.toast_message_copied_to_clipboard), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Allows user to temporarily view the password when clicking an imagebutton.
     * The button icon will change depending on whether the password is shown or not
     * Toggles between shown password & *********
     *
     * @param passwordView text view showing the password
     * @param imageButton
     * @param context
     */
    public static void togglePasswordVisibility(TextView passwordView, ImageButton imageButton, Context context) {
        boolean darkTheme = AppPrefs.isDarkTheme(context);
        // Flips the input type between the two fixed values: any current type other than the first
        // value becomes the first value, so a view that starts with some other type moves to the
        // first value on the first tap.
        passwordView.setInputType(passwordView.getInputType() == 655489 ? 655361 : 655489);
        // The icon is chosen from the type just set: the first value gets the visibility-off
        // drawable and the other value gets the visibility drawable, each in the dark or light
        // variant read from AppPrefs.
        imageButton.setImageDrawable(passwordView.getInputType() == 655489 ? ContextCompat.getDrawable(context, darkTheme ? R.drawable.ic_visibility_off_dark : R.drawable.ic_visibility_off_light) : ContextCompat.getDrawable(context, darkTheme ? R.drawable.ic_visibility_dark : R.drawable.ic_visibility_light));
    }


    /**
     * Starts the package's launcher activity and returns true, or returns false without starting
     * anything when the package manager gives no launch intent, for example when the package is
     * not installed.
     */
    public static boolean launchAppByPackage(@NonNull final Context context, @NonNull final String packageName) {
        final Intent appLaunchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (appLaunchIntent != null) {
            appLaunchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            context.startActivity(appLaunchIntent);
            return true;
        }
        return false;
    }

    /**
     * Check if a local service is running on the device.
     *
     * @param serviceClass class of the service
     * @param context      context for the service
     * @return is service running true or false
     */
    public static boolean isServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for up to Integer.MAX_VALUE entries so the list is not cut short, and compares
        // fully qualified class names only, so any running service whose component has the same
        // class name counts as a match.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isAccessibilityServiceEnabled(Context context) {
        // The expected entry is the package name, a slash and the fully qualified AutofillService
        // class name, compared case-insensitively with each colon-separated entry of the
        // enabled-services setting.
        String service = context.getPackageName() + "/" + AutofillService.class.getCanonicalName();
        int accessibilityEnabled = 0;
        try {
            // If the master accessibility setting is missing, the exception is only logged and the
            // value stays 0, so the method returns false.
            accessibilityEnabled = Settings.Secure.getInt(context.getContentResolver(), android.provider.Settings.Secure.ACCESSIBILITY_ENABLED);
        } catch (Settings.SettingNotFoundException e) {
            Log.e(TAG, "Error finding setting, default accessibility to not found: " + e.getMessage());
        }
        TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(':');

        // The service list is read only when the master setting is exactly 1; a null list also
        // leads to false.
        if (accessibilityEnabled == 1) {
            String settingValue = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (settingValue != null) {
                mStringColonSplitter.setString(settingValue);
                while (mStringColonSplitter.hasNext()) {
                    String accessibilityService = mStringColonSplitter.next();

                    if (accessibilityService.equalsIgnoreCase(service)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Opens the url, prefixing "http://" when it matches a web URL without a scheme
     *
     * @param url the url to open
     */
    public static void openUrl(String url, Context context) {
        boolean containsHttp = url.startsWith("http://") || url.startsWith("https://");
        if (Patterns.WEB_URL.matcher(url).matches() && !containsHttp) {
            url = "http://" + url;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // When no installed app resolves the VIEW intent, nothing is started and no message is
        // shown, which avoids an ActivityNotFoundException.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }

    /**
     * Calculates the integer value of a password score.
     *
     * @param score calculated by passwordstrength class
     * @param ctx
     * @return the new color value
     */
    public static int getScoreColor(int score, Context ctx) {
        Log.i(TAG, "Password score: " + score);
        int color = ContextCompat.getColor(ctx, R.color.colorPrimary);
        // Bands are tested in ascending order, so a score gets the first band whose upper bound it
        // does not exceed: 55 lands in 41 to 60 and gets amber, and any score of 10 or less,
        // negatives included, gets dark red.
        if (score <= 10) {
            color = ContextCompat.getColor(ctx, R.color.material_dark_red);
        } else if (score <= 20) {
            color = ContextCompat.getColor(ctx, R.color.material_red);
        } else if (score <= 30) {
            color = ContextCompat.getColor(ctx, R.color.material_deep_orange);
        } else if (score <= 40) {
            color = ContextCompat.getColor(ctx, R.color.material_orange);
        } else if (score <= 60) {
            color = ContextCompat.getColor(ctx, R.color.material_amber);
        } else if (score <= 70) {
            color = ContextCompat.getColor(ctx, R.color.material_yellow);
        } else if (score <= 80) {
            color = ContextCompat.getColor(ctx, R.color.material_lime);
        } else if (score <= 90) {
            color = ContextCompat.getColor(ctx, R.color.material_light_green);
        } else {
            color = ContextCompat.getColor(ctx, R.color.material_green);
        }
        return color;
    }

    /**
     * Copies a file from source to dest
     *
     * @param src source file to copy
     * @param dst destination to put the file
     * @throws IOException
     */
    public static void copyFile(File src, File dst) throws IOException {
        FileChannel inChannel = null;
        FileChannel outChannel = null;

        try {
            // Opening the output stream creates or truncates dst; if an open or the transfer
            // throws, the IOException reaches the caller after the finally block has closed
            // whichever channels were opened.
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();

            long bufferSize = inChannel.size();
            inChannel.transferTo(0, bufferSize, outChannel);
        } finally {
            // An error while closing is only logged, so it never replaces an exception thrown by
            // the copy itself.
            try {
                if (inChannel != null) {
                    inChannel.close();
                }
                if (outChannel != null) {
                    outChannel.close();
                }
            } catch (IOException ioe) {
                Log.e(TAG, "Error closing FileChannel:" + ioe.getMessage());
            }
        }
    }

    /**
     * Overwrites the clipboard history by copying a number of placeholder texts to the clipboard,
     * so copied passwords can't be retrieved from the clipboard history
     *
     * @param context
     */
    public static void clearClipboardHistory(Context context) {
        // A count of zero or less posts nothing.
        int count = AppPrefs.getClearClipboardCount(context);
        final ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // copy numbered placeholder texts to the clipboard, 1.5 seconds apart
        Handler handler = new Handler();
        // new Handler() binds to the calling thread's Looper, so this runs on a Looper thread;
        // with count 3 it posts "0" at 0 ms, "1" at 1500 ms and "2" at 3000 ms, leaving "2" as the
        // final clip.
        for (int i = 0; i < count; i++) {
            final String text2Copy = String.valueOf(i);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Each clip uses the number as both label and text, written through the
                    // ClipboardManager fetched once before the loop.
                    ClipData clip = ClipData.newPlainText(text2Copy, text2Copy);
                    clipboard.setPrimaryClip(clip);
                }
            }, i * 1500);
        }
    }

    /**
     * Sets the activities secure flag if app prefs secure screen is enabled
     */
    public static void setSecureFlag(boolean isSecureApp, Activity activity) {
        // FLAG_SECURE is set or cleared only on this activity's window, so each activity window
        // needs its own call.
        if (isSecureApp) {
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * Sets the activity to keep the screen on even when phone
     * lock time set has past
     *
     * @param keepScreenOn whether to turn keep screen on on or off
     * @param activity     the activity
     */
    public static void setKeepScreenOn(boolean keepScreenOn, Activity activity) {
        if (keepScreenOn) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * XORs {@param str1} string against {@param str2} string, repeating {@param str2} as needed
     *
     * @param str1 the base string
     * @param str2 string to use in XOR encoding
     * @return the encoded string
     */
    public static String xorStrings(String str1, String str2) {
        String newEncryptedString;
        // A null on either side gives an empty string instead of an exception.
        if (str1 == null || str2 == null) {
            newEncryptedString = "";
        } else {
            // The builder starts as a copy of str1 so setCharAt can overwrite each position; the
            // result always has str1's length.
            StringBuilder builder = new StringBuilder(str1);
            int j = 0;
            for (int i = 0; i < str1.length(); i++) {
                // j wraps to 0 at the end of str2, so the key repeats: 'a' (97) XOR 'k' (107)
                // gives char 10, and XOR with the same key again restores 'a'.
                if (j >= str2.length()) {
                    j = 0;
                }
                builder.setCharAt(i, (char) (str1.charAt(i) ^ str2.charAt(j)));
                j++;
            }
            newEncryptedString = builder.toString();
        }
        return newEncryptedString;
    }

    /**
     * Xors two strings together.
     *
     * @param str1 is the first string
     * @param str2 is the second string used in xor encoding
     * @return the xored string or empty string if one of the strings is null
     */
    public static String xorStringsOrEmpty(String str1, String str2) {
        String newEncryptedString = "";
        // Delegates to xorStrings, which already returns an empty string for null input, so both
        // methods give the same result.
        if (str1 != null && str2 != null) {
            newEncryptedString = xorStrings(str1, str2);
        }
        return newEncryptedString;
    }


    /**
     * Parses a hex color string, with or without '#', and returns the corresponding opaque color-int.
     */
    public static int parseHexColor(String colorString) {
        // Parse as a long to avoid overflow on ffXXXXXX
        int color = (int) Long.parseLong(colorString.replace("#", ""), 16);
        // Only the low 24 bits are kept and Color.rgb forces alpha to 255, so "#80FF8800" and
        // "FF8800" both give opaque 0xFFFF8800; text that is not hex makes Long.parseLong throw
        // NumberFormatException.
        return Color.rgb((color >> 16) & 0xFF, (color >> 8) & 0xFF, (color >> 0) & 0xFF);
    }

    /**
     * Generates a share database intent
     *
     * @param xCurrentDBPath xCurrentDBPath is the database path
     * @param dialogueTitle  dialogueTitle using for the users option picker
     * @param context        calling activity context
     * @return intent created for sharing the given file
     */
    public static Intent createShareIntent(String xCurrentDBPath, String dialogueTitle, Context context) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("*/*");
        // The authority is the application package plus ".provider", which has to match a
        // FileProvider declared for the app, and the file must lie in one of that provider's
        // paths, or getUriForFile throws IllegalArgumentException.
        shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", new File(xCurrentDBPath)));
        // The read grant lets the app picked in the chooser open the content URI.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Returns the chooser that wraps the send intent, so the caller starts the chooser rather
        // than the raw ACTION_SEND.
        return Intent.createChooser(shareIntent, dialogueTitle);
    }

    /**
     * Checks whether the device used can vaildate using the android fingerprint sensor
     *
     * @param context calling activity context
     * @return whether or not the current device has useable fingerprint auth
     * @see android.hardware.fingerprint.FingerprintManager
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean checkFingerprintAvailable(Context context) {
        // FingerprintManager exists only from API 23, so this can't run on older devices. The
        // checks go hardware, permission, enrolled fingerprints, then secure lock screen, and the
        // first failure returns false. Every failure except missing hardware also shows a long
        // toast naming the cause.
        FingerprintManager mFingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        if (mFingerprintManager.isHardwareDetected()) {

            if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(context, context.getString(R.string.error_no_permission_fingerprint), Toast.LENGTH_LONG).show();
                return false;
            }
            // Get an instance of KeyguardManager
            KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            if (!mFingerprintManager.hasEnrolledFingerprints()) {
                // This happens when no fingerprints are registered.
                Toast.makeText(context, context.getString(R.string.toast_message_no_fingerprint_setup), Toast.LENGTH_LONG).show();
                return false;
            }

            if (!keyguardManager.isKeyguardSecure()) {
                Toast.makeText(context, context.getString(R.string.toast_message_secure_lock_not_set), Toast.LENGTH_LONG).show();
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }


    public static boolean isBlueColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        float hue = hsv[0];

        // Blue means a hue from 198 to 240 degrees inclusive: 0xFF2196F3 has a hue of about 207
        // and qualifies, while grays report hue 0 and never do.
        return hue >= 198 && hue <= 240;
    }

    /**
     * Lightens {@param color} by {@param fraction}
     *
     * @param color    the original color code to lighten
     * @param fraction the amount to lighten, from 0 (unchanged) to 1 (white)
     * @return the newly lightened color
     */
    public static int lightenColor(int color, float fraction) {
        // Each channel moves toward 255 by the fraction, c * (1 - fraction) + 255 * fraction, then
        // truncates: red 100 with fraction 0.5 becomes 177; alpha is kept as it was.
        int red = (int) ((Color.red(color) * (1 - fraction) / 255 + fraction) * 255);
        int green = (int) ((Color.green(color) * (1 - fraction) / 255 + fraction) * 255);
        int blue = (int) ((Color.blue(color) * (1 - fraction) / 255 + fraction) * 255);
        return Color.argb(Color.alpha(color), red, green, blue);
    }

    /**
     * Map of known application logos/drawables
     *
     * @return the map of which also includes the drawableresourceid
     */
    public static LinkedHashMap<String, Integer> getLogoMap() {
        // A new LinkedHashMap is built on every call, and it keeps insertion order, so callers
        // iterate the names in the order listed; Google and Gmail share one drawable.
        LinkedHashMap<String, Integer> logoMap = new LinkedHashMap<String, Integer>();
        logoMap.put("Adobe", R.drawable.logo_adobe);
        logoMap.put("Amazon", R.drawable.logo_amazon);
        logoMap.put("Bitbucket", R.drawable.logo_bitbucket);
        logoMap.put("Codepen", R.drawable.logo_codepen);
        logoMap.put("Dropbox", R.drawable.logo_dropbox);
        logoMap.put("Ebay", R.drawable.logo_ebay);
        logoMap.put("Eir", R.drawable.logo_eir);
        logoMap.put("Facebook", R.drawable.logo_facebook);
        logoMap.put("Flickr", R.drawable.logo_flickr);
        logoMap.put("Flipboard", R.drawable.logo_flipboard);
        logoMap.put("Github", R.drawable.logo_github);
        logoMap.put("Google", R.drawable.logo_google);
        logoMap.put("Google+", R.drawable.logo_googleplus);
        logoMap.put("Gmail", R.drawable.logo_google);
        logoMap.put("Instagram", R.drawable.logo_instagram);
        logoMap.put("JsFiddle", R.drawable.logo_jsfiddle);
        logoMap.put("Linkedin", R.drawable.logo_linkedin);
        logoMap.put("Lynda", R.drawable.logo_lynda);
        logoMap.put("Mastercard", R.drawable.logo_mastercard);
        logoMap.put("Oracle", R.drawable.logo_oracle);
        logoMap.put("Paypal", R.drawable.logo_paypal);
        logoMap.put("Pinterest", R.drawable.logo_pinterest);
        logoMap.put("Reddit", R.drawable.logo_reddit);
        logoMap.put("Skype", R.drawable.logo_skype);
        logoMap.put("SkyTv", R.drawable.logo_skytv);
        logoMap.put("Slack", R.drawable.logo_slack);
        logoMap.put("Spotify", R.drawable.logo_spotify);
        logoMap.put("Steam", R.drawable.logo_steam);
        logoMap.put("Snapchat", R.drawable.logo_snapchat);
        logoMap.put("Twitter", R.drawable.logo_twitter);
        logoMap.put("Udemy", R.drawable.logo_udemy);
        logoMap.put("Visa", R.drawable.logo_visa);
        logoMap.put("Wikipedia", R.drawable.logo_wikipedia);
        logoMap.put("Xda", R.drawable.logo_xda);
        logoMap.put("Yahoo", R.drawable.logo_yahoo_mail);
        return logoMap;
    }
}
