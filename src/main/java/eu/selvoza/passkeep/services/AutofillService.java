/*
 * Watches accessibility events from other apps, finds a password field and the EditText before it,
 * matches the foreground app's package or the host in a browser's address bar against the loaded
 * Password entries, and offers an overlay dialog that fills both fields. Entries load
 * asynchronously from the password content provider when the service connects and again after the
 * master password is checked in a login overlay, which is shown while no entries are loaded. State
 * persists across events in instance fields: the matched and last-filled entries, a suppression
 * deadline, the two field nodes, the password field's window and the single open dialog. Filling
 * or cancelling stops prompts for that entry for 45 seconds.
 */
package eu.selvoza.passkeep.services;

import android.accessibilityservice.AccessibilityService;
import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import eu.selvoza.passkeep.R;
import eu.selvoza.passkeep.db.PasswordContentProvider;
import eu.selvoza.passkeep.helpers.AppPrefs;
import eu.selvoza.passkeep.helpers.AppSettings;
import eu.selvoza.passkeep.helpers.PasswordHasher;
import eu.selvoza.passkeep.model.MasterKeyData;
import eu.selvoza.passkeep.model.Password;
import eu.selvoza.passkeep.utils.AndroidUtils;
import eu.selvoza.passkeep.utils.ColumnIndexCache;
import eu.selvoza.passkeep.utils.WeakQueryHandler;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;

public class AutofillService extends AccessibilityService {

    public final static String TAG = AutofillService.class.getSimpleName();

    /**
     * Set when the service connects and cleared in onDestroy, so getInstance returns null whenever
     * no service is connected.
     */
    private static AutofillService instance = null;
    /**
     * Maps a browser package to the resource id name of its address bar, looked up as
     * "<package>:id/<name>"; having a key here also makes that package's content-changed events
     * trigger a host lookup.
     */
    private static HashMap<String, String> urlFieldIdsByPackage;
    /**
     * Host parsed from the address bar, reset to null on each host lookup; it stays null for apps
     * without a mapped address bar, which makes matchEntry fall back to matching by package.
     */
    private String currentHost = null;
    /**
     * Filled asynchronously by reloadEntries; while it is empty, every event either shows the
     * login dialog or is ignored.
     */
    private ArrayList<Password> entries = new ArrayList<>();
    /**
     * At most one overlay at a time: both show methods dismiss any previous dialog, and every
     * close path sets this back to null.
     */
    private AlertDialog dialog;

    private Password matchedEntry;
    /**
     * Set by Autofill or Cancel; while it equals matchedEntry and suppressUntil has not passed, no
     * prompt is shown for that entry.
     */
    private Password lastFilledEntry;
    /**
     * Wall-clock deadline in milliseconds, set 45 000 ms after a fill or cancel.
     */
    private long suppressUntil;
    /**
     * Scratch buffer filled by collectEditTextsRecursive and emptied by collectEditTexts after
     * each top-level child.
     */
    private ArrayList<AccessibilityNodeInfo> editTexts = new ArrayList<>();
    private AccessibilityNodeInfo passwordField = null;
    private AccessibilityNodeInfo usernameField = null;
    /**
     * Window holding the last found password field, recorded on Lollipop and later so
     * dismissDialogIfLeft can tell whether that window still exists.
     */
    private AccessibilityWindowInfo window;
    // launchers and other apps whose events are ignored
    private static ArrayList<String> launcherPackages = new ArrayList<>();
    /**
     * Starts true and is only ever cleared, by cancelling or signing in, so the login prompt
     * appears at most until one of those happens in this service instance.
     */
    private boolean loginPromptEnabled = true;

