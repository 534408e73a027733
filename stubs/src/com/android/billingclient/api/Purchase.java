// Stand-in for Google Play Billing's Purchase (billing 1.x): a purchase as the store's JSON receipt plus signature.
// The stand-in store makes one only when a test sets it (BillingClient.setTestPurchase).
package com.android.billingclient.api;

import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String originalJson;
    private final String signature;
    private final JSONObject json;
    String skuType;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        this.json = new JSONObject(jsonPurchaseInfo);
    }

    public String getOriginalJson() { return originalJson; }
    public String getSignature() { return signature; }
    public String getSku() { return json.optString("productId"); }
    public String getPurchaseToken() { return json.optString("purchaseToken"); }
    public boolean isAutoRenewing() { return json.optBoolean("autoRenewing"); }

    @Override
    public String toString() { return "Purchase. Json: " + originalJson; }

    public static class PurchasesResult {
        private final int responseCode;
        private final List<Purchase> purchasesList;

        PurchasesResult(int responseCode, List<Purchase> purchasesList) {
            this.responseCode = responseCode;
            this.purchasesList = purchasesList;
        }

        public int getResponseCode() { return responseCode; }
        public List<Purchase> getPurchasesList() { return purchasesList; }
    }
}
