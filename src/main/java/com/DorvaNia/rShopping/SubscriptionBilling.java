/*
 * Tracks whether the user holds a subscription through the Play Billing client and broadcasts the
 * outcome to registered listeners. initBilling connects when the client is disconnected and, once
 * setup is accepted, queries subscription purchases; handlePurchases acknowledges purchased ones
 * and stores code 300 when one is found, 200 when none is, or an error text. States live in a
 * two-entry array keyed by showError, and every setState or clearState replays the stored states
 * to all listeners, while a new subscriber gets them at once. launchPurchase opens its own
 * connection and starts the purchase flow for one product.
 */
package com.DorvaNia.rShopping;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class SubscriptionBilling {
    /**
     * Product ids of the subscriptions; launchPurchase offers only the second one.
     */
    private static final String[] subscriptionIds = {"shopwith_subscription_0002", "shopwith_subscription_0003"};
    private BillingClient billingClient;
    private final Context context;
    // Index 0 holds the state whose showError flag is set, index 1 the other one.
    private final SubState[] subStates = {null, null};
    private final ArrayList<String> skuList = new ArrayList<>(3);
    /**
     * Holds the listeners; SubStateListener turns its events back into SubState.
     */
    private final EventDispatcher subStateStore = new EventDispatcher();

    SubscriptionBilling(Context context) {
        this.context = context;
    }

    /**
     * Asks for all purchases of type subs; the callback runs handlePurchases with this same
     * client.
     */
    private void querySubscriptions() {
        if (this.skuList.isEmpty()) {
            Collections.addAll(this.skuList, subscriptionIds);
        }

        QueryPurchasesParams subParams = QueryPurchasesParams.newBuilder()
                .setProductType("subs")
                .build();
        BillingClient client = getBillingClient();
        client.queryPurchasesAsync(subParams, (billingResult, purchaseHistoryRecordList) -> {
            handlePurchases(client, billingResult, purchaseHistoryRecordList);
        });
    }

    /**
     * showError true maps to slot 0, false to slot 1.
     */
    private int boolToIndex(boolean x) {
        return x ? 0 : 1;
    }

    /**
     * Every instance sets showError, so setState always files it in slot 0, replacing the billing
     * state that was there.
     */
    private static class BillingStateResult extends SubState {
        @Override
        public int hashCode() {
            return 1;
        }

        BillingStateResult(int errorCode) {
            super("Bill", true, errorCode);
        }

        BillingStateResult(String errorText) {
            super("ERROR", true, errorText);
        }
    }

    private static void onConsumeResponse(BillingResult billingResult) {
    }

    /**
     * On OK, each purchased but unacknowledged purchase is acknowledged, and the first purchased
     * one sets code 300 just once; no purchased entry sets 200. A non-OK response stores its debug
     * message as code 100. Anything thrown is written with its stack trace to EventLog instead of
     * leaving the billing callback.
     */
    private void handlePurchases(BillingClient client, BillingResult billingResult, List<Purchase> purchases) {
        try {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                boolean pro = false;
                for (Purchase purchase : purchases) {
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        if (!purchase.isAcknowledged()) {
                            AcknowledgePurchaseParams ack = AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                            client.acknowledgePurchase(ack, SubscriptionBilling::onConsumeResponse);
                        }
                        if (!pro) {
                            setState(new BillingStateResult(300));
                            pro = true;
                        }
                    }
                }

                if (!pro) {
                    setState(new BillingStateResult(200));
                }
            } else {
                setState(new BillingStateResult(billingResult.getDebugMessage()));
            }
        } catch (Throwable t) {
            StringWriter sw = new StringWriter();
            t.printStackTrace(new PrintWriter(sw));
            String err = sw.toString();
            EventLog.getInstance().append2(err);
        }
    }

    /**
     * Registered as the client's purchase-update listener; a successful update starts a fresh
     * query instead of reading the list passed in.
     */
    private void onBillingSetupFinished2(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            querySubscriptions();
        }
    }

    /**
     * Builds a client lazily, and again once the old one is in state 3,
     * BillingClient.ConnectionState.CLOSED; pending purchases are enabled for one-time products.
     */
    BillingClient getBillingClient() {
        BillingClient client = this.billingClient;
        if (client == null || client.getConnectionState() == 3) {
            this.billingClient = BillingClient.newBuilder(this.context)
                    .setListener((billingResult, purchaseHistoryRecordList) -> onBillingSetupFinished2(billingResult, purchaseHistoryRecordList))
                    .enablePendingPurchases(
                            PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                    .build();
        }
        return this.billingClient;
    }

    /**
     * onEvent2 casts each dispatched event to SubState and passes it through dispatch to onState,
     * so any other event type would throw ClassCastException.
     */
    interface SubStateListener extends EventDispatcher.Listener {
        String getKey();

        void onState(SubState subState);

        @Override
        default void onEvent2(Object event) {
            dispatch((SubState) event);
        }

        default void dispatch(SubState event) {
            onState(event);
        }
    }

    /**
     * Stored states are replayed only when register reports the listener as newly added.
     */
    void subscribe(SubStateListener listener) {
        if (this.subStateStore.register(listener)) {
            EventLog.getInstance().logUserAction("SubL+", listener);
            notifyListeners(listener, (SubState) null);
        }
    }

    void unsubscribe(SubStateListener listener) {
        EventLog.getInstance().logUserAction("SubL-", listener);
        this.subStateStore.unregister(listener);
    }

    /**
     * With a state, that one state goes to the given listener or to all of them; with null, each
     * stored state, slot 0 first, is replayed the same way.
     */
    void notifyListeners(SubStateListener listener, SubState subState) {
        if (subState != null) {
            if (listener != null) {
                this.subStateStore.dispatchTo(listener, subState);
                return;
            } else {
                this.subStateStore.dispatch(subState);
                return;
            }
        }

        if (listener != null) {
            for (SubState subState2 : this.subStates) {
                if (subState2 != null) {
                    this.subStateStore.dispatchTo(listener, subState2);
                }
            }
        } else {
            for (SubState subState2 : this.subStates) {
                if (subState2 != null) {
                    this.subStateStore.dispatch(subState2);
                }
            }
        }
    }

    static abstract class SubState {
        private final int code;
        final String name;
        private String message;
        final boolean showError;

        SubState(String nm, boolean err, int c) {
            this.name = nm;
            this.showError = err;
            this.code = c;
        }

        /**
         * Text states always carry code 100, which getMessage uses to return the text.
         */
        SubState(String nm, boolean err, String txt) {
            this.name = nm;
            this.showError = err;
            this.code = 100;
            this.message = txt;
        }

        int getCode() { return this.code; }

        /**
         * Code 100 returns the stored text, falling back to sub_init when none was given; 200 and
         * 300 have their own strings, and any other code, such as 50, gets sub_supported.
         */
        String getMessage(Context context) {
            int resId;
            switch (getCode()) {
                case 100:
                    String text = this.message;
                    if (text != null) {
                        return text;
                    }
                    resId = R.string.sub_init;
                    break;
                case 200:
                    resId = R.string.sub_none;
                    break;
                case 300:
                    resId = R.string.sub_have;
                    break;
                default:
                    resId = R.string.sub_supported;
                    break;
            }
            return context.getString(resId);
        }
    }

    /**
     * Logs only when a different object takes the slot, stores it, then replays both slots to
     * every listener, so unchanged states are delivered again too.
     */
    void setState(SubState state) {
        SubState old = this.subStates[boolToIndex(state.showError)];
        if (old != state) {
            if (old != null) {
                EventLog.getInstance().logItemAction("SubP-", old);
            }
            EventLog.getInstance().logItemAction("SubP+", state);
        }
        this.subStates[boolToIndex(state.showError)] = state;

        notifyListeners(null, null);
    }

    /**
     * Matches by slot and code rather than identity, so a fresh createPendingState() clears a
     * stored pending state.
     */
    void clearStateIfMatches(SubState state) {
        SubState current = this.subStates[boolToIndex(state.showError)];
        if (current != null && current.getCode() == state.getCode()) {
            clearState(state.showError);
        }
    }

    /**
     * Listeners are notified only when something was removed, and then receive whatever slot
     * remains, or nothing if both are empty.
     */
    void clearState(boolean showError) {
        SubState subState = this.subStates[boolToIndex(showError)];
        if (subState != null) {
            EventLog.getInstance().logItemAction("SubP-", subState);
            this.subStates[boolToIndex(showError)] = null;

            notifyListeners(null, null);
        }
    }

    /**
     * Code 50 falls to the default branch of getMessage.
     */
    SubState createPendingState() {
        return new BillingStateResult(50);
    }

    SubState createErrorState(BillingResult billingResult) {
        return new BillingStateResult("onBillingSetupFinished(): error #" + billingResult.getResponseCode() + ", " + billingResult.getDebugMessage());
    }

    /**
     * First drops a stored pending state. Returns false only when the feature flag is off, and
     * true even when the client is already connecting or connected (state not 0), in which case no
     * new query starts.
     */
    boolean initBilling() {
        clearStateIfMatches(createPendingState());

        if (!Prefs.FeatureFlag.RSS_SW_ENABLED.isEnabled(this.context)) {
            return false;
        }

        FirebaseAccountManager.ensureSignedIn();

        BillingClient client = getBillingClient();
        if (client.getConnectionState() == 0) {
            client.startConnection(new BillingRetryHandler() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // Purchases are queried only when handleResult accepts the setup result.
                    if (handleResult(billingResult)) {
                        querySubscriptions();
                    }
                }
            });
        }
        return true;
    }

    /**
     * Starts a connection on every launch, then queries details for the second product id only and
     * launches billing with its first offer token; a failed setup, an empty list or no offers ends
     * without a flow.
     */
    void launchPurchase(Activity activity) {
        BillingClient client = getBillingClient();
        client.startConnection(new BillingClientStateListener() {
            private static void launchPurchaseFlow(BillingClient client, Activity activity,
                                                   BillingResult billingResult, List<ProductDetails> productDetails) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && !productDetails.isEmpty()) {
                    ProductDetails sub = productDetails.get(0);
                    List<ProductDetails.SubscriptionOfferDetails> info = sub.getSubscriptionOfferDetails();
                    if (info != null && !info.isEmpty()) {
                        String token = info.get(0).getOfferToken();
                        BillingFlowParams.ProductDetailsParams prod = BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(sub)
                                .setOfferToken(token)
                                .build();

                        final List<BillingFlowParams.ProductDetailsParams> prodList = new ArrayList<>(1);
                        prodList.add(prod);
                        client.launchBillingFlow(activity, BillingFlowParams.newBuilder()
                                .setProductDetailsParamsList(prodList)
                                .build());
                    }
                }
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    return;
                }

                final QueryProductDetailsParams.Product builder = QueryProductDetailsParams.Product
                        .newBuilder()
                        .setProductType("subs")
                        .setProductId("shopwith_subscription_0003")
                        .build();

                final List<QueryProductDetailsParams.Product> builderList = new ArrayList<>(1);
                builderList.add(builder);
                final QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                        .setProductList(builderList)
                        .build();

                client.queryProductDetailsAsync(params, (result, list) -> {
                    launchPurchaseFlow(client, activity, result, list);
                });
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }
}