    static {
        // Filled once per class load, so every instance shares the same browser table and the same
        // ignored-package list.
        urlFieldIdsByPackage = new HashMap<>();
        urlFieldIdsByPackage.put("com.android.chrome", "url_bar");
        urlFieldIdsByPackage.put("com.chrome.beta", "url_bar");
        urlFieldIdsByPackage.put("com.android.browser", "url");
        urlFieldIdsByPackage.put("com.brave.browser", "url_bar");
        urlFieldIdsByPackage.put("com.opera.browser", "url_field");
        urlFieldIdsByPackage.put("com.opera.browser.beta", "url_field");
        urlFieldIdsByPackage.put("com.opera.mini.native", "url_field");
        urlFieldIdsByPackage.put("com.chrome.dev", "url_bar");
        urlFieldIdsByPackage.put("com.chrome.canary", "url_bar");
        urlFieldIdsByPackage.put("com.google.android.apps.chrome", "url_bar");
        urlFieldIdsByPackage.put("com.google.android.apps.chrome_dev", "url_bar");
        urlFieldIdsByPackage.put("org.codeaurora.swe.browser", "url_bar");
        urlFieldIdsByPackage.put("org.iron.srware", "url_bar");
        urlFieldIdsByPackage.put("com.sec.android.app.sbrowser", "location_bar_edit_text");
        urlFieldIdsByPackage.put("com.sec.android.app.sbrowser.beta", "location_bar_edit_text");
        urlFieldIdsByPackage.put("com.yandex.browser", "bro_omnibar_address_title_text");
        urlFieldIdsByPackage.put("org.mozilla.firefox", "url_bar_title");
        urlFieldIdsByPackage.put("org.mozilla.firefox_beta", "url_bar_title");
        urlFieldIdsByPackage.put("org.mozilla.focus", "display_url");
        urlFieldIdsByPackage.put("com.ghostery.android.ghostery", "search_field");
        urlFieldIdsByPackage.put("org.adblockplus.browser", "url_bar_title");
        urlFieldIdsByPackage.put("com.htc.sense.browser", "title");
        urlFieldIdsByPackage.put("com.amazon.cloud9", "url");
        urlFieldIdsByPackage.put("mobi.mgeek.TunnyBrowser", "title");
        urlFieldIdsByPackage.put("com.nubelacorp.javelin", "enterUrl");
        urlFieldIdsByPackage.put("com.jerky.browser2", "enterUrl");
        urlFieldIdsByPackage.put("com.mx.browser", "address_editor_with_progress");
        urlFieldIdsByPackage.put("com.mx.browser.tablet", "address_editor_with_progress");
        urlFieldIdsByPackage.put("com.linkbubble.playstore", "url_text");
        urlFieldIdsByPackage.put("com.ksmobile.cb", "address_bar_edit_text");
        urlFieldIdsByPackage.put("acr.browser.lightning", "search");
        urlFieldIdsByPackage.put("acr.browser.barebones", "search");

        // OnePlus
        launcherPackages.add("net.oneplus.launcher");

        launcherPackages.add("com.teslacoilsw.launcher");
        // Samsung (Touchwiz)
        launcherPackages.add("com.sec.android.app.launcher");
        // Sony Experia
        launcherPackages.add("com.sonyericsson.home");
        // HTC
        launcherPackages.add("com.htc.launcher");
        // Google
        launcherPackages.add("com.google.android.apps.books");
        launcherPackages.add("com.google.android.apps.magazines");
        launcherPackages.add("com.google.android.apps.plus");
        launcherPackages.add("com.google.android.apps.docs");
        launcherPackages.add("com.google.android.apps.photos");
        launcherPackages.add("com.google.android.launcher");
        launcherPackages.add("com.google.android.music");
        launcherPackages.add("com.google.android.talk");
        launcherPackages.add("com.google.android.dialer");
        launcherPackages.add("com.android.vending");// google play store
        launcherPackages.add("com.google.android.keep");
        launcherPackages.add("com.google.android.street");
        launcherPackages.add("com.google.android.calendar");
        launcherPackages.add("com.google.android.calculator");
        launcherPackages.add("com.google.android.apps.walletnfcrel");// google wallet
        launcherPackages.add("com.google.android.apps.nexuslauncher");
        launcherPackages.add("com.google.android.genie.geniewidget");// google play newsstand
        launcherPackages.add("com.google.android.apps.playconsole");// google play console
        launcherPackages.add("com.google.android.apps.docs.editors.slides");// google slides
        launcherPackages.add("com.google.android.apps.docs.editors.sheets");// google sheets
        launcherPackages.add("com.google.android.apps.docs.editors.docs");// google docs
    }

