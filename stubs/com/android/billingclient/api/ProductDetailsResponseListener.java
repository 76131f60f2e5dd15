package com.android.billingclient.api;

import java.util.List;

/** Stand-in for ProductDetailsResponseListener of Google Play Billing (see BillingClient). */
public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
