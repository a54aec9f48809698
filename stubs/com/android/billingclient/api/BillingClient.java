// Stand-in for Play Billing's BillingClient: a store that connects, describes the products it is asked for (each priced
// in won from the number in its SKU id; a SKU without one is unknown to it) and takes no payment here: every purchase
// flow ends unpaid. Only a test's own call, testSetNextPurchase, can make a flow report a purchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BillingClient {
    public interface SkuType {
        String INAPP = "inapp";
    }

    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ERROR = 6;
        int ITEM_NOT_OWNED = 8;
    }

    /** Every purchase reported so far, and those of them not consumed yet (owned), for this device's account. */
    private static final List<Purchase> made = new ArrayList<>();
    private static final List<Purchase> owned = new ArrayList<>();
    private static Purchase nextPurchase;

    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        /**
         * Does nothing here, and build never checks for it; the library's build throws
         * IllegalArgumentException when enablePendingPurchases was not called.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("A PurchasesUpdatedListener is required.");
            }
            return new BillingClient(listener);
        }
    }

    /**
     * Test support only: the next purchase flow launched (by any client) reports this purchase as made, once.
     * null clears it. Nothing else makes this stand-in report a purchase.
     */
    public static synchronized void testSetNextPurchase(Purchase purchase) {
        nextPurchase = purchase;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Always connects on the next main-looper turn and reports OK without reaching any store,
     * unlike the library, which binds to the Play Store service and can report failure codes.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        handler.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
        });
    }

    public void endConnection() {
        ready = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener detailsListener) {
        final BillingResult result = connectedResult();
        final List<SkuDetails> details = new ArrayList<>();
        if (ready) {
            for (String sku : params.getSkusList()) {
                Long won = priceOf(sku);
                if (won != null) {
                    details.add(new SkuDetails(sku, params.getSkuType(), NumberFormat.getCurrencyInstance(Locale.KOREA).format(won)));
                }
            }
        }
        handler.post(() -> detailsListener.onSkuDetailsResponse(result, details));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return connectedResult();
        }
        final Purchase purchase;
        synchronized (BillingClient.class) {
            purchase = nextPurchase;
            nextPurchase = null;
            if (purchase != null) {
                made.add(purchase);
                owned.add(purchase);
            }
        }
        final String sku = params.getSkuDetails().getSku();
        handler.post(() -> {
            if (purchase == null) {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.ERROR, "No payment can be made on this device for " + sku + "."), null);
            } else {
                List<Purchase> purchases = new ArrayList<>();
                purchases.add(purchase);
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), purchases);
            }
        });
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(connectedResult(), null);
        }
        synchronized (BillingClient.class) {
            return new Purchase.PurchasesResult(connectedResult(), new ArrayList<>(owned));
        }
    }

    public void queryPurchaseHistoryAsync(String skuType, final PurchaseHistoryResponseListener historyListener) {
        final BillingResult result = connectedResult();
        final List<PurchaseHistoryRecord> records = ready ? new ArrayList<>() : null;
        if (records != null) {
            synchronized (BillingClient.class) {
                for (Purchase purchase : made) {
                    records.add(new PurchaseHistoryRecord(purchase.getOriginalJson(), purchase.getSignature()));
                }
            }
        }
        handler.post(() -> historyListener.onPurchaseHistoryResponse(result, records));
    }

    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener consumeListener) {
        final String token = params.getPurchaseToken();
        BillingResult result = connectedResult();
        if (ready) {
            result = new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Nothing owned has this token.");
            synchronized (BillingClient.class) {
                for (Purchase purchase : owned) {
                    if (purchase.getPurchaseToken().equals(token)) {
                        owned.remove(purchase);
                        result = new BillingResult(BillingResponseCode.OK, "");
                        break;
                    }
                }
            }
        }
        final BillingResult consumeResult = result;
        handler.post(() -> consumeListener.onConsumeResponse(consumeResult, token));
    }

    private BillingResult connectedResult() {
        return ready ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected; call startConnection first.");
    }

    /** The price in won: the last number in the SKU id ("coin_5000" costs 5,000), or null when it has none. */
    private static Long priceOf(String sku) {
        Matcher matcher = Pattern.compile("\\d+").matcher(sku);
        String last = null;
        while (matcher.find()) {
            last = matcher.group();
        }
        return last == null ? null : Long.valueOf(last);
    }
}
