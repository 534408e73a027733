// Stand-in for Google Play Billing's SkuDetails (billing 1.x): the details the stand-in answers for an asked sku.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;
    final String skuType;

    SkuDetails(String sku, String skuType) {
        this.sku = sku;
        this.skuType = skuType;
    }

    public String getSku() { return sku; }
}
