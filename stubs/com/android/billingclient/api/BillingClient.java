package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for BillingClient of Google Play Billing (com.android.billingclient:billing), which no
 * registry here serves. The client that newBuilder(...).build() gives connects and answers unpaid:
 * no purchase, no owned subscription, and the purchase flow grants none (see StandInBillingClient).
 * Answers come on the main looper.
 */
public abstract class BillingClient {

    /**
     * Tests only: a test (from the test source tree, in this package) may set this to hand out its
     * own client, e.g. one that owns a subscription or answers with an error. Null in the app.
     */
    static java.util.function.Function<PurchasesUpdatedListener, BillingClient> testClientFactory;

    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** DISCONNECTED 0, CONNECTING 1, CONNECTED 2, CLOSED 3. */
    public abstract int getConnectionState();

    public abstract void startConnection(BillingClientStateListener listener);

    public abstract void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener);

    public abstract void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener);

    public abstract void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener);

    public abstract BillingResult launchBillingFlow(Activity activity, BillingFlowParams params);

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public BillingClient build() {
            if (listener == null)
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            return testClientFactory != null ? testClientFactory.apply(listener) : new StandInBillingClient(listener);
        }
    }
}
