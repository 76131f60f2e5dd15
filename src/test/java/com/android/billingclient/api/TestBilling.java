package com.android.billingclient.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;

/**
 * Test-only switches of the Play Billing stand-in (it lives among the tests, never in the app):
 * a client that owns a subscription, one whose connection answers with an error code, and one
 * that counts purchase flows. reset() puts the stand-in's own unpaid client back.
 */
public final class TestBilling {
    public static int flowsLaunched;

    private TestBilling() {
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage("test answer").build();
    }

    /** The stand-in's unpaid client, counting the purchase flows it is asked to show. */
    public static void countFlows() {
        flowsLaunched = 0;
        BillingClient.testClientFactory = listener -> new StandInBillingClient(listener) {
            @Override
            public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
                flowsLaunched++;
                return super.launchBillingFlow(activity, params);
            }
        };
    }

    /** Owns one acknowledged, purchased subscription. */
    public static void paid() {
        BillingClient.testClientFactory = listener -> new StandInBillingClient(listener) {
            @Override
            public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener l) {
                try {
                    Purchase owned = new Purchase("{\"productId\":\"shopwith_subscription_0003\","
                            + "\"purchaseState\":0,\"acknowledged\":true,\"purchaseToken\":\"t\"}", "");
                    new Handler(Looper.getMainLooper()).post(() ->
                            l.onQueryPurchasesResponse(result(BillingResponseCode.OK), Collections.singletonList(owned)));
                } catch (org.json.JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
    }

    /** Each connection is answered with the next of these response codes, then with OK. */
    public static void connectAnswers(int... codes) {
        BillingClient.testClientFactory = listener -> new StandInBillingClient(listener) {
            private int next = 0;

            @Override
            public void startConnection(BillingClientStateListener l) {
                final int now = next < codes.length ? codes[next++] : BillingResponseCode.OK;
                new Handler(Looper.getMainLooper()).post(() -> l.onBillingSetupFinished(result(now)));
            }
        };
    }

    public static void reset() {
        BillingClient.testClientFactory = null;
    }
}
