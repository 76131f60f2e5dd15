package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

/** Stand-in for ProductDetails of Google Play Billing (see BillingClient). */
public final class ProductDetails {
    final String productId;
    final String productType;
    private final List<SubscriptionOfferDetails> offers;

    ProductDetails(String productId, String productType) {
        this.productId = productId;
        this.productType = productType;
        // Each subscription gets one made-up offer whose token is its id plus ":offer"; Play
        // Billing returns the offers set up for the product.
        this.offers = "subs".equals(productType)
                ? Collections.singletonList(new SubscriptionOfferDetails(productId + ":offer"))
                : null;
    }

    /** Null for a product that is no subscription. */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return offers;
    }

    public static final class SubscriptionOfferDetails {
        private final String offerToken;

        SubscriptionOfferDetails(String offerToken) {
            this.offerToken = offerToken;
        }

        public String getOfferToken() {
            return offerToken;
        }
    }
}
