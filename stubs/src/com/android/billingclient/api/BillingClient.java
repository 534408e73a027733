// Stand-in for Google Play Billing's BillingClient (com.android.billingclient:billing 1.x): no store is reached and
// it answers unpaid. Setup answers OK; querySkuDetailsAsync answers details for the asked skus; launchBillingFlow ends
// without buying (USER_CANCELED) and queryPurchases answers none, unless a test's own call set a purchase
// (setTestPurchase below). Callbacks are posted to the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingClient {
    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
        private SkuType() {}
    }

    public static final class BillingResponse {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
        private BillingResponse() {}
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() { return new BillingClient(listener); }
    }

    public static Builder newBuilder(Context context) { return new Builder(); }

    // Test-only state: empty unless a test's own call fills it.
    private static final List<Purchase> toBuy = new ArrayList<>();
    private static final List<Purchase> owned = new ArrayList<>();
    private static final List<Purchase> history = new ArrayList<>();
    private static int orders;

    /** Test-only: the next billing flow for this sku completes with a purchase (OK to the listener). */
    public static synchronized void setTestPurchase(String skuType, String sku) { toBuy.add(newPurchase(skuType, sku)); }

    /** Test-only: back to unpaid. */
    public static synchronized void clearTestPurchases() {
        toBuy.clear();
        owned.clear();
        history.clear();
    }

    private static Purchase newPurchase(String skuType, String sku) {
        int n = ++orders;
        try {
            JSONObject json = new JSONObject()
                    .put("orderId", "test-order-" + n)
                    .put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseToken", "test-token-" + n)
                    .put("autoRenewing", SkuType.SUBS.equals(skuType));
            Purchase p = new Purchase(json.toString(), "");
            p.skuType = skuType;
            return p;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static synchronized List<Purchase> ofType(List<Purchase> list, String skuType) {
        List<Purchase> out = new ArrayList<>();
        for (Purchase p : list) if (skuType.equals(p.skuType)) out.add(p);
        return out;
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) { this.listener = listener; }

    public void startConnection(BillingClientStateListener stateListener) {
        main.post(() -> stateListener.onBillingSetupFinished(BillingResponse.OK));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus) details.add(new SkuDetails(sku, params.skuType));
        main.post(() -> responseListener.onSkuDetailsResponse(BillingResponse.OK, details));
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        SkuDetails details = params.skuDetails;
        int code = BillingResponse.USER_CANCELED;
        List<Purchase> bought = null;
        synchronized (BillingClient.class) {
            for (Purchase p : owned) {
                if (p.getSku().equals(details.getSku())) code = BillingResponse.ITEM_ALREADY_OWNED;
            }
            if (code != BillingResponse.ITEM_ALREADY_OWNED) {
                for (Iterator<Purchase> it = toBuy.iterator(); it.hasNext(); ) {
                    Purchase p = it.next();
                    if (p.getSku().equals(details.getSku())) {
                        it.remove();
                        owned.add(p);
                        history.add(p);
                        bought = new ArrayList<>();
                        bought.add(p);
                        code = BillingResponse.OK;
                        break;
                    }
                }
            }
        }
        final int result = code;
        final List<Purchase> purchases = bought;
        main.post(() -> { if (listener != null) listener.onPurchasesUpdated(result, purchases); });
        return BillingResponse.OK;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(BillingResponse.OK, ofType(owned, skuType));
    }

    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener historyListener) {
        List<Purchase> list = ofType(history, skuType);
        main.post(() -> historyListener.onPurchaseHistoryResponse(BillingResponse.OK, list));
    }

    public void consumeAsync(String purchaseToken, ConsumeResponseListener consumeListener) {
        int code = BillingResponse.ITEM_NOT_OWNED;
        synchronized (BillingClient.class) {
            for (Iterator<Purchase> it = owned.iterator(); it.hasNext(); ) {
                if (it.next().getPurchaseToken().equals(purchaseToken)) {
                    it.remove();
                    code = BillingResponse.OK;
                }
            }
        }
        final int result = code;
        main.post(() -> consumeListener.onConsumeResponse(result, purchaseToken));
    }
}
