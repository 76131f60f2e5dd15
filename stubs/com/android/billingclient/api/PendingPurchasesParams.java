package com.android.billingclient.api;

/** Stand-in for PendingPurchasesParams of Google Play Billing (see BillingClient). */
public final class PendingPurchasesParams {
    private PendingPurchasesParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private Builder() {
        }

        public Builder enableOneTimeProducts() {
            return this;
        }

        public PendingPurchasesParams build() {
            // Builds even if enableOneTimeProducts was never called, unlike Play Billing, which
            // throws.
            return new PendingPurchasesParams();
        }
    }
}
