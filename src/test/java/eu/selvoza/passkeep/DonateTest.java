/*
 * Drives the donate screen and the About dialog through Robolectric, each test starting from a
 * freshly signed-up list screen. The donate test first opens the screen before any offer is made
 * through a.a_2 and checks that nothing can be bought. It then offers three items and binds the
 * in-app billing intent to a subclass of a.a_2 that records the token passed to b. It buys the
 * first item and feeds the store's reply back into the screen. The About test checks the version
 * text and that every link and the donate button start the expected activity.
 */
package eu.selvoza.passkeep;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.Button;
import android.widget.TextView;

import com.a.a.a.a;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import eu.selvoza.passkeep.activities.DonateActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Donate screen with the stand-in billing service, and the About dialog, from the list's menu.
 */
@RunWith(RobolectricTestRunner.class)
public class DonateTest {

    /**
     * The single application of the Robolectric run; its shadow records started activities and
     * unbound service connections, which the assertions read.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs after every test, including one that fails part way, so offer is always called again
     * with all-null arguments before the next test.
     */
    @After
    public void unpaid() {
        a.a_2.offer(null, null, null);
    }

    /**
     * Returns the list screen of a new signed-up state; settle drains pending work so the toolbar
     * menu is ready when a test reads it.
     */
    private Activity signUp() {
        // the helper keeps the database of the test before
        AppHost.newProcess();
        Activity list = AppHost.signUp("secret1");
        AppHost.settle();
        return list;
    }

    /**
     * Robolectric only records the start of an activity, so the donate screen is built from the
     * recorded intent. setup runs it from create through resume, and settle runs what it posted
     * while starting.
     */
    private ActivityController<DonateActivity> openDonate(Activity list) {
        shadowOf(list).clickMenuItem(R.id.action_donate);
        ActivityController<DonateActivity> donate = Robolectric.buildActivity(DonateActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        AppHost.settle();
        return donate;
    }

    /**
     * Small, medium, big order, which matches the order of the item ids and prices later given to
     * offer.
     */
    private static Button[] buttons(Activity donate) {
        return new Button[]{donate.findViewById(R.id.donate_make_small_donation),
                donate.findViewById(R.id.donate_make_medium_donation),
                donate.findViewById(R.id.donate_make_big_donation)};
    }

    @Test
    public void donateIsUnpaidUnlessOfferedThenBuysAndConsumes() {
        Activity list = signUp();
        assertTrue(((Toolbar) list.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_donate).isVisible());
        ActivityController<DonateActivity> controller = openDonate(list);
        Button[] buttons = buttons(controller.get());
        // Before any offer every button stays disabled, and clicking one starts nothing.
        for (Button button : buttons) {
            assertFalse(button.isEnabled());
        }
        buttons[0].performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
        // Destroying the screen must hand back exactly one service connection; a screen that bound
        // and never unbound would fail this count.
        controller.pause().stop().destroy();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());

        // Single-slot array so the anonymous subclass below can store the token it receives, since
        // a captured local must be effectively final.
        final String[] consumed = new String[1];
        a.a_2.offer(app, new String[]{"small_donation", "medium_donation", "big_donation"},
                new String[]{"1 €", "3 €", "5 €"});
        // Binding with this package-scoped intent is answered with the recording subclass, so the
        // next donate screen talks to it.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "Billing"), new a.a_2() {
                    @Override
                    public int b(int apiVersion, String packageName, String purchaseToken) {
                        consumed[0] = purchaseToken;
                        return super.b(apiVersion, packageName, purchaseToken);
                    }
                });
        DonateActivity donate = openDonate(list).get();
        buttons = buttons(donate);
        assertTrue(buttons[0].isEnabled());
        // Each label is "Donate " followed by the price at the same index as its item id; for
        // example "1 €" becomes "Donate 1 €".
        assertEquals("Donate 1 €", buttons[0].getText().toString());
        assertEquals("Donate 3 €", buttons[1].getText().toString());
        assertEquals("Donate 5 €", buttons[2].getText().toString());

        buttons[0].performClick();
        // the store's buy screen answers with the purchase
        ShadowActivity.IntentSenderRequest request = shadowOf(donate).getLastIntentSenderRequest();
        Intent store = shadowOf(app).getNextStartedActivity();
        shadowOf(donate).callOnActivityResult(request.requestCode, Activity.RESULT_OK, store);
        AppHost.settle();
        // The purchase is consumed with a token built from the item id: "small_donation" gives
        // "token-small_donation". The screen then shows the thank-you toast and finishes.
        assertEquals("token-small_donation", consumed[0]);
        assertEquals(donate.getString(R.string.toast_message_donate_thank_you), ShadowToast.getTextOfLatestToast());
        assertTrue(donate.isFinishing());
    }

    @Test
    public void donateItemIsHiddenWhenHideDonateIsOn() {
        // Committed before sign-up, so the list screen finds the flag set when it builds its
        // toolbar menu.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_key_hide_donate), true).commit();
        Activity list = signUp();
        assertFalse(((Toolbar) list.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_donate).isVisible());
    }

    @Test
    public void aboutShowsVersionAndOpensLinksAndDonate() {
        Activity list = signUp();
        // a browser on the device
        ComponentName browser = new ComponentName("test.browser", "test.browser.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);

        shadowOf(list).clickMenuItem(R.id.action_about);
        AppHost.settle();
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.appVersionTV)).getText().toString());
        // Parallel arrays: the button at index i must open a view of the URL string at index i.
        int[] links = {R.id.changelogBtn, R.id.helpFaqBtn, R.id.contactBtn, R.id.rl_gplus_commnunity};
        int[] urls = {R.string.passkeep_url_changelog, R.string.passkeep_url_help,
                R.string.passkeep_url_contact, R.string.gplus_community_invite_link};
        for (int i = 0; i < links.length; i++) {
            about.findViewById(links[i]).performClick();
            Intent opened = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(Uri.parse(app.getString(urls[i])), opened.getData());
        }
        // The dialog's donate button starts the donate screen directly.
        about.findViewById(R.id.btn_donate).performClick();
        assertEquals(DonateActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