    public static AutofillService getInstance() {
        return instance;
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        // The instance is published before loading so callers can reach the service while the
        // query is still running.
        instance = this;
        reloadEntries();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        instance = null;
    }

    /**
     * Clears the list right away and refills it when the query completes, so events in between see
     * an empty list and take the no-entries path.
     */
    public void reloadEntries() {
        if (entries != null) {
            if (!entries.isEmpty()) {
                entries.clear();
            }
        } else {
            entries = new ArrayList<>();
        }
        WeakQueryHandler entriesQuery = new WeakQueryHandler(getContentResolver(), new WeakQueryHandler.QueryListener() {

            @Override
            public void onQueryComplete(int token, Object cookie, Cursor data) {
                if (data != null) {
                    ColumnIndexCache passwordCache = new ColumnIndexCache();
                    while (data.moveToNext()) {
                        // One ColumnIndexCache is shared by all rows so each Password can reuse
                        // the column indices looked up for earlier rows; the cache is cleared and
                        // the cursor closed after the last row.
                        entries.add(new Password(passwordCache, data));
                    }
                    passwordCache.clear();
                    data.close();
                }
            }
        });
        // Queries every row of the passwords URI with no projection, selection or sort order.
        entriesQuery.startQuery(12, null, PasswordContentProvider.PASSWORDS_URI, null, null, null, null);
    }

