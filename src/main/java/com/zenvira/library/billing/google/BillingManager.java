package com.zenvira.library.billing.google;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.zenvira.library.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Simplifies and abstracts away some of the complexities of in-app billing.
 * Manages the connection to Google Play and reconnects before running commands if needed.
 *
 * Client applications should implement {@link BillingUpdatesListener} to respond to
 * asynchronous events.
 */
public class BillingManager implements PurchasesUpdatedListener {
    private static final String TAG = "BillingManager";
    /**
     * With this placeholder, verifyValidSignature throws as soon as any purchase is handled.
     */
    private static final String BASE_64_ENCODED_PUBLIC_KEY_DEFAULT = "CONSTRUCT_YOUR_KEY_AND_PLACE_IT_HERE";

    // A reference to BillingClient
    private BillingClient mBillingClient;
    /**
     * Holds verified purchases only. A query clears and refills it; purchase-flow results are
     * appended to it.
     */
    private final List<Purchase> mPurchases = new ArrayList<>();
    private int mBillingClientResponseCode = BillingClient.BillingResponseCode.SERVICE_DISCONNECTED;
    private boolean mIsServiceConnected;
    /**
     * Created lazily. Tokens are never removed, so each token is sent for consumption at most once
     * per manager.
     */
    private Set<String> mTokensToBeConsumed;
    private String mAppKey;
    private final BillingUpdatesListener mBillingUpdatesListener;

