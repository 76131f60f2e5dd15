package com.android.billingclient.api;

/** Stand-in for BillingClientStateListener of Google Play Billing (see BillingClient). */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
