/*
 * Robolectric tests that drive the app's autofill accessibility service, its floating password
 * window and its notification and boot handling end to end. A test signs up or sets prefs, stores
 * entries through the content provider, then builds another app's login form out of
 * AccessibilityNodeInfo nodes, makes it the service's active window root and feeds hand-made
 * AccessibilityEvents to the service. Two shadows fill gaps: NodeLookup searches that node tree by
 * view id, and QueryWorker turns a background query that throws into a completion with no cursor.
 * Assertions read back dialogs, the ACTION_SET_TEXT actions recorded on the nodes, the clipboard,
 * the window manager's views and the posted notifications.
 */
package eu.selvoza.passkeep;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.AsyncQueryHandler;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.method.PasswordTransformationMethod;
import android.util.Pair;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityNodeInfo;
import org.robolectric.shadows.ShadowAccessibilityRecord;
import org.robolectric.shadows.ShadowAsyncQueryHandler;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import eu.selvoza.passkeep.activities.LoginActivity;
import eu.selvoza.passkeep.activities.PasswordsActivity;
import eu.selvoza.passkeep.db.DatabaseHelper;
import eu.selvoza.passkeep.db.PasswordContentProvider;
import eu.selvoza.passkeep.helpers.AppSettings;
import eu.selvoza.passkeep.model.Password;
import eu.selvoza.passkeep.services.AutoLogoutIntentService;
import eu.selvoza.passkeep.services.AutofillService;
import eu.selvoza.passkeep.services.FloatingPasswordService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AutofillTest.NodeLookup.class, AutofillTest.QueryWorker.class},
        instrumentedPackages = "eu.selvoza.passkeep.services")
public class AutofillTest {

    // Master password for sign-up and for the later unlock in lockedAutofillAsksForMasterPassword.
    private static final String PW = "secret1";
    private Application app;

    /** The system's lookup of another app's views by id, which Robolectric leaves out. */
    @Implements(AccessibilityNodeInfo.class)
    public static class NodeLookup extends ShadowAccessibilityNodeInfo {
        /**
         * The real node whose lookup is being shadowed; its tree is walked through getChild.
         */
        @RealObject private AccessibilityNodeInfo node;

        @Implementation
        protected List<AccessibilityNodeInfo> findAccessibilityNodeInfosByViewId(String viewId) {
            List<AccessibilityNodeInfo> found = new ArrayList<>();
            if (viewId.equals(node.getViewIdResourceName())) found.add(node);
            for (int i = 0; i < node.getChildCount(); i++) {
                // Calling the child's own method reaches this shadow again, so the whole subtree
                // is searched.
                found.addAll(node.getChild(i).findAccessibilityNodeInfosByViewId(viewId));
            }
            return found;
        }
    }

    /** Like the framework's worker thread, a query that throws (locked database) completes empty. */
    @Implements(AsyncQueryHandler.class)
    public static class QueryWorker extends ShadowAsyncQueryHandler {
        @RealObject private AsyncQueryHandler handler;

        @Implementation
        @Override
        protected void startQuery(int token, Object cookie, Uri uri, String[] projection,
                                  String selection, String[] args, String order) {
            try {
                super.startQuery(token, cookie, uri, projection, selection, args, order);
            } catch (RuntimeException e) {
                // Reflection reaches the handler's onQueryComplete; passing back the same token
                // and cookie lets the app match the null-cursor reply to its request.
                ReflectionHelpers.callInstanceMethod(handler, "onQueryComplete",
                        ClassParameter.from(int.class, token), ClassParameter.from(Object.class, cookie),
                        ClassParameter.from(Cursor.class, null));
            }
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // a new process starts without the previous test's database handle and master password
        AppHost.newProcess();
    }

