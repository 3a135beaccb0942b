/*
 * Lets the user buy one of three donation products through the Play Store billing service.
 * onCreate binds to that service by its action and package. Once connected, the binder is passed
 * through com.a.a.a.a.a_2.a and the result is stored in billingService, and a ProductQueryTask
 * runs a query off the main thread whose returned details set each matching button enabled and
 * show its price. A button click turns on the application's logout suppression and launches the
 * returned buy intent with request code 1. onActivityResult then reads the purchase JSON, passes
 * its purchase token to consumePurchase, thanks the user and finishes; it turns suppression off
 * for every result. onDestroy unbinds the connection made in onCreate.
 */
package eu.selvoza.passkeep.activities;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import eu.selvoza.passkeep.PasskeepApplication;
import eu.selvoza.passkeep.R;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Donate activity which makes use of Android In-App Billing to allow users to donate and support the app
 * Logout suppression of {@link eu.selvoza.passkeep.PasskeepApplication} is enabled before any calls to the play store
 * This is to avoid when user goes to play store to make a purchase, the app does not log out
 */
public class DonateActivity extends BaseActivity {

    // IN-APP Billing variables
    private com.a.a.a.a billingService;

    private Button smallDonationButton;
    private Button mediumDonationButton;
    private Button bigDonationButton;

