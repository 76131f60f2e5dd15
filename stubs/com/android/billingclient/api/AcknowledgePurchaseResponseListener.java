package com.android.billingclient.api;

/** Stand-in for AcknowledgePurchaseResponseListener of Google Play Billing (see BillingClient). */
public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