    @Test
    public void autofillFillsLoginOfLinkedApp() {
        signUp();
        // Two entries linked by package only; the form below belongs to com.example.mail, so only
        // Mail should be offered.
        save("Shop", "ann", "pw-shop", "", "com.example.shop");
        save("Mail", "bob", "pw-mail", "", "com.example.mail");
        AutofillService service = connect();
        AccessibilityNodeInfo[] form = form(service, "com.example.mail", null);

        // A click on the password field is enough to bring up the offer.
        send(service, AccessibilityEvent.TYPE_VIEW_CLICKED, "com.example.mail", form[1]);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Found login information for Mail",
                ((TextView) dialog.findViewById(R.id.tv_autofill_message)).getText().toString());
        // Confirming fills both fields; textSet reads the text each node received through
        // ACTION_SET_TEXT.
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        assertEquals("bob", textSet(form[0]));
        assertEquals("pw-mail", textSet(form[1]));

        // A second focus on the same form opens no new dialog, so the latest dialog is still the
        // one already answered.
        send(service, AccessibilityEvent.TYPE_VIEW_FOCUSED, "com.example.mail", form[0]);
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void autofillMatchesBrowserSiteCancelsAndDismisses() {
        signUp();
        // Entries matched by site: a page on a subdomain of example.org should find Mail, and
        // shop.example.com should not match.
        save("Mail", "bob", "pw-mail", "example.org", "");
        save("Shop", "ann", "pw-shop", "shop.example.com", "");
        AutofillService service = connect();
        String chrome = "com.android.chrome";
        // The address bar text has no scheme, yet its host is still matched.
        AccessibilityNodeInfo[] form = form(service, chrome, "accounts.example.org/login");

        // A window-state change from the browser comes before the focus, as when the page opens.
        send(service, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, chrome, null);
        send(service, AccessibilityEvent.TYPE_VIEW_FOCUSED, chrome, form[0]);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Found login information for Mail",
                ((TextView) dialog.findViewById(R.id.tv_autofill_message)).getText().toString());
        // it stays while the login window is there, and goes when it is left
        shadowOf(service).setWindows(Collections.singletonList(form[1].getWindow()));
        // A content change from another package makes the service recheck its windows; the pass
        // field's window is still listed, so the dialog stays.
        send(service, AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, "com.android.systemui", null);
        assertTrue(dialog.isShowing());
        // With no windows left, the same event dismisses the dialog.
        shadowOf(service).setWindows(Collections.<AccessibilityWindowInfo>emptyList());
        send(service, AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, "com.android.systemui", null);
        assertFalse(dialog.isShowing());

        send(service, AccessibilityEvent.TYPE_VIEW_FOCUSED, chrome, form[0]);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Cancel sets no text, and the next focus on the same form reuses the old dialog rather
        // than offering again.
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        assertNull(textSet(form[0]));
        send(service, AccessibilityEvent.TYPE_VIEW_FOCUSED, chrome, form[0]);
        assertSame(dialog, ShadowDialog.getLatestDialog());
        // After 46 seconds of main-looper time, a focus shows a dialog once more.
        ShadowLooper.idleMainLooper(46, TimeUnit.SECONDS);
        send(service, AccessibilityEvent.TYPE_VIEW_FOCUSED, chrome, form[0]);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Dismissed so the look-alike check starts with no offer on screen.
        ShadowDialog.getLatestDialog().dismiss();

