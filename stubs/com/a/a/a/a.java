/*
 * Stand-in for the in-app billing service: its AIDL interface and, as a_2, a plain service that
 * answers unpaid. It offers no products and sells nothing, unless a test calls a_2.offer(...).
 */
package com.a.a.a;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public interface a extends IInterface {

    /**
     * getSkuDetails: a Bundle with RESPONSE_CODE and DETAILS_LIST (one JSON object per product)
     */
    Bundle a(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    /**
     * getBuyIntent: a Bundle with RESPONSE_CODE and, if 0, BUY_INTENT
     */
    Bundle a(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    /**
     * consumePurchase: the response code
     */
    int b(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    /**
     * The stand-in billing service
     */
    class a_2 extends Binder implements a {

        private static final String DESCRIPTOR = a.class.getName();
        private static final int RESULT_OK = 0;
        private static final int RESULT_ITEM_UNAVAILABLE = 4;
        private static final int RESULT_ITEM_NOT_OWNED = 8;

        /** product id to price; empty while unpaid */
        private static final Map<String, String> products = new HashMap<>();
        private static Context context;

        public a_2() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The Stub's asInterface: the service behind the binder if it is one, else a stand-in
         */
        public static a a(IBinder binder) {
            final IInterface local = binder == null ? null : binder.queryLocalInterface(DESCRIPTOR);
            // A null binder, or one without a local a, gives a new a_2 here. A generated AIDL
            // asInterface gives null for null and a proxy for a remote binder.
            return local instanceof a ? (a) local : new a_2();
        }

        /**
         * For tests only: offers the products at the given prices and accepts purchases of them.
         * Null skus goes back to unpaid.
         *
         * @param context used to create the buy intents
         */
        public static void offer(Context context, String[] skus, String[] prices) {
            products.clear();
            a_2.context = context;
            for (int i = 0; skus != null && i < skus.length; i++) {
                products.put(skus[i], prices[i]);
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public Bundle a(int apiVersion, String packageName, String type, Bundle skusBundle) {
            final ArrayList<String> details = new ArrayList<>();
            final ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
            if (skus != null) {
                for (String sku : skus) {
                    if (products.containsKey(sku)) {
                        // Each entry holds only productId and price, while the real billing
                        // service also sends fields such as type, title and description.
                        details.add(json("productId", sku, "price", products.get(sku)));
                    }
                }
            }
            final Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putStringArrayList("DETAILS_LIST", details);
            return result;
        }

        @Override
        public Bundle a(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            final Bundle result = new Bundle();
            if (!products.containsKey(sku)) {
                result.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
                return result;
            }
            final Intent purchase = new Intent()
                    .putExtra("INAPP_PURCHASE_DATA", json("productId", sku, "purchaseToken", "token-" + sku));
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, purchase,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            return result;
        }

        @Override
        public int b(int apiVersion, String packageName, String purchaseToken) {
            // Any token counts as owned once something is offered, whereas the real billing
            // service checks the token against a purchase.
            return products.isEmpty() ? RESULT_ITEM_NOT_OWNED : RESULT_OK;
        }

        private static String json(String key1, String value1, String key2, String value2) {
            final Map<String, String> map = new HashMap<>();
            map.put(key1, value1);
            map.put(key2, value2);
            return new JSONObject(map).toString();
        }
    }
}
