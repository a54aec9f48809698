/*
 * Runs Google Play in-app purchases and credits coins for them through one shared manager. Either
 * checkPurchase or initialize must be called first: each builds the billing client, connects, and
 * then either credits purchases the store still holds or loads the product catalog from the
 * database and reports store prices for it. A finished purchase flow goes through
 * onPurchasesUpdated, onPurchasesInfo and excuteChargeProcess. That chain handles purchases one at
 * a time: charge calls the "purchaseInApp" cloud function to add coins, then consume uses up the
 * token, and only then is the next purchase handled. Charging needs purchaseDatas to be loaded
 * already, since each purchase's SKU is looked up in it.
 */
package io.ralvirel.ghosttalk.billing;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.functions.HttpsCallableResult;

import io.ralvirel.ghosttalk.AppData;
import io.ralvirel.ghosttalk.Define;
import io.ralvirel.ghosttalk.common.util.DebugLog;
import io.ralvirel.ghosttalk.data.PurchaseData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Acts as the client's purchase listener, so every purchase-flow result arrives in
 * onPurchasesUpdated on this object.
 */
public class BillingManager implements PurchasesUpdatedListener {
    public static final int BILLING_MANAGER_NOT_INITIALIZED = -1;

    /**
     * Lazily created by get() and kept for the whole process. release() ends the connection but
     * leaves this reference set.
     */
    private static BillingManager instance;

    public static BillingManager get() {
        if(instance == null) {
            instance = new BillingManager();
        }

        return instance;
    }

    /**
     * Does nothing if get() was never called. Afterwards the same instance stays reachable, and it
     * needs checkPurchase or initialize again to build a new client.
     */
    public static void release() {
        if(instance == null) {
            return;
        }

        instance.destroy();
    }

    /**
     * A reference to BillingClient
     **/
    private BillingClient billingClient;
    private BillingUpdatesListener updatesListener;
    private Activity activity;
    /**
     * Catalog from the database, keyed by PurchaseData.getID(). Store SKUs are matched against
     * these keys, so it stays null until queryPurchaseData succeeds.
     */
    private Map<String, PurchaseData> purchaseDatas;

    /**
     * Tokens already passed to consume during this manager's lifetime. Created on first use.
     */
    private Set<String> consumeTokens;

    private boolean isServiceConnected = false;
    /**
     * Holds the response code of the last connection setup, or -1 until a setup callback has
     * arrived.
     */
    private int responseCode = BILLING_MANAGER_NOT_INITIALIZED;

