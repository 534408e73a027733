// Stand-in for Google Play Billing's SkuDetailsParams (billing 1.x): newBuilder().setSkusList(..).setType(..).build().
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike Play Billing, this stub has no public getSkusList or getSkuType; its fields are
 * package-visible only.
 */
public class SkuDetailsParams {
    final List<String> skus;
    final String skuType;

    private SkuDetailsParams(List<String> skus, String skuType) {
        this.skus = skus;
        this.skuType = skuType;
    }

    public static Builder newBuilder() { return new Builder(); }

    public static class Builder {
        private List<String> skus = new ArrayList<>();
        private String skuType;

        public Builder setSkusList(List<String> skus) {
            this.skus = new ArrayList<>(skus);
            return this;
        }

        public Builder setType(String skuType) {
            this.skuType = skuType;
            return this;
        }

        public SkuDetailsParams build() { return new SkuDetailsParams(skus, skuType); }
    }
}
