package com.android.billingclient.api;

import java.util.List;

/** Stand-in for PurchasesUpdatedListener of Google Play Billing (see BillingClient). */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