    /**
     * Runs in stages: skip ignored packages, handle the no-entries state, expire suppression, read
     * the browser host, then either check for dismissal or react to an EditText click or focus by
     * matching and prompting.
     */
    @Override
    public void onAccessibilityEvent(final AccessibilityEvent event) {
        // return if not supported (only sdk >= 18)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) return;

        // bypass launchers
        if (event.getPackageName() != null && launcherPackages.contains(event.getPackageName().toString()))
            return;

        // if no entries are loaded show prompt to log in
        if (entries == null || entries.isEmpty()) {
            // A login dialog is shown only when no dialog is open and the prompt is still enabled;
            // either way the event goes no further.
            if (dialog == null) {
                if (loginPromptEnabled) showLoginDialog();
                return;
            }
            return;
        }

        // reset once the suppression period after filling or cancelling has passed
        if (lastFilledEntry != null
                && System.currentTimeMillis() > suppressUntil) {
            lastFilledEntry = null;
            matchedEntry = null;
        }

        if (event == null) return;

        // read the current host from the browser's address bar
        if ((event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
                || ((event.getEventType() == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED)
                && (event.getPackageName() != null)
                && urlFieldIdsByPackage.get(event.getPackageName()) != null)) {

            try { // try and get correct current host url from browser
                // A null root or any other exception inside this try is caught below, which ends
                // handling of this event.
                final AccessibilityNodeInfo nodeInfo = getRootInActiveWindow();
                currentHost = null;

                List<AccessibilityNodeInfo> addressBarNodes = null;

                if (urlFieldIdsByPackage.get(event.getPackageName()) != null) {
                    addressBarNodes = nodeInfo.findAccessibilityNodeInfosByViewId(event.getPackageName()
                            + ":id/" + urlFieldIdsByPackage.get(event.getPackageName()));
                }

                if (addressBarNodes != null) {
                    // Each address-bar node with text overwrites currentHost, so the last one that
                    // parses wins.
                    for (AccessibilityNodeInfo addressBarNodeInfo : addressBarNodes) {
                        if (addressBarNodeInfo.getText() != null) {
                            try {
                                currentHost = new URL(addressBarNodeInfo.getText().toString()).getHost();
                            } catch (MalformedURLException e1) {
                                try {
                                    if (e1.toString().contains("no protocol")) {
                                        currentHost = new URL("http://" + addressBarNodeInfo.getText().toString()).getHost();
                                    }
                                } catch (MalformedURLException ignored) {
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "No data we want");
                return;
            }

        }

        // ignore content changes and events from keychain, system ui and this app
        if ((event.getEventType() == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED)
                || ((event.getPackageName() != null)
                && (event.getPackageName().equals("org.sufficientlysecure.keychain")
                || event.getPackageName().equals("com.android.systemui")
                || event.getPackageName().equals(getPackageName())))) {

            dismissDialogIfLeft(event);

        } else {

            // get root view
            final AccessibilityNodeInfo nodeInfo = getRootInActiveWindow();

            // only react to clicks on or focus of an EditText
            if (event.getSource() != null
                    && ((event.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED) || (event.getEventType() == AccessibilityEvent.TYPE_VIEW_FOCUSED))
                    && "android.widget.EditText".equals(event.getClassName())) {

                if (nodeInfo != null) {
                    // find the password field and the EditText before it
                    final ArrayList<AccessibilityNodeInfo> editTextViews = collectEditTexts(nodeInfo);
                    passwordField = findPasswordField(editTextViews);
                    usernameField = findPrecedingEditText(editTextViews);

                    // Without both a password field and an EditText before it, the event is
                    // ignored and earlier match state is kept.
                    if (usernameField == null || passwordField == null)
                        return;

                    // look up an entry if none is matched or the matched one was the last filled
                    if (matchedEntry == null || lastFilledEntry == null
                            || lastFilledEntry.equals(matchedEntry)) {
                        matchEntry(event.getSource());
                    }

                    // check if website matches the current host
                    // or if application package matches
                    if ((matchedEntry != null && currentHost != null && matchedEntry.getSite() != null
                            // if url and site matches fill the username and password
                            && hostMatchesSite(currentHost, matchedEntry.getSite()))
                            // else we check if package was set and if it matches if yes then fill
                            || (event.getPackageName() != null && (matchedEntry != null && matchedEntry.getPackageName() != null && matchedEntry.getPackageName().equalsIgnoreCase(event.getPackageName().toString())))) {
                        // only prompt if this entry was not just filled or dismissed
                        if ((matchedEntry != null && (lastFilledEntry == null || !lastFilledEntry.equals(matchedEntry)))) {
                            if (currentHost != null) {
                                // In a browser, the username field loses focus before the dialog
                                // appears.
                                usernameField.performAction(AccessibilityNodeInfo.ACTION_CLEAR_FOCUS);
                            }
                            showAutofillDialog(matchedEntry);
                        }
                    } else { // reset entry if set because not match
                        // A non-matching screen clears both entries, which also ends any
                        // suppression before its deadline.
                        matchedEntry = null;
                        lastFilledEntry = null;
                    }

                } else {
                    dismissDialogIfLeft(event);
                }
            }
        }
    }

    /**
     * A browser host takes priority over the package; the package of the clicked node is used only
     * when no host was read.
     */
    private void matchEntry(final AccessibilityNodeInfo infoNode) {
        if (currentHost == null) {
            String packageName = infoNode.getPackageName().toString();
            if (!TextUtils.isEmpty(packageName)) {
                matchedEntry = findEntryByPackage(packageName);
            }
        } else {
            matchedEntry = findEntryByHost(currentHost);
        }
    }

    /**
     * Returns the first entry in load order whose package equals the given one exactly; entries
     * without a package are skipped.
     */
    private Password findEntryByPackage(final String packageName) {
        for (Password entry : entries) {
            if (!TextUtils.isEmpty(entry.getPackageName())
                    && packageName.equals(entry.getPackageName())) return entry;
        }

        return null;
    }

    /**
     * Returns the first entry in load order whose site matches; a host that yields no hostname
     * matches nothing.
     */
    private Password findEntryByHost(final String host) {
        String topDomainOfSource = extractHost(host);
        if (!TextUtils.isEmpty(topDomainOfSource)) {
            for (Password entry : entries) {
                if (!TextUtils.isEmpty(entry.getSite())
                        && hostMatchesSite(host, entry.getSite()))
                    return entry;
            }
        }
        return null;
    }

    /**
     * Checks whether the host is the site's host or one of its subdomains.
     */
    private boolean hostMatchesSite(final String host, final String site) {
        if (TextUtils.isEmpty(host) || TextUtils.isEmpty(site)) return false;
        String sourceHost = extractHost(host);
        String siteHost = extractHost(site);
        if (TextUtils.isEmpty(sourceHost) || TextUtils.isEmpty(siteHost)) return false;
        sourceHost = sourceHost.toLowerCase();
        siteHost = siteHost.toLowerCase();
        return sourceHost.equals(siteHost) || sourceHost.endsWith("." + siteHost);
    }

    /**
     * Closes the dialog only when the user seems to have left the screen it was shown for, while
     * keeping it across keyboard show and hide events.
     */
    private void dismissDialogIfLeft(final AccessibilityEvent event) {
        // Only dismiss the dialog if we left the target window
        boolean dismiss = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // keep the dialog while the window holding the password field is still present
            try {
                // The dialog stays open while the recorded password-field window is still in the
                // current window list, compared with equals.
                dismiss = getWindows().contains(window) ? false : true;
            } catch (SecurityException e) {
                e.printStackTrace();
                if ((event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) && (event.getPackageName() != null)
                        && event.getPackageName().toString().contains("inputmethod")) {
                    dismiss = false;
                }
            }
        } else {
            // For pre-lollipop devices, we could get not access to accessibility
            // "windows" property. So we have to use a different approach based
            // on event.

            // However, if the event is a TYPE_WINDOW_STATE_CHANGED on an input
            // method, we have to assume it is actually triggered by input method
            // showing up or dismissing down.
            if ((event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) && (event.getPackageName() != null)
                    && event.getPackageName().toString().contains("inputmethod")) {
                dismiss = false;
            }
        }

        // Only a dialog that is actually showing is dismissed, and the reference is cleared so the
        // next prompt can create a new one.
        if (dismiss && dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Extracts hostname from an URI
     */
    private String extractHost(final String host) {
        String uri = host;
        String topDomainOfSource = "";

        if (uri.startsWith("http:/")) {
            if (!uri.contains("http://")) {
                uri = uri.replaceAll("http:/", "http://");
            }
        } else if (!uri.contains("://")) {
            uri = "http://" + uri;
        }

        try {
            URI url = new URI(uri);
            topDomainOfSource = url.getHost();
            if (topDomainOfSource == null) {
                return "";
            }
            // remove the leading "www." part
            if (topDomainOfSource.startsWith("www.")) {
                topDomainOfSource = topDomainOfSource.substring(4);
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        return topDomainOfSource;
    }

    private void showAutofillDialog(final Password entry) {
        // Replaces any open dialog, including the login dialog.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        boolean isDarkTheme = AppPrefs.isDarkTheme(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(isDarkTheme ? R.layout.dialog_autofill_dark : R.layout.dialog_autofill, null);

        TextView message = dialogView.findViewById(R.id.tv_autofill_message);
        ImageView imageView = dialogView.findViewById(R.id.iv_autofill_app_icon);

        // The app icon is shown only when the entry's package names an installed app; for an
        // unknown package the image view keeps the visibility it was inflated with.
        if (entry.getPackageName() == null || TextUtils.isEmpty(entry.getPackageName())) {
            imageView.setVisibility(View.GONE);
        } else {
            PackageManager pm = getPackageManager();
            ApplicationInfo info = null;
            try {
                info = pm.getApplicationInfo(entry.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException ignored) {
            }
            if (info != null) {
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageDrawable(info.loadIcon(getPackageManager()));
            }
        }

        message.setText(getString(R.string.alert_message_found_autofill_information_for_s, entry.getTitle()));
        // get alert dialog builder
        AlertDialog.Builder builder = new AlertDialog.Builder(this, isDarkTheme ? R.style.AlertDialog_Theme_Dark : R.style.AlertDialog_Theme);
        builder.setTitle(getString(R.string.pref_title_autofill));
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setView(dialogView);
        builder.setNegativeButton(getString(R.string.alert_btn_cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Cancel marks the entry as handled for 45 000 ms so the next click on the same
                // screen does not prompt again, and puts focus back on the username field.
                lastFilledEntry = entry;
                suppressUntil = System.currentTimeMillis() + 45 * 1000;
                if (dialog != null) dialog.dismiss();
                if (usernameField != null) usernameField.performAction(AccessibilityNodeInfo.ACTION_FOCUS);
                dialog = null;
            }
        });
        builder.setPositiveButton(R.string.alert_btn_autofill, new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Username is filled before password; setFieldText focuses each node before
                // writing.
                setFieldText(usernameField, entry.getUserName());
                setFieldText(passwordField, entry.getPassword());
                lastFilledEntry = entry;
                suppressUntil = System.currentTimeMillis() + 45 * 1000;
                if (dialog != null) dialog.dismiss();
                dialog = null;
            }
        });

        // A service has no activity window, so the dialog uses an overlay window type:
        // TYPE_APPLICATION_OVERLAY from Android O, TYPE_SYSTEM_ALERT before.
        dialog = builder.create();
        // ensure we can show dialog outside of activity
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        } else {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
        // A non-focusable window leaves keyboard focus with the app being filled.
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialog.show();
    }

    @Override
    public void onInterrupt() {
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void setFieldText(AccessibilityNodeInfo input, String text) {
        if (!input.isFocused()) {
            input.performAction(AccessibilityNodeInfo.ACTION_FOCUS);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Bundle arguments = new Bundle();
            arguments.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text);
            input.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, arguments);
        } else {
            // add to clipboard
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("PassKeep", text);
            clipboard.setPrimaryClip(clip);
            // paste from clipboard
            input.performAction(AccessibilityNodeInfo.ACTION_PASTE);
            // clear clipboard again
            AndroidUtils.clearClipboardHistory(this);
        }
        input.recycle();
    }

    /**
     * Find the nearest editText preceding the password field.
     *
     * @param views      List of views
     * @return The first EditText before the password field
     */
    private AccessibilityNodeInfo findPrecedingEditText(final ArrayList<AccessibilityNodeInfo> views) {
        if (passwordField == null || views.isEmpty()) {
            return null;
        }

        AccessibilityNodeInfo closest = null;

        // Find the reference view in the arrayList
        int index = views.indexOf(passwordField);
        // Work backwards from there to find an EditText
        for (int i = index - 1; i >= 0; i--) {
            AccessibilityNodeInfo node = views.get(i);
            if ("android.widget.EditText".equals(node.getClassName())) {
                closest = node;
                break;
            }
        }

        return closest;
    }

    /**
     * Find the first EditText that is a password field and remember its window.
     *
     * @param views List of tree nodes
     * @return An editTextNode perceived to be the password field
     */
    private AccessibilityNodeInfo findPasswordField(ArrayList<AccessibilityNodeInfo> views) {

        if (views == null || views.isEmpty()) {
            return null;
        }

        for (AccessibilityNodeInfo node : views) {
            if (node.isPassword() && "android.widget.EditText".equals(node.getClassName())) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    window = node.getWindow();
                }
                return node;
            }
        }

        return null;
    }

    /**
     * Find the EditTexts contained within the View
     *
     * @param view View on whose hierarchy an EditText is sought
     * @return A list of EditTexts
     */
    private ArrayList<AccessibilityNodeInfo> collectEditTexts(AccessibilityNodeInfo view) {
        ArrayList<AccessibilityNodeInfo> result = new ArrayList<>();

        for (int i = 0; i < view.getChildCount(); i++) {
            collectEditTextsRecursive(view.getChild(i));

            if (editTexts != null && (editTexts.size() > 0)) {
                result.addAll(editTexts);
                editTexts.clear();
            }
        }

        return result;
    }

    /**
     * Used by collectEditTexts to find EditTexts recursively.
     *
     * @param view View whose hierarchy is recursively searched for an EditText
     */
    private void collectEditTextsRecursive(AccessibilityNodeInfo view) {
        // Only nodes without children are tested, so an EditText that reports child nodes is never
        // collected.
        if (view == null) return;

        int childCount = view.getChildCount();
        if (childCount > 0) {
            for (int i = 0; i < childCount; i++) {
                collectEditTextsRecursive(view.getChild(i));
            }
        } else {
            CharSequence className = view.getClassName();
            if (className != null && className.equals("android.widget.EditText")) {
                editTexts.add(view);
            }
        }
    }

    /**
     * Asks for the master password in an overlay; a correct one stores it, reloads the entries and
     * turns off further login prompts.
     */
    private void showLoginDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        boolean isDarkTheme = AppPrefs.isDarkTheme(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(isDarkTheme ? R.layout.dialog_autofill_login_dark : R.layout.dialog_autofill_login, null);

        final EditText passwordInput = dialogView.findViewById(R.id.et_master_password);

        // get alert dialog builder
        AlertDialog.Builder builder = new AlertDialog.Builder(this,
                isDarkTheme ? R.style.AlertDialog_Theme_Dark : R.style.AlertDialog_Theme);
        builder.setTitle(getString(R.string.pref_title_autofill));
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setView(dialogView);
        builder.setNegativeButton(getString(R.string.alert_btn_cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                // Cancelling turns off login prompts for the rest of this service instance, so
                // later events with no entries do nothing.
                loginPromptEnabled = false;
                dialog = null;
            }
        });
        // A null listener here is replaced in onShow by one that closes the dialog only on a
        // correct password.
        builder.setPositiveButton(R.string.title_btn_sign_in, null);

        dialog = builder.create();
        // set the click listener on show so the dialog stays open on a wrong password
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                Button positiveButton = ((AlertDialog) d)
                        .getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            MasterKeyData master = AppPrefs
                                    .getMaster(getApplicationContext());
                            // With no stored master key the button does nothing; a JSONException
                            // from reading it is only printed.
                            if (!TextUtils.isEmpty(master.getMasterKey())) {
                                if (!TextUtils.isEmpty(passwordInput.getText())) {
                                    try {
                                        // The entry is checked against the stored hash; on success
                                        // the password is stored in AppSettings and then the
                                        // entries are reloaded, and the prompt is disabled so the
                                        // empty list during loading does not reopen the dialog.
                                        if (PasswordHasher.verify(
                                                passwordInput.getText().toString(),
                                                master.getMasterKey())) {
                                            AppSettings.getInstance().setMasterPassword(
                                                    passwordInput.getText().toString());
                                            reloadEntries();
                                            loginPromptEnabled = false;
                                            if (dialog != null) {
                                                dialog.dismiss();
                                            }
                                            dialog = null;
                                        } else {
                                            passwordInput
                                                    .setError(getString(R.string.error_invalid_password));
                                        }
                                    } catch (NoSuchAlgorithmException e) {
                                        // Hashing errors are printed only, and the dialog stays
                                        // open.
                                        e.printStackTrace();
                                    } catch (InvalidKeySpecException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    passwordInput
                                            .setError(getString(R.string.error_blank_password));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });

        // ensure we can show dialog outside of activity
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Same overlay types as the autofill dialog but without FLAG_NOT_FOCUSABLE, so the
            // password EditText can take keyboard input.
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        } else {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
        dialog.show();
    }
}
