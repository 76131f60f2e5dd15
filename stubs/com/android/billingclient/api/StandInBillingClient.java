package com.android.billingclient.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.List;

/**
 * The Play Billing stand-in's client (see BillingClient): it connects, owns no purchase, offers the
 * products asked for, and the purchase flow ends without a purchase (the user cancels it).
 */
class StandInBillingClient extends BillingClient {
    private final PurchasesUpdatedListener purchasesListener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private int connectionState = 0;

    StandInBillingClient(PurchasesUpdatedListener purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    @Override
    public int getConnectionState() {
        return connectionState;
    }

    @Override
    public void startConnection(BillingClientStateListener listener) {
        // The state becomes connected at once, before the setup callback runs; Play Billing
        // reports CONNECTING (1) until its service binds.
        connectionState = 2;
        main.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    @Override
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        main.post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), Collections.emptyList()));
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        // The token is ignored: every acknowledgement answers ITEM_NOT_OWNED, even for a token
        // Play Billing would accept.
        main.post(() -> listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.ITEM_NOT_OWNED)));
    }

    @Override
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> products = new java.util.ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products)
            products.add(new ProductDetails(product.productId, product.productType));
        main.post(() -> listener.onProductDetailsResponse(result(BillingResponseCode.OK), products));
    }

    /** The flow is shown and the user leaves it: no purchase. */
    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        main.post(() -> purchasesListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
        return result(BillingResponseCode.OK);
    }
}
