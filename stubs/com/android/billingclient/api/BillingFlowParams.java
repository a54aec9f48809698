// Stand-in for Play Billing's BillingFlowParams: the product a purchase flow is launched for.
package com.android.billingclient.api;

/**
 * Carries only the SkuDetails to buy, and build() refuses a missing one.
 */
public class BillingFlowParams {
    private final SkuDetails skuDetails;

    private BillingFlowParams(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    SkuDetails getSkuDetails() {
        return skuDetails;
    }

    public static class Builder {
        private SkuDetails skuDetails;

        public Builder setSkuDetails(SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        public BillingFlowParams build() {
            if (skuDetails == null) {
                throw new IllegalArgumentException("SkuDetails must be set.");
            }
            return new BillingFlowParams(skuDetails);
        }
    }
}