    /**
     * billingService is null until the service connects and again after a disconnect; the product
     * query starts only on connection, so the buttons stay as the layout defines them until then.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            billingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            billingService = com.a.a.a.a.a_2.a(service);
            new ProductQueryTask().execute();
        }
    };

    @Override
    int getLayoutId() {
        return R.layout.activity_donate;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toolbar toolbar = findViewById(R.id.donate_toolbar);
        setupToolbar(toolbar, true);

        // setPackage makes the intent explicit, which bindService requires for service intents on
        // newer Android versions, and limits binding to the Play Store package.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");

        bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);

        smallDonationButton = findViewById(R.id.donate_make_small_donation);
        mediumDonationButton = findViewById(R.id.donate_make_medium_donation);
        bigDonationButton = findViewById(R.id.donate_make_big_donation);

        // Each button passes its own SKU string resource to startPurchase.
        smallDonationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPurchase(getString(R.string.product_sku_donation_small));
            }
        });

        mediumDonationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPurchase(getString(R.string.product_sku_donation_medium));
            }
        });

        bigDonationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPurchase(getString(R.string.product_sku_donation_big));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1 is the request code that startPurchase passes to startIntentSenderForResult.
        if (requestCode == 1) {
            // The extra is read before the result code is checked.
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            if (resultCode == RESULT_OK) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    // Despite the variable name, this holds the JSON's purchaseToken field, which
                    // is what consumePurchase receives.
                    String sku = jo.getString("purchaseToken");
                    consumePurchase(sku);
                    Toast.makeText(this, getString(R.string.toast_message_donate_thank_you), Toast.LENGTH_LONG).show();
                    finish();
                } catch (Exception e) {
                    // A JSON parse failure or any other exception shows the error toast and keeps
                    // the activity open.
                    Toast.makeText(this, getString(R.string.error_donate_something_went_wrong), Toast.LENGTH_LONG).show();
                }
            }
        }
        ((PasskeepApplication) getApplicationContext()).setSuppressLogout(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with the bindService call in onCreate.
        unbindService(serviceConnection);
    }

    /**
     * uses the billing services to buy a product from Google Play Store
     *
     * @param sku the product id to buy
     */
    private void startPurchase(String sku) {
        // disable log out on inactivity as off to play store
        ((PasskeepApplication) getApplicationContext()).setSuppressLogout(true);
        // purchase certain product
        try {
            // The returned Bundle's "BUY_INTENT" PendingIntent opens the purchase screen; its
            // IntentSender is started with request code 1 so that onActivityResult receives the
            // outcome.
            Bundle buyIntentBundle = billingService.a(3, getPackageName(),
                    sku, "inapp", "");
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            startIntentSenderForResult((pendingIntent != null) ? pendingIntent.getIntentSender() : null, 1, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            // Exceptions are only printed, so a failed launch gives the user no message.
            e.printStackTrace();
        }
    }

    /**
     * Consumes a product so can be purchased again by user needs to be called when buying a consumable item like donation
     * if user tries to purchase again it would return that item is already purchased
     *
     * @param id the purchase token of the product to consume
     */
    private void consumePurchase(String id) {
        try {
            // The token is passed with the same version number and package name used in the other
            // billingService calls.
            billingService.b(3, getPackageName(), id);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void finish() {
        // Plays the same slide-out exit animation as the category screen.
        super.finish();
        overridePendingTransition(R.anim.do_not_move, R.anim.activity_exit_to_right);
    }


    /**
     * doInBackground runs the product query off the main thread, and onPostExecute applies the
     * result to the buttons on the main thread.
     */
    private class ProductQueryTask extends AsyncTask<Void, Void, Bundle> {

        @Override
        protected Bundle doInBackground(Void... params) {
            return queryProducts(params);
        }

        @Override
        protected void onPostExecute(Bundle result) {
            showProductDetails(result);
        }

        protected void showProductDetails(Bundle result) {
            // queryProducts returns null when its call throws, including when billingService is
            // null.
            if (result == null) {
                Toast.makeText(DonateActivity.this, getString(R.string.error_donate_something_went_wrong), Toast.LENGTH_LONG).show();
            } else {
                try {
                    int response = result.getInt("RESPONSE_CODE");
                    // Only response code 0 is parsed; any other code leaves the buttons untouched
                    // and shows nothing.
                    if (response == 0) {
                        ArrayList<String> responseList = result.getStringArrayList("DETAILS_LIST");
                        if (responseList != null) {
                            for (String thisResponse : responseList) {
                                JSONObject object = new JSONObject(thisResponse);
                                String sku = object.getString("productId");
                                String price = object.getString("price");
                                Log.i(TAG, "SKU: " + sku);
                                Log.i(TAG, "Price: " + price);

                                // Matches each productId to its button; ids not listed are
                                // skipped, and the label is the donate string followed by the
                                // price text.
                                switch (sku) {
                                    case "small_donation":
                                        smallDonationButton.setEnabled(true);
                                        smallDonationButton.setText(getString(R.string.donate_donate) + price);
                                        break;
                                    case "medium_donation":
                                        mediumDonationButton.setEnabled(true);
                                        mediumDonationButton.setText(getString(R.string.donate_donate) + price);
                                        break;
                                    case "big_donation":
                                        bigDonationButton.setEnabled(true);
                                        bigDonationButton.setText(getString(R.string.donate_donate) + price);
                                        break;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Toast.makeText(DonateActivity.this, getString(R.string.error_donate_something_went_wrong), Toast.LENGTH_LONG).show();
                }
            }
        }

        /**
         * grabs all product details from Google Play Store and returns results in Bundle
         *
         * @param params Void Params
         * @return Bundle result
         */
        protected Bundle queryProducts(@SuppressWarnings("unused") Void... params) {
            // The same three ids the switch in showProductDetails expects, sent under the
            // "ITEM_ID_LIST" key.
            ArrayList<String> skus = new ArrayList<>();
            skus.add("small_donation");
            skus.add("medium_donation");
            skus.add("big_donation");
            Bundle querySkus = new Bundle();
            querySkus.putStringArrayList("ITEM_ID_LIST", skus);
            Bundle skuDetails = null;
            try {
                skuDetails = billingService.a(3, getPackageName(),
                        "inapp", querySkus);
            } catch (Exception e) {
                Log.e("DonateActivity", Log.getStackTraceString(e));
            }
            return skuDetails;
        }
    }
}