    /**
     * The connection starts at once. The listener's setup callback and the first purchase query
     * run only if setup returns OK.
     */
    public BillingManager(Context context, String appKey, BillingUpdatesListener updatesListener) {
        Log.d(TAG, "Creating Billing client.");

        // Initialize and normalize app key.
        mAppKey = appKey;
        if (mAppKey == null || mAppKey.length() == 0)
            mAppKey = BASE_64_ENCODED_PUBLIC_KEY_DEFAULT;

        mBillingUpdatesListener = updatesListener;
        BillingClient.Builder builder = BillingClient.newBuilder(context);
        builder.setListener(this);
        // Purchases in a pending state are accepted by the client.
        builder.enablePendingPurchases();
        mBillingClient = builder.build();
        Log.d(TAG, "Starting setup.");

        // Start setup. This is asynchronous and the specified listener will be called
        // once setup completes.
        // It also starts to report all the new purchases through onPurchasesUpdated() callback.
        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                // Notify BillingManager to the calling Activity or Fragment.
                mBillingUpdatesListener.onBillingClientSetupFinished();
                // Start querying of all existing purchases.
                Log.d(TAG, "Setup successful. Querying inventory.");
                queryPurchases();
            }
        });
    }

    /**
     * Verifies the purchase signature and adds the purchase to the local list if it is valid.
     */
    private void handlePurchase(Purchase purchase) {
        // Purchases that fail verification never enter mPurchases and are never reported to the
        // listener.
        if (!verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
            Log.i(TAG, "Got a purchase: " + purchase + "; but signature is bad. Skipping...");
            return;
        }

        Log.d(TAG, "Got a verified purchase: " + purchase);
        mPurchases.add(purchase);
    }

    /**
     * Runs at once when connected. Otherwise it reconnects and runs the request only if setup
     * returns OK; a failed reconnect drops the request without telling the caller.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (mIsServiceConnected) {
            runnable.run();
        } else {
            // If billing service was disconnected, we try to reconnect 1 time.
            startServiceConnection(runnable);
        }
    }

    /**
     * Handle a result from querying of purchases and report an updated list to the listener
     */
    private void onQueryPurchasesFinished(Purchase.PurchasesResult result) {
        // Have we been disposed of in the meantime? If so, or bad result code, then quit
        if (mBillingClient == null || result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.w(TAG, "Billing client was null or result code (" + result.getResponseCode()
                    + ") was bad - quitting");
            return;
        }

        // From here mPurchases is rebuilt from scratch, so purchases missing from the query
        // disappear from the local list.
        Log.d(TAG, "Query inventory was successful.");

        // Update the UI and purchases inventory with new list of purchases
        mPurchases.clear();

        // Query results go through onPurchasesUpdated. Response code 0 is BillingResponseCode.OK,
        // so they get the same signature checks as a purchase flow.
        BillingResult.Builder builder = BillingResult.newBuilder();
        builder.setDebugMessage("queryPurchaseFinished - OK");
        builder.setResponseCode(0);
        onPurchasesUpdated(builder.build(), result.getPurchasesList());
    }

    /**
     * Verifies that the purchase was signed correctly for this developer's public key.
     */
    private boolean verifyValidSignature(String signedData, String signature) {
        // Fail loudly if the placeholder key was never replaced.
        if (mAppKey.contains("CONSTRUCT_YOUR")) {
            throw new RuntimeException("Please update your app's public key at: "
                    + "BASE_64_ENCODED_PUBLIC_KEY");
        }

        try {
            // A key that cannot be parsed reports as IOException and counts as a bad signature.
            return Security.verifyPurchase(mAppKey, signedData, signature);
        } catch (IOException e) {
            Log.e(TAG, "Got an exception trying to validate a purchase: " + e);
            return false;
        }
    }

    /**
     * Acknowledge the purchase to Google Play. Purchases that have already been
     * acknowledged are ignored.
     *
     * @param p Valid non-null Purchase object. Must be in a PURCHASED state.
     */
    public void acknowledgePurchase(final Purchase p) {
        // Checks run in order, each logging and returning. Only a non-null, PURCHASED, not yet
        // acknowledged purchase reaches the service.
        if (p == null) {
            Log.w(TAG, "Acknowledge: Ignoring invalid Purchase (null).");
            return;
        }

        if (p.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            Log.w(TAG, "Acknowledge: Ignoring Purchase that does not have state PURCHASED.");
            return;
        }

        if (p.isAcknowledged()) {
            Log.w(TAG, "Acknowledge: Ignoring Purchase that has already been acknowledged.");
            return;
        }

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                AcknowledgePurchaseParams.Builder builder = AcknowledgePurchaseParams.newBuilder();
                builder.setPurchaseToken(p.getPurchaseToken());
                AcknowledgePurchaseParams params = builder.build();
                mBillingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        final int responseCode = billingResult.getResponseCode();
                        // The outcome is only logged; the updates listener is not told.
                        if (responseCode == BillingClient.BillingResponseCode.OK)
                            Log.i(TAG, "Purchase acknowledged with sku: " + p.getSkus().get(0));
                        else
                            Log.e(TAG, "Purchase with sku " + p.getSkus().get(0) + " acknowledgement failed with error: " + responseCode + " (" + billingResult.getDebugMessage() + ")");
                    }
                });
            }
        });
    }

    public boolean areSubscriptionsSupported() {
        // Asked on every call; any non-OK response counts as unsupported.
        final int responseCode = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode();
        if (responseCode != BillingClient.BillingResponseCode.OK)
            Log.w(TAG, "areSubscriptionsSupported() got an error response: " + responseCode);

        return responseCode == BillingClient.BillingResponseCode.OK;
    }

    /**
     * Consumes a given in-app product. Consuming can only be done on an item
     * that's owned, and as a result of consumption, the user will no longer own it.
     *
     * @param purchaseToken Token of the purchase being consumed.
     */
    public void consumeAsync(final String purchaseToken) {
        // A repeated token returns before any request is made. The first call for a token always
        // goes ahead.
        if (mTokensToBeConsumed == null)
            mTokensToBeConsumed = new HashSet<>();
        else if (mTokensToBeConsumed.contains(purchaseToken)) {
            Log.i(TAG, "Token was already scheduled to be consumed - skipping...");
            return;
        }
        mTokensToBeConsumed.add(purchaseToken);

        ConsumeResponseListener onConsumeListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String token) {
                // Reports every outcome, success or failure, with the token Play returns.
                mBillingUpdatesListener.onConsumeFinished(token, billingResult.getResponseCode());
            }
        };

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                ConsumeParams.Builder builder = ConsumeParams.newBuilder();
                builder.setPurchaseToken(purchaseToken);
                ConsumeParams consumeParams = builder.build();
                mBillingClient.consumeAsync(consumeParams, onConsumeListener);
            }
        });
    }

    /**
     * Clean up the Billing Manager.
     * <p>
     * Stop any ongoing activities and release the Billing client reference.
     */
    public void destroy() {
        Log.d(TAG, "Destroying the manager.");

        // The client is released only when it is ready. Once it is null, onQueryPurchasesFinished
        // ignores late query results.
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    public int getBillingClientResponseCode() {
        // Last setup response code. It is SERVICE_DISCONNECTED before the first setup finishes and
        // after a disconnect.
        return mBillingClientResponseCode;
    }

    /**
     * Initiate the billing flow for an in-app item. Starts the flow and returns immediately.
     *
     * @param activity the active Activity
     * @param skuDetails the SKU details to purchase
     * @param oldSku the SKU to replace (if this is an upgrade), can be null
     */
    public void initiatePurchaseFlow(final Activity activity, final SkuDetails skuDetails, final String oldSku) {
        // Results arrive through onPurchasesUpdated, not from this method. A null oldSku means a
        // plain purchase.
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Launching in-app purchase flow. Replace old SKU? " + (oldSku != null));
                BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
                builder.setSkuDetails(skuDetails);
                for (Purchase p : mPurchases) {
                    // Billing 4 replaces a subscription by its purchase token, not its SKU.
                    if (oldSku != null && p.getSkus().contains(oldSku)) {
                        builder.setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder().setOldSkuPurchaseToken(p.getPurchaseToken()).build());
                    }
                }
                BillingFlowParams params = builder.build();
                mBillingClient.launchBillingFlow(activity, params);
            }
        });
    }

    /**
     * Handles the purchase flows and gets purchases.
     *
     * @param billingResult result of the purchase flow or purchase query.
     * @param purchases List of purchases returned by the purchase flow or by
     * {@link BillingClient#queryPurchases(String)}.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Called both by Play after a purchase flow and from inside this class after a query. On
        // OK the listener gets the whole accumulated list, not just the new purchases.
        final int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            for(Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
            mBillingUpdatesListener.onPurchasesUpdated(mPurchases);
        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.i(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
        } else {
            Log.w(TAG, "onPurchasesUpdated() got unknown resultCode: " + responseCode);
        }
    }

    /**
     * Query purchases across various use cases and deliver the result in a formalized way through
     * a listener
     */
    public void queryPurchases() {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                long time = System.currentTimeMillis();
                // This call is synchronous; the elapsed-time logs measure it.
                final Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                Log.i(TAG, "Querying purchases elapsed time: " + (System.currentTimeMillis() - time)
                        + "ms");
                // If there are subscriptions supported, we add subscription rows as well
                if (areSubscriptionsSupported()) {
                    final Purchase.PurchasesResult subscriptionResult = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
                    Log.i(TAG, "Querying purchases and subscriptions elapsed time: "
                            + (System.currentTimeMillis() - time) + "ms");
                    List<Purchase> subPurchases = subscriptionResult.getPurchasesList();
                    int purchaseCount = 0;
                    if (subPurchases != null)
                        purchaseCount = subPurchases.size();
                    Log.i(TAG, "Querying subscriptions result code: "
                            + subscriptionResult.getResponseCode()
                            + " res: " + purchaseCount);
                    if (subscriptionResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // Subscriptions are appended to the in-app list so one result carries
                        // both. If either list is null, the subscriptions are dropped.
                        List<Purchase> base = purchasesResult.getPurchasesList();
                        if (base != null && subPurchases != null) {
                            if (subPurchases.size() > 0)
                                base.addAll(subPurchases);
                        }
                    } else {
                        // A failed subscription query still lets the in-app purchases be reported.
                        Log.e(TAG, "Got an error response trying to query subscription purchases");
                    }
                } else if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.i(TAG, "Skipped subscription purchases query since they are not supported");
                } else {
                    Log.w(TAG, "queryPurchases() got an error response code: " +
                            purchasesResult.getResponseCode());
                }
                // Reached on every branch; a bad in-app response code is rejected there.
                onQueryPurchasesFinished(purchasesResult);
            }
        });
    }

    /**
     * Queries sku details for the given SKUs of the given item type and passes the result
     * to the listener's onSkuDetailsResponse().
     */
    public void querySkuDetailsAsync(final String itemType, final List<String> skuList,
                                     final SkuDetailsResponseListener listener) {
        // Creating a runnable from the request to use it inside our connection retry policy below
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
                builder.setSkusList(skuList);
                builder.setType(itemType);
                SkuDetailsParams params1 = builder.build();
                // Passes the results through unchanged; listener must be non-null.
                mBillingClient.querySkuDetailsAsync(params1, new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> msg) {
                        listener.onSkuDetailsResponse(billingResult, msg);
                    }
                });
            }
        });
    }

    public void startServiceConnection(final Runnable executeOnSuccess) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                mBillingClientResponseCode = billingResult.getResponseCode();
                Log.d(TAG, "Setup finished. Response code: " + mBillingClientResponseCode);
                // Only OK marks the service as connected and runs the pending request. Any other
                // code drops the request.
                if (mBillingClientResponseCode == BillingClient.BillingResponseCode.OK) {
                    mIsServiceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Clearing the flag makes the next executeServiceRequest reconnect first.
                mIsServiceConnected = false;
                mBillingClientResponseCode = BillingClient.BillingResponseCode.SERVICE_DISCONNECTED;
            }
        });
    }

    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();
        void onConsumeFinished(String token, int result);
        void onPurchasesUpdated(List<Purchase> purchases);
    }

    public interface ServiceConnectedListener {
        void onServiceConnected(int resultCode);
    }
}