    /**
     * Used to credit purchases the store still holds unconsumed. The listener hears of setup
     * first, then queryPurchases may start the charge chain.
     */
    public void checkPurchase(final Activity activity, final BillingUpdatesListener updatesListener) {
        this.activity = activity;
        this.updatesListener = updatesListener;
        billingClient = BillingClient.newBuilder(activity).enablePendingPurchases().setListener(this).build();

        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                BillingManager.this.updatesListener.onBillingClientSetupFinished();

                DebugLog.d("Setup successful. Querying inventory.");

                queryPurchases();
            }
        });
    }

    /**
     * Used to show the shop. Once connected, it reloads the catalog, asks the store for details of
     * every catalog SKU, and passes back only the catalog entries the store knows, each with its
     * SkuDetails attached.
     */
    public void initialize(final Activity activity, final BillingUpdatesListener updatesListener) {
        this.activity = activity;
        this.updatesListener = updatesListener;
        billingClient = BillingClient.newBuilder(activity).enablePendingPurchases().setListener(this).build();

        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                BillingManager.this.updatesListener.onBillingClientSetupFinished();

                DebugLog.d("Setup successful. Querying inventory.");

                queryPurchaseData(new Runnable() {
                    @Override
                    public void run() {
                        List<String> skuList = new ArrayList<>();
                        skuList.addAll(purchaseDatas.keySet());
                        get().querySkuDetails(BillingClient.SkuType.INAPP, skuList, new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                                List<PurchaseData> purchaseDataList = new ArrayList<PurchaseData>();

                                // Store details for SKUs missing from the catalog are skipped. For
                                // example, if the catalog has "a" and "b" but the store returns
                                // only "a", the listener gets one entry.
                                for(SkuDetails skuDetails : skuDetailsList) {
                                    if(!purchaseDatas.containsKey(skuDetails.getSku())) {
                                        continue;
                                    }

                                    PurchaseData purchaseData = purchaseDatas.get(skuDetails.getSku());
                                    purchaseData.skuDetails = skuDetails;
                                    purchaseDataList.add(purchaseData);
                                }

                                BillingManager.this.updatesListener.onPurchasesInfo(purchaseDataList);
                            }
                        });
                    }
                });
            }
        });
    }

    public void destroy() {
        DebugLog.d("Destroying the manager.");

        // The client is released only when it is ready, so a client that never connected stays
        // assigned.
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
            billingClient = null;
        }
    }

    /**
     * Returns silently when no client exists yet or after destroy. The runnable runs only when
     * setup returns OK, so a failed connection drops the pending request without any callback.
     */
    public void startServiceConnection(final Runnable executeOnSuccess) {
        if(billingClient == null) {
            return;
        }
        
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                DebugLog.d("Setup finished. Response code: " + billingResult.getResponseCode());

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    isServiceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
                // Set after the success runnable, so code inside that runnable still sees the
                // previous code.
                responseCode = billingResult.getResponseCode();
            }
            @Override
            public void onBillingServiceDisconnected() {
                // Makes the next executeServiceRequest reconnect before it runs its request.
                isServiceConnected = false;
            }
        });
    }

    /**
     * Sends a request at once while connected; otherwise it reconnects and runs the request from
     * the setup callback.
     */
    private  void executeServiceRequest(Runnable runnable) {
        if (isServiceConnected) {
            runnable.run();
        } else {
            startServiceConnection(runnable);
        }
    }

    private void queryPurchases() {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // The history result is only logged; crediting works from queryPurchases below.
                billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, new PurchaseHistoryResponseListener() {
                    @Override
                    public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchasesList) {
                        DebugLog.d("queryPurchaseHistoryAsync : " + purchasesList);
                    }
                });

                Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);

                DebugLog.d("queryPurchases : " + purchasesResult.getPurchasesList());

                if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Only a non-empty list starts crediting. The catalog is reloaded first so
                    // each purchase's SKU can be matched.
                    if(purchasesResult.getPurchasesList() != null && purchasesResult.getPurchasesList().size() > 0) {
                        queryPurchaseData(new Runnable() {
                            @Override
                            public void run() {
                                onPurchasesInfo(purchasesResult.getPurchasesList());
                            }
                        });
                    }
                }
                else {
                    DebugLog.d("queryPurchases() got an error response code: " + purchasesResult.getResponseCode());
                }
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, @Nullable List<Purchase> purchases){
        DebugLog.d("onPurchasesUpdated : " + result.getDebugMessage() + ", " + purchases);

        // A null list with OK goes to the "error" branch. A successful flow reports "success"
        // before the coins are credited, and the charge outcome follows later through onComplete.
        if(result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            updatesListener.onCompletePurchase("success");
            onPurchasesInfo(purchases);
        } else if(result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            updatesListener.onCompletePurchase("cancel");
        } else {
            updatesListener.onCompletePurchase("error");
        }
    }

    private boolean verifyValidSignature(String signedData, String signature) {
        try {
            return Security.verifyPurchase("YOUR_BASE64_ENCODED_PUBLIC_KEY", signedData, signature);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Keeps pending and other non-PURCHASED purchases without a signature check and passes them on
     * to charging with the rest.
     */
    private void onPurchasesInfo(@Nullable List<Purchase> purchases) {
        if(purchases == null) {
            return;
        }

        DebugLog.d("onPurchasesInfo : " + purchases);

        List<Purchase> purchaseList = new ArrayList<Purchase>();
        purchaseList.addAll(purchases);

        // Walks a copy from the end, so removing the current element never shifts an index that is
        // still to be visited.
        for(int i=purchaseList.size()-1; i>=0; i--) {
            Purchase purchase = purchaseList.get(i);

            // Drop purchased items whose signature doesn't verify
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED &&
                    !verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
                DebugLog.d("Got a purchase: " + purchase + "; but signature is bad. Skipping...");
                purchaseList.remove(purchase);
            }
        }

        // Purchases were reported but the check refused them all: nothing is charged, so this is
        // no success.
        if(purchaseList.size() == 0 && purchases.size() > 0) {
            // An empty input list does not reach this branch. It goes on to excuteChargeProcess,
            // which reports "success" right away.
            updatesListener.onComplete("error");
            return;
        }

        excuteChargeProcess(purchaseList);
    }

    /**
     * Consumes the list from the front, one purchase per step. For example, with [x, y], x is
     * charged and consumed, then the call repeats with [y], and then with [], which reports
     * "success". A failed charge never runs the callback, so later purchases are left unprocessed.
     */
    private void excuteChargeProcess(List<Purchase> purchases) {
        if(purchases.size() == 0) {
            updatesListener.onComplete("success");
            return;
        }

        final Purchase purchase = purchases.get(0);
        purchases.remove(0);

        // A SKU missing from the catalog is skipped without charging or consuming, and the chain
        // goes on with the rest.
        PurchaseData purchaseData = purchaseDatas.get(purchase.getSku());
        if(purchaseData == null) {
            excuteChargeProcess(purchases);
            return;
        }

        charge(purchaseData, purchase, new Runnable() {
            @Override
            public void run() {
                excuteChargeProcess(purchases);
            }
        });
    }

    /**
     * Waits for a connection if needed, then hands the store's result straight to the caller's
     * listener.
     */
    public void querySkuDetails(final String itemType, final List<String> skuList, final SkuDetailsResponseListener listener) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(itemType);
                billingClient.querySkuDetailsAsync(params.build(),
                        new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                                listener.onSkuDetailsResponse(billingResult, skuDetailsList);
                            }
                        });
            }
        });
    }

    /**
     * Opens the purchase screen on the activity saved by checkPurchase or initialize. The result
     * comes back in onPurchasesUpdated.
     */
    public void purchase(final SkuDetails details, final String developerPayload) {
        DebugLog.d("purchase : " + details);

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                DebugLog.d("Launching in-app purchase flow");

                // Retrieve a value for "skuDetails" by calling querySkuDetailsAsync().
                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(details)
                        .build();
                billingClient.launchBillingFlow(activity, flowParams);
            }
        });
    }

    public void charge(final PurchaseData purchaseData, final Purchase purchase, final Runnable runnable) {
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("verNo", Define.DATA_VER);
        body.put("os", "android");
        body.put("item", purchaseData.item);
        // The coin count is sent as a string.
        body.put("coin", "" + purchaseData.coin);
        body.put("userID", AppData.get().getUserID());
        body.put("receipt", purchase.getPurchaseToken());

        DebugLog.d("pushToUsers : " + body);

        AppData.get().getFunctions().getHttpsCallable("purchaseInApp")
                .call(body)
                .continueWith(new Continuation<HttpsCallableResult, String>() {
                    @Override
                    public String then(@NonNull Task<HttpsCallableResult> task) throws Exception {
                        String status = "";

                        // getResult throws if the cloud call failed, which fails this continuation
                        // and leads to the "error" branch below. A reply that is not a map still
                        // counts as success, so the purchase is consumed without updating coins.
                        if(task.getResult().getData() instanceof Map) {
                            Map map = (Map) task.getResult().getData();
                            status = (String) map.get("status");
                            // Falls back to the coin count already held locally when the reply has
                            // no whole-number totalCoin. Either way the listener gets a value.
                            long totalCoin = AppData.get().getUserData().meta.coin;

                            if(map.get("totalCoin") instanceof Integer) {
                                totalCoin = (Integer) map.get("totalCoin");
                            } else if(map.get("totalCoin") instanceof Long) {
                                totalCoin = (Long) map.get("totalCoin");
                            }

                            updatesListener.onUpdateCoin(totalCoin);

                            DebugLog.d("purchaseInApp : " + totalCoin);
                        } else {
                            DebugLog.d("purchaseInApp error : " + task.getResult().getData());
                        }

                        return status;
                    }
                })
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        // Consumption happens only after the server has answered, so a purchase
                        // the server never processed stays unconsumed in the store.
                        if (!task.isSuccessful()) {
                            Exception e = task.getException();
                            DebugLog.d("purchaseInApp error : " + e.getMessage());
                            updatesListener.onComplete("error");

                        } else {
                            consume(purchase.getPurchaseToken(), "", runnable);
                        }
                    }
                });
    }

    /**
     * Calls the runnable once the store answers, whether or not consumption succeeded. A token
     * already seen calls it at once instead, so the charge chain still moves forward.
     */
    public void consume(final String purchaseToken, final String developerPayload, final Runnable runnable) {
        // Skip tokens that are already scheduled to be consumed
        if(consumeTokens == null) {
            consumeTokens = new HashSet<String>();
        } else {
            if (consumeTokens.contains(purchaseToken)) {
                DebugLog.d("Token was already scheduled to be consumed - skipping...");

                runnable.run();
                return;
            }
        }

        // Recorded before the request is sent, so a second call for the same token while the first
        // is in flight is also skipped.
        consumeTokens.add(purchaseToken);

        // Generating Consume Response listener
        final ConsumeResponseListener onConsumeListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                runnable.run();
            }
        };

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                ConsumeParams consumeParams = ConsumeParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();
                billingClient.consumeAsync(consumeParams, onConsumeListener);
            }
        });
    }

    /**
     * Replaces the whole catalog on each successful read. The runnable runs in every branch,
     * including cancellation, where the previous map (possibly null) is kept.
     */
    private void queryPurchaseData(final Runnable runnable) {
        AppData.get().getDatabaseReference(Define.DATA_COMMON, "/info/purchase/inapp", true).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if(dataSnapshot == null) {
                    runnable.run();
                } else {
                    purchaseDatas = new HashMap<String, PurchaseData>();

                    for(DataSnapshot itemShot : dataSnapshot.getChildren()) {
                        PurchaseData purchaseData = itemShot.getValue(PurchaseData.class);
                        // The child key becomes the item name that charge sends to the server.
                        purchaseData.item = itemShot.getKey();

                        purchaseDatas.put(purchaseData.getID(), purchaseData);
                    }

                    runnable.run();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                runnable.run();
            }
        });
    }

    /**
     * Listener to the updates that happen when purchases list was updated or consumption of the
     * item was finished
     */
    public interface BillingUpdatesListener {
        /**
         * Called only after a connection setup returns OK. For checkPurchase it fires before any
         * crediting starts.
         */
        void onBillingClientSetupFinished();

        void onCompletePurchase(String result);
        void onPurchasesInfo(List<PurchaseData> purchaseDataList);
        void onComplete(String result);

        void onUpdateCoin(long totalCoin);
    }
}
