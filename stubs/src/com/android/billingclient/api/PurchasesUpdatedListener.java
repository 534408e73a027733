// Stand-in for Google Play Billing's PurchasesUpdatedListener (billing 1.x): purchases is null unless the response is OK.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
