/*
 * Gives an app store's billing calls, all keyed by product identifier. Products are registered
 * with addAppStoreProduct, their details are fetched with requestAppStoreInfo and then read back
 * by identifier through the have, price, description and receipt calls. Purchases and
 * subscriptions are started from an Activity. Changes reach callers through PurchaseUpdateListener
 * objects or through a BroadcastReceiver registered here. An updated flag and a most recent
 * purchase can be read and later cleared. Threading and storage are left to each implementation.
 */
package com.zenvira.library.billing;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;

import org.json.JSONObject;

import java.util.Date;
import java.util.List;

/**
 * An app store's in-app purchases: product details, purchases, subscriptions and their listeners.
 */
public interface PurchaseHelper {
    void addAppStoreProduct(String identifier);

    void addPurchaseListener(PurchaseUpdateListener listener);

    void clearPurchasesUpdated();

    void clearRecentPurchase();

    String getAppStoreInfoDescription(String identifier);

    String getAppStoreInfoPrice(String identifier);

    JSONObject getAppStoreReceipt(String identifier);

    boolean isAppStoreBusy();

    boolean isPurchasesUpdated();

    boolean isSubscriptionSupported();

    void onAppStorePurchasesUpdated();

    boolean openSubManager(Context context, String sku);

    boolean purchaseAppStoreProduct(Activity activity, String identifier);

    boolean purchaseSubscription(Activity activity, String identifier);

    void registerPurchasesReceiver(BroadcastReceiver receiver);

    void removePurchaseListener(PurchaseUpdateListener listener);

    void requestAppStoreInfo();

    void resetAllPurchases();

    void resetAppStorePurchase(String identifier);

    void restoreAppStorePurchases();

    void unregisterPurchasesReceiver(BroadcastReceiver receiver);

    int getPurchasesCount();

    String getRecentPurchase();

    List<String> getProductSkus();

    boolean haveAppStoreInfo(String identifier);

    boolean haveAppStorePurchased(String identifier);

    boolean haveAppStorePurchased(String identifier, boolean live);

    boolean havePurchasedSubscription();

    boolean haveSubscriptions();

    void initIAP(String productAuth);

    boolean isAppStoreAvailable();

    JSONObject getRecentSubPurchaseAfter(Date startDate);

    JSONObject getRecentSubPurchaseAfter(Date startDate, int graceHours);

    void requestAppStoreInfo(boolean update);
}
