package com.android.billingclient.api;

import java.util.List;

/** Stand-in for PurchasesResponseListener of Google Play Billing (see BillingClient). */
public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