        // a look-alike host finds nothing
        form = form(service, chrome, "https://example.org.evil.com/login");
        // Here the host holds example.org only as its leading labels; the focus that follows must
        // produce no new dialog.
        send(service, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, chrome, null);
        Object before = ShadowDialog.getLatestDialog();
        send(service, AccessibilityEvent.TYPE_VIEW_FOCUSED, chrome, form[0]);
        assertSame(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void lockedAutofillAsksForMasterPassword() {
        signUp();
        save("Shop", "ann", "pw-shop", "", "com.example.shop");
        save("Mail", "bob", "pw-mail", "", "com.example.mail");
        // restart: no master password and no open database in memory
        DatabaseHelper.getInstance(app).getDatabase(app).close();
        AppSettings.getInstance().setMasterPassword(null);
        AutofillService service = connect();
        AccessibilityNodeInfo[] form = form(service, "com.example.shop", null);

        // Locked, the service answers a focus with the master-password dialog instead of an offer.
        send(service, AccessibilityEvent.TYPE_VIEW_FOCUSED, "com.example.shop", form[0]);
        AlertDialog login = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = login.findViewById(R.id.et_master_password);
        // Blank input, then wrong input, each keep the dialog open with an error on the field.
        click(login, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Password cannot be blank", String.valueOf(input.getError()));
        input.setText("wrong1");
        click(login, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Invalid password", String.valueOf(input.getError()));
        assertTrue(login.isShowing());
        input.setText(PW);
        // The right password closes the dialog, and the next focus finds the Shop entry for this
        // package.
        click(login, AlertDialog.BUTTON_POSITIVE);
        assertFalse(login.isShowing());

        send(service, AccessibilityEvent.TYPE_VIEW_FOCUSED, "com.example.shop", form[0]);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Found login information for Shop",
                ((TextView) dialog.findViewById(R.id.tv_autofill_message)).getText().toString());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("ann", textSet(form[0]));
        assertEquals("pw-shop", textSet(form[1]));
    }

    @Test
    public void floatingWindowShowsEntryCopiesAndCloses() {
        // Clipboard clearing is enabled before the window starts, and the 40-second idle below
        // runs after both copies.
        setPref(R.string.pref_key_clear_clipboard, true);
        ServiceController<FloatingPasswordService> controller = floating();
        View window = window();
        assertEquals("Mail", ((TextView) window.findViewById(R.id.tvFLPassTitle)).getText().toString());
        assertEquals("bob", ((TextView) window.findViewById(R.id.tv_value_username_fw)).getText().toString());
        TextView password = window.findViewById(R.id.tv_value_password_fw);
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        // The title background takes the color passed in the start intent's color extra.
        assertEquals(0xff2196f3, ((ColorDrawable) window.findViewById(R.id.rlTitleBg).getBackground()).getColor());

        // The eye button switches the password view between PasswordTransformationMethod and none.
        window.findViewById(R.id.ibPasswordVisibiltyFL).performClick();
        assertNull(password.getTransformationMethod());
        window.findViewById(R.id.ibPasswordVisibiltyFL).performClick();
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);

        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Each copy button replaces the primary clip with its own field.
        window.findViewById(R.id.ibCopyUsernameFL).performClick();
        assertEquals("bob", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        window.findViewById(R.id.ibCopyPasswordFL).performClick();
        assertEquals("pw-mail", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // After close and 40 seconds of looper time, the service has stopped itself, and
        // destroying it leaves no view in the window manager.
        window.findViewById(R.id.ibCloseFL).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        assertEquals("19", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
        assertTrue(((ShadowWindowManagerImpl) shadowOf(wm())).getViews().isEmpty());
    }

    @Test
    public void floatingWindowKeepsPlaceSizeOpacityAndUsesThemeLayouts() {
        // The window is moved, resized and dimmed in one run, then started again with the dark
        // theme and RTL, and the restart must bring back the moved place and the new size.
        ServiceController<FloatingPasswordService> controller = floating();
        View window = window();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
        int x = params.x, y = params.y;
        // A drag from (5,5) to (65,35) is 60 right and 30 down, the offsets checked against params
        // after the restart.
        touch(window, MotionEvent.ACTION_DOWN, 5, 5);
        touch(window, MotionEvent.ACTION_MOVE, 65, 35);
        touch(window, MotionEvent.ACTION_UP, 65, 35);
        View corner = window.findViewById(R.id.corner);
        touch(corner, MotionEvent.ACTION_DOWN, 0, 0);
        // A resize drag 2000 pixels up and to the left; the restart below expects the window back
        // at 150 by 110.
        touch(corner, MotionEvent.ACTION_MOVE, -2000, -2000);
        touch(corner, MotionEvent.ACTION_UP, -2000, -2000);

        SeekBar opacity = window.findViewById(R.id.sbOpacity);
        View base = window.findViewById(R.id.base);
        // Progress 5 gives alpha 0.5, so alpha follows progress divided by 10; progress 0 is
        // pushed back to 1, giving alpha 0.1.
        opacity.setProgress(5);
        assertEquals(0.5f, base.getAlpha(), 0.001f);
        opacity.setProgress(0);
        assertEquals(0.1f, base.getAlpha(), 0.001f);
        assertEquals(1, opacity.getProgress());
        controller.destroy();

        setPref(R.string.pref_key_dark_theme, true);
        // +ldrtl adds the right-to-left layout direction qualifier, and the restarted window's
        // title is expected to follow it with right gravity.
        RuntimeEnvironment.setQualifiers("+ldrtl");
        floating();
        window = window();
        params = (WindowManager.LayoutParams) window.getLayoutParams();
        assertEquals(x + 60, params.x);
        assertEquals(y + 30, params.y);
        assertEquals(150, params.width);
        assertEquals(110, params.height);
        assertEquals(ContextCompat.getColor(app, R.color.dialogBgDark),
                ((ColorDrawable) window.findViewById(R.id.base).getBackground()).getColor());
        assertEquals(Gravity.RIGHT, ((TextView) window.findViewById(R.id.tvFLPassTitle)).getGravity()
                & Gravity.HORIZONTAL_GRAVITY_MASK);
    }

    @Test
    public void quickAccessNotificationAfterLogoutOpensLogin() {
        setPref(R.string.pref_key_show_quickaccess, true);
        signUp();
        runNotificationService();
        // Signed in, the notification with id 12342 opens PasswordsActivity.
        Notification running = shadowOf(nm()).getNotification(12342);
        Intent open = shadowOf(running.contentIntent).getSavedIntent();
        assertTrue(AppHost.start(open) instanceof PasswordsActivity);

        try {
            // send throws a checked exception if the PendingIntent is cancelled, hence the catch.
            // After this first action, rerunning the queued requests removes notification 12342
            // and posts 12341, which opens LoginActivity.
            running.actions[0].actionIntent.send();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        ShadowLooper.idleMainLooper();
        runNotificationService();
        assertNull(shadowOf(nm()).getNotification(12342));
        Notification quick = shadowOf(nm()).getNotification(12341);
        assertEquals("Tap to sign in", quick.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(AppHost.start(shadowOf(quick.contentIntent).getSavedIntent()) instanceof LoginActivity);
    }

    @Test
    public void bootPostsQuickAccessAndReloadsAutofillEntries() {
        setPref(R.string.pref_key_show_quickaccess, true);
        setPref(R.string.pref_key_enable_auto_fill, true);
        signUp();
        AutofillService service = connect();
        save("Mail", "bob", "pw-mail", "", "com.example.mail");
        // Clears the starts left by sign-up, so runNotificationService sees only what the boot
        // broadcast starts.
        shadowOf(app).clearStartedServices();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        runNotificationService();
        assertEquals("Tap to sign in",
                shadowOf(nm()).getNotification(12341).extras.getString(Notification.EXTRA_TEXT));

        AccessibilityNodeInfo[] form = form(service, "com.example.mail", null);
        send(service, AccessibilityEvent.TYPE_VIEW_FOCUSED, "com.example.mail", form[0]);
        assertEquals("Found login information for Mail", ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(R.id.tv_autofill_message)).getText().toString());
    }

    private void signUp() {
        AppHost.signUp(PW);
    }

    // Writes an entry through the content provider; site and pkg are what autofill matches on, and
    // each test leaves one of them empty.
    private void save(String title, String user, String password, String site, String pkg) {
        app.getContentResolver().insert(PasswordContentProvider.PASSWORDS_URI,
                new Password(-1, title, password, user, "", site, pkg, "", null, 0xff2196f3, null).toContentValues());
    }

    private void setPref(int key, boolean value) {
        // commit writes synchronously rather than in the background as apply does, so the pref is
        // in place before the next step reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(key), value).commit();
    }

    private static AutofillService connect() {
        // setupService creates the service; onServiceConnected is then called by hand, as the
        // system does when it binds an accessibility service.
        AutofillService service = Robolectric.setupService(AutofillService.class);
        ReflectionHelpers.callInstanceMethod(service, "onServiceConnected");
        return service;
    }

    /** Another app's login form (username, password), under a browser's address bar when url is given. */
    private static AccessibilityNodeInfo[] form(AutofillService service, String pkg, String url) {
        // The root holds an optional url_bar child, then user and pass, all EditText nodes of pkg.
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        if (url != null) {
            AccessibilityNodeInfo bar = field(pkg, "url_bar", false);
            bar.setText(url);
            shadowOf(root).addChild(bar);
        }
        AccessibilityNodeInfo user = field(pkg, "user", false);
        AccessibilityNodeInfo pass = field(pkg, "pass", true);
        // Only the password node gets a window, the one the dismissal checks put into or leave out
        // of the service's window list.
        shadowOf(pass).setAccessibilityWindowInfo(AccessibilityWindowInfo.obtain());
        shadowOf(root).addChild(user);
        shadowOf(root).addChild(pass);
        shadowOf(service).setRootInActiveWindow(root);
        return new AccessibilityNodeInfo[]{user, pass};
    }

    private static AccessibilityNodeInfo field(String pkg, String id, boolean password) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setPackageName(pkg);
        node.setClassName("android.widget.EditText");
        // Resource names take the pkg:id/name form that NodeLookup compares exactly.
        node.setViewIdResourceName(pkg + ":id/" + id);
        node.setPassword(password);
        return node;
    }

    private static void send(AutofillService service, int type, String pkg, AccessibilityNodeInfo source) {
        AccessibilityEvent event = AccessibilityEvent.obtain(type);
        event.setPackageName(pkg);
        // Class, password flag and source node are copied from the field, so the event looks as if
        // it came from that field.
        if (source != null) {
            event.setClassName(source.getClassName());
            event.setPassword(source.isPassword());
            ((ShadowAccessibilityRecord) Shadow.extract(event)).setSourceNode(source);
        }
        service.onAccessibilityEvent(event);
        // Idling delivers the dialogs and query results that the service posts to the main looper.
        ShadowLooper.idleMainLooper();
    }

    // Returns the text of the last ACTION_SET_TEXT performed on the node, or null if there was
    // none.
    private static String textSet(AccessibilityNodeInfo field) {
        String text = null;
        for (Pair<Integer, Bundle> action : shadowOf(field).getPerformedActionsWithArgs()) {
            if (action.first == AccessibilityNodeInfo.ACTION_SET_TEXT) {
                text = action.second.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE).toString();
            }
        }
        return text;
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Starts the floating window with an entry as the entry screen does. */
    private ServiceController<FloatingPasswordService> floating() {
        // The extras carry the entry that the window shows.
        Intent intent = new Intent(app, FloatingPasswordService.class)
                .putExtra("title", "Mail").putExtra("username", "bob")
                .putExtra("password", "pw-mail").putExtra("color", 0xff2196f3);
        ServiceController<FloatingPasswordService> controller =
                Robolectric.buildService(FloatingPasswordService.class, intent).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        return controller;
    }

    private WindowManager wm() {
        return (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
    }

    private View window() {
        List<View> views = ((ShadowWindowManagerImpl) shadowOf(wm())).getViews();
        // The most recently added view is the newest floating window.
        return views.get(views.size() - 1);
    }

    private static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private NotificationManager nm() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Runs the notification requests started since, as the system runs an IntentService. */
    private void runNotificationService() {
        Intent intent;
        // Takes each queued service start in order; only NOTIFICATION actions are run,
        // synchronously through handleIntent, and other starts are dropped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if ("eu.selvoza.passkeep.services.action.NOTIFICATION".equals(intent.getAction())) {
                Robolectric.buildIntentService(AutoLogoutIntentService.class, intent).create().handleIntent();
            }
        }
    }
}
