/*
 * Adapts a Play Billing client, wrapped by BillingManager, to the PurchaseHelper interface as one
 * process-wide instance. initIAP creates the manager, and onBillingClientSetupFinished then marks
 * the store available and replays any inventory request made too early. requestAppStoreInfo
 * queries "inapp" and "subs" details for the registered skus and then restores purchases.
 * onPurchasesUpdated keeps state-1 purchases, acknowledges them, reconciles a SharedPreferences
 * purchase cache, and notifies local broadcast receivers and listeners. _busy tracks outstanding
 * async work, while _purchasesUpdated and _recentPurchase are flags that callers poll and clear;
 * products must be registered with addAppStoreProduct before queries, because only those skus are
 * considered.
 */
package com.zenvira.library.billing;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.zenvira.library.JsonHelper;
import com.zenvira.library.Log;
import com.zenvira.library.billing.google.BillingInventory;
import com.zenvira.library.billing.google.BillingManager;
import com.zenvira.library.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Serves both as the caller-facing helper and as the listener BillingManager calls back, so work
 * started by the request methods finishes in the callback methods further down.
 */
public class GooglePurchaseHelper implements PurchaseHelper, BillingManager.BillingUpdatesListener {
    public static final String TAG = "GooglePurchaseHelper";
    /**
     * Created lazily by sharedInstance and kept for the life of the process.
     */
    private static GooglePurchaseHelper _purchaseHelper = null;

    private BillingManager _manager;

    /**
     * Set true only when the setup callback reports code 0; purchases, inventory queries and
     * subscription checks all refuse to work while it is false.
     */
    private boolean _available;
    /**
     * Set before each async request and cleared in the matching callback or failure path;
     * isAppStoreBusy reports it only once a manager exists.
     */
    private boolean _busy;

    private Context _appContext;

    /**
     * Whitelist filled by addAppStoreProduct, duplicates included; inventory queries, received
     * details and subscription checks are all limited to these skus.
     */
    private List<String> _skus = new ArrayList<>();
    /**
     * Details of both product types accumulate in this one list, which is emptied only by
     * requestAppStoreInfo(true).
     */
    private List<SkuDetails> _inventoryAll = new ArrayList<>();

    /**
     * Rebuilt from scratch on every purchase update and holds only purchases whose state is 1.
     */
    private List<Purchase> _purchases = new ArrayList<>();

    /**
     * Set when an inventory request arrives before setup has finished; the setup callback clears
     * it and reissues the request once.
     */
    private boolean _requestInventory = false;

    /**
     * Sku of the last purchase flow started, or empty when there is none; the next purchase update
     * clears it if that sku is not among the kept purchases.
     */
    private String _recentPurchase = "";
    private boolean _purchasesUpdated = false;

    /**
     * Notified synchronously, in registration order, after the local broadcast is sent.
     */
    private ArrayList<PurchaseUpdateListener> _listeners = new ArrayList<>();

    private GooglePurchaseHelper(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null");
        }

        // Only the application context is stored, so the static instance holds no reference to the
        // caller's Activity.
        _appContext = context.getApplicationContext();
    }

    /**
     * Reads a boolean under the sku with an "appstore." prefix, e.g. sku gold reads
     * "appstore.gold"; a missing key reads as false.
     */
    private boolean isPurchaseCached(String sku) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_appContext);
        if (prefs == null) return false;
        final String cacheKey = "appstore." + sku;
        final boolean value = prefs.getBoolean(cacheKey, false);
        return value;
    }

    private void removeCachedPurchase(String sku) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_appContext);
        if (prefs == null) return;
        final String cacheKey = "appstore." + sku;
        // apply() writes to disk in the background, so a read straight after this already sees the
        // removal in memory.
        prefs.edit().remove(cacheKey).apply();
    }

    private void savePurchaseInCache(String sku) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_appContext);
        if (prefs == null) return;
        final String cacheKey = "appstore." + sku;
        prefs.edit().putBoolean(cacheKey, true).apply();
    }

    /**
     * Synchronized so that concurrent first calls create only one instance; the context passed on
     * later calls is ignored.
     */
    public static synchronized PurchaseHelper sharedInstance(Context context) {
        if (_purchaseHelper == null) {
            _purchaseHelper = new GooglePurchaseHelper(context);
        }
        return _purchaseHelper;
    }

    /**
     * Verifies whether all previously cached purchases still exist in the
     * current set of purchases.
     */
    private void verifyCachedPurchases() {
        if (_skus == null || _inventoryAll == null) return;

        // Only whitelisted skus are checked, and entries are only ever removed here; new entries
        // are written by haveAppStorePurchased.
        for (int i=0; i<_skus.size(); ++i) {
            final String sku = _skus.get(i);
            if (!isPurchaseCached(sku)) continue;

            // There is a cached purchase but the set of current purchases does not contain
            // a matching purchase for the sku. Thus, this purchase was revoked somehow.
            if (!BillingInventory.containsPurchase(_purchases, sku)) {
                Log.d(TAG, "Cached purchase is missing or revoked: " + sku);
                removeCachedPurchase(sku);
            }
        }
    }

    @Override
    public void addAppStoreProduct(String identifier) {
        if (identifier == null) return;
        Log.d(TAG, "Java::addAppStoreProduct - " + identifier);
        // No duplicate check is made, so registering an identifier twice sends it twice in the sku
        // queries.
        _skus.add(identifier);
    }

    @Override
    public void addPurchaseListener(PurchaseUpdateListener listener) {
        if (listener == null) return;
        // Keeps the same listener from being called twice for one update.
        if (!_listeners.contains(listener)) {
            _listeners.add(listener);
        }
    }

    @Override
    public void clearPurchasesUpdated() {
        _purchasesUpdated = false;
    }

    @Override
    public void clearRecentPurchase() {
        _recentPurchase = "";
    }

    @Override
    public String getAppStoreInfoDescription(String identifier) {
        String value = BillingInventory.getSkuDescription(_inventoryAll, identifier);

        // A sku with no received details yields an empty string, never null.
        if (value == null) value = "";
        Log.d(TAG, "Java::getAppStoreInfoDescription: " + identifier + " = " + value);

        return value;
    }

    @Override
    public String getAppStoreInfoPrice(String identifier) {
        String value = BillingInventory.getSkuPrice(_inventoryAll, identifier);

        // Same null-to-empty mapping as the description lookup; the price text comes from the
        // received SkuDetails.
        if (value == null) value = "";
        Log.d(TAG, "Java::getAppStoreInfoPrice: " + identifier + " = " + value);

        return value;
    }

    /**
     * Rolls "purchaseTime" forward in whole periods, with the period length in months read from
     * the digits after the last underscore in "productId". Only auto-renewing receipts are
     * changed, and it returns early on a missing id, a missing time or a zero period.
     */
    void fix(JSONObject json) {
        if (json == null) return;
        try {
            String prodId = JsonHelper.getString(json, "productId");
            if (prodId == null || prodId.length() == 0) {
                // No product id found
                return;
            }
            long purchaseTime = JsonHelper.getLong(json, "purchaseTime");
            if (purchaseTime <= 0) {
                // No purchase time? This cannot be correct.
                return;
            }
            boolean autoRenew = JsonHelper.getBoolean(json, "autoRenewing");
            if (!autoRenew) {
                // This subscription is not renewing, don't bother fixing.
                return;
            }

            int index = prodId.lastIndexOf("_");
            if (index < 0) {
                // Invalid format
                return;
            }
            String monthVal = prodId.substring(index + 1);
            // A suffix that is not a number makes parseInt throw; the catch below logs it and
            // leaves the JSON unchanged.
            int months = Integer.parseInt(monthVal);
            if (months == 0) {
                // Invalid period
                return;
            }

            // Perform some iterations of the months until
            // the next date is at least greater than
            // the current date.
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            // GMT is used so that adding months is not shifted by the device's local time zone.
            calendar.setTimeInMillis(purchaseTime);
            calendar.add(Calendar.MONTH, months);
            long currentTime = System.currentTimeMillis();
            long time = calendar.getTimeInMillis();

            // With id "x_3", bought in month 1 and now in month 8: month 4 and month 7 are both
            // earlier than now, so purchaseTime becomes month 7 and the loop stops at month 10.
            while (currentTime > time) {
                purchaseTime = time;
                calendar.setTimeInMillis(purchaseTime);
                calendar.add(Calendar.MONTH, months);
                time = calendar.getTimeInMillis();
            }

            // Update the purchase time
            JsonHelper.putLong(json, "purchaseTime", purchaseTime);
        }
        catch (Exception ex) {
            Log.e(TAG, "Failed to fix: " + ex.getMessage());
        }
    }

    @Override
    public JSONObject getAppStoreReceipt(String identifier) {
        if (_purchases == null) {
            Log.d(TAG, "Java::getAppStoreReceipt: " + identifier + " = false (no purchases)");
            return null;
        }

        Purchase purchase = BillingInventory.getPurchase(_purchases, identifier);
        if (purchase != null) {
            try {
                String raw = purchase.getOriginalJson();
                JSONObject json = new JSONObject(raw);
                fix(json);
                return json;
            }
            catch(Exception ex) {
                Log.e(TAG, "Failed to parse receipt: " + ex.getMessage());
                return null;
            }
        } else {
            Log.i(TAG, "No purchase record exists for sku: " + identifier);
            return null;
        }
    }

    @Override
    public boolean isAppStoreBusy() {
        // With no manager the store reports not busy, whatever _busy holds.
        if (_manager == null) return false;
        Log.d(TAG, "Java::isAppStoreBusy - " + _busy);
        return _busy;
    }

    @Override
    public boolean isPurchasesUpdated() {
        Log.d(TAG, "Java::isAppStoreAvailable - " + _purchasesUpdated);
        return _purchasesUpdated;
    }

    @Override
    public boolean isSubscriptionSupported() {
        // All three must hold: setup succeeded, the platform supports subscriptions, and the
        // inventory contains at least one "subs" item.
        if (!_available) {
            return false;
        }
        if (_manager == null) {
            return false;
        }
        if (!_manager.areSubscriptionsSupported()) {
            return false;
        }
        return haveSubscriptions();
    }

    @Override
    public void onAppStorePurchasesUpdated() {
        // Receivers registered through registerPurchasesReceiver listen for this same action; they
        // are sent it before the listeners below run on the calling thread.
        Intent intent = new Intent("com.zenvira.library.PURCHASES_UPDATED");
        LocalBroadcastManager.getInstance(_appContext).sendBroadcast(intent);

        for (int i=0; i<_listeners.size(); ++i) {
            PurchaseUpdateListener listener = _listeners.get(i);
            listener.onPurchasesUpdated();
        }
    }

    @Override
    public void onBillingClientSetupFinished() {
        if (_manager == null) {
            _busy = false;
            return;
        }

        int response = _manager.getBillingClientResponseCode();
        // Any nonzero code is treated as a failed setup and leaves the store unavailable.
        if (response != 0) {
            // Setup failed.
            Log.e(TAG, "Java::initIAP - Google IAP failed to setup billing: " + response);
            _busy = false;
            _available = false;
        } else {
            // Setup successful!
            Log.d(TAG, "Java::initIAP - Google IAP was setup");
            _available = true;
            _busy = false;

            // Replays the deferred request through the no-argument overload, which does not clear
            // the inventory and also restores purchases.
            if (_requestInventory) {
                Log.d(TAG, "Java::initIAP - Requesting product info from a previous call made prior to setup");
                _requestInventory = false;
                requestAppStoreInfo();
            }
        }
    }

    @Override
    public void onConsumeFinished(String token, int result) {
        // Code 0 is logged as success. _busy is cleared and listeners are notified either way, but
        // the purchase list itself is not queried again here.
        if (result == 0) {
            Log.i(TAG, "Purchase " + token + " successfully reset.");
        } else {
            Log.e(TAG, "Purchase " + token + " was not reset. (result = " + result + ")");
        }

        _busy = false;
        onAppStorePurchasesUpdated();
    }

    @Override
    public void onPurchasesUpdated(List<Purchase> purchases) {
        // Clearing first means that a null or empty update leaves no purchases.
        _purchases.clear();

        if (purchases != null && purchases.size() > 0) {
            for(int i=0; i<purchases.size(); ++i) {
                Purchase purchase = purchases.get(i);

                // Only purchases in the purchased state (1) are kept
                int state = purchase.getPurchaseState();
                if (state != 1) {
                    Log.d(TAG, "Ignoring purchase with state: " + state);
                    continue;
                }
                _purchases.add(purchase);
            }
            Log.d(TAG, "Purchases updated. " + _purchases.size() + " purchases found.");
        } else {
            Log.d(TAG, "Purchases updated. No purchases found.");
        }

        // A flow whose sku did not end up as a kept, state-1 purchase stops being reported by
        // getRecentPurchase.
        if (_recentPurchase != null && _recentPurchase.length() > 0) {
            if (!BillingInventory.containsPurchase(_purchases, _recentPurchase)) {
                clearRecentPurchase();
            }
        }

        // Each kept purchase not yet acknowledged is passed to the manager; only its first sku is
        // logged.
        if (_manager != null) {
            for (Purchase purchase : _purchases) {
                if (!purchase.isAcknowledged()) {
                    Log.d(TAG, "Acknowledging purchase with sku: " + purchase.getSkus().get(0));
                    _manager.acknowledgePurchase(purchase);
                }
            }
        }

        // Check the integrity of the cache
        verifyCachedPurchases();

        _busy = false;
        // Stays true until a caller invokes clearPurchasesUpdated.
        _purchasesUpdated = true;
        onAppStorePurchasesUpdated();
    }

    @Override
    public boolean openSubManager(Context context, String sku) {
        if (context == null) return false;
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("https://play.google.com/store/account/subscriptions");
            String pname = context.getPackageName();
            // The package parameter is added only when the package name is non-empty, and the sku
            // only after it, so a sku without a package name is dropped.
            if (pname != null && pname.length() > 0) {
                sb.append(String.format(Locale.US, "?package=%s", pname));

                if (sku != null && sku.length() > 0) {
                    sb.append(String.format(Locale.US, "&sku=%s", sku));
                }

            }

            Utils.openURL(context, sb.toString());
            return true;
        } catch (Exception ex) {
            Log.e(TAG, "Failed to open subscription management view: " + ex.getMessage());
        }

        return false;
    }

    @Override
    public boolean purchaseAppStoreProduct(Activity activity, String identifier) {
        // Checks run in order: store available, activity present, then details for the identifier;
        // the details exist only after requestAppStoreInfo has received them.
        if(!isAppStoreAvailable()) {
            Log.e(TAG, "Java::purchaseAppStoreProduct: " + identifier + " -- Failed: App store unavailable.");
            return false;
        }
        if (activity == null) {
            Log.e(TAG, "Java::purchaseAppStoreProduct: " + identifier + " -- Failed: Activity context is null.");
            return false;
        }

        try {
            Log.d(TAG, "Java::purchaseAppStoreProduct: " + identifier);
            SkuDetails details = BillingInventory.getSkuDetails(_inventoryAll, identifier);
            if (details == null) {
                Log.e(TAG, "Java::purchaseAppStoreProduct: " + identifier + " -- Failed: No SkuDetails for sku.");
                return false;
            }
            // Both are set before the flow starts. The catch below resets _busy, while
            // _recentPurchase is left for the next purchase update to clear.
            _busy = true;
            _recentPurchase = identifier;

            _manager.initiatePurchaseFlow(activity, details, null);
            return true;
        }
        catch(Exception ex) {
            Log.e(TAG, "Failed to start purchase flow: " + ex.getMessage());
            _busy = false;
        }

        return false;
    }

    @Override
    public boolean purchaseSubscription(Activity activity, String identifier) {
        Log.d(TAG, "Java::purchaseAppStoreSubscription: " + identifier);
        // Uses the same flow as one-time products; the product type comes from the SkuDetails
        // found for the identifier.
        return purchaseAppStoreProduct(activity, identifier);
    }

    @Override
    public void registerPurchasesReceiver(BroadcastReceiver receiver) {
        if (receiver == null) return;

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zenvira.library.PURCHASES_UPDATED");

        // Registration is on the local broadcast manager, so only broadcasts sent inside this app,
        // such as the one from onAppStorePurchasesUpdated, reach the receiver.
        LocalBroadcastManager.getInstance(_appContext).registerReceiver(receiver, filter);
    }

    @Override
    public void removePurchaseListener(PurchaseUpdateListener listener) {
        if (listener != null) {
            _listeners.remove(listener);
        }
    }

    @Override
    public void requestAppStoreInfo() {
        requestAppStoreInfo(false);
    }

    @Override
    public void resetAllPurchases() {
        if (_manager != null && _purchases != null) {
            for(int i=0; i<_purchases.size(); ++i) {
                // Each purchase is reset by its first sku; the consumes run asynchronously, and
                // the list is not changed while this loop runs.
                resetAppStorePurchase(_purchases.get(i).getSkus().get(0));
            }
        }
    }

    @Override
    public void resetAppStorePurchase(String identifier) {
        // We need to reset the sku purchase here. This method is intended for development and testing ONLY!
        Log.e(TAG, "WARNING: Calling resetAppStorePurchase with sku: " + identifier + " -- Remove this call for production.");

        if (_manager != null && _purchases != null) {
            // Only the first purchase matching the identifier is consumed; onConsumeFinished
            // clears _busy when the consume completes.
            Purchase purchase = BillingInventory.getPurchase(_purchases, identifier);
            if (purchase != null) {
                _busy = true;
                _manager.consumeAsync(purchase.getPurchaseToken());
            }
        }
    }

    @Override
    public void restoreAppStorePurchases() {
        Log.d(TAG, "Java::restoreAppStorePurchases");

        if (_manager == null) {
            Log.d(TAG, "Java::restoreAppStorePurchases - Failed: BillingManager has not been setup.");
            return;
        }

        // _busy stays set until a callback clears it, for example onPurchasesUpdated.
        _busy = true;
        _manager.queryPurchases();
    }

    @Override
    public void unregisterPurchasesReceiver(BroadcastReceiver receiver) {
        if (receiver == null) return;
        LocalBroadcastManager.getInstance(_appContext).unregisterReceiver(receiver);
    }

    @Override
    public int getPurchasesCount() {
        // Counts only the state-1 purchases from the latest update.
        return _purchases != null ? _purchases.size() : 0;
    }

    @Override
    public String getRecentPurchase() {
        return _recentPurchase;
    }

    @Override
    public List<String> getProductSkus() {
        // Lists skus from the received details, which can be fewer than the registered skus.
        return BillingInventory.getAllSkus(_inventoryAll);
    }

    @Override
    public boolean haveAppStoreInfo(String identifier) {
        boolean result = BillingInventory.containsSku(_inventoryAll, identifier);
        Log.d(TAG, "Java::haveAppStoreInfo: " + identifier + " = " + result);
        return result;
    }

    @Override
    public boolean haveAppStorePurchased(String identifier) {
        return haveAppStorePurchased(identifier, false);
    }

    @Override
    public boolean haveAppStorePurchased(String identifier, boolean live) {
        // A non-live check answers true from the cache without looking at purchases, even before
        // billing setup; a live check neither reads nor writes the cache.
        if (!live && isPurchaseCached(identifier)) {
            Log.d(TAG, "Java::haveAppStorePurchased: " + identifier + " = true (cached)");
            return true;
        }

        // True only when a matching purchase exists and its JSON parses.
        boolean result = getAppStoreReceipt(identifier) != null;
        if (result) {
            if (!live) {
                Log.d(TAG, "Java::haveAppStorePurchased: " + identifier + " = true (purchase available and caching value)");
                savePurchaseInCache(identifier);
            } else {
                Log.d(TAG, "Java::haveAppStorePurchased: " + identifier + " = true (purchase available)");
            }
        } else {
            Log.d(TAG, "Java::haveAppStorePurchased: " + identifier + " = false (not found in purchases)");
        }

        return result;
    }

    @Override
    public boolean havePurchasedSubscription() {
        if (!_available) return false;
        if (_manager == null) return false;
        if (_inventoryAll == null) return false;
        if (_purchases == null || _purchases.size() == 0) return false;

        // True for the first kept purchase whose first sku is whitelisted and whose details have
        // type "subs"; a purchase without details gets "unknown" and does not count.
        for (int i=0; i<_purchases.size(); ++i) {
            Purchase purchase = _purchases.get(i);

            String sku = purchase.getSkus().get(0);
            if (_skus.contains(sku)) {
                SkuDetails details = BillingInventory.getSkuDetails(_inventoryAll, sku);
                String sproc = details != null ? details.getType() : "unknown";
                if (sproc.equals("subs")) return true;
            }
        }

        return false;
    }

    @Override
    public boolean haveSubscriptions() {
        if (!_available) return false;
        if (_manager == null) return false;
        if (_inventoryAll == null || _inventoryAll.size() == 0) return false;

        // Null entries are skipped, and the first "subs" entry ends the search.
        for (int i=0; i<_inventoryAll.size(); ++i) {
            SkuDetails details = _inventoryAll.get(i);
            if (details == null) continue;
            String sproc = details.getType();
            if (sproc.equals("subs")) return true;
        }

        return false;
    }

    @Override
    public void initIAP(String productAuth) {
        // On an empty key nothing changes, so any earlier manager and its flags stay as they were.
        if (productAuth == null || productAuth.length() <= 0) {
            Log.e(TAG, "Java::initIAP - Failed to initialize IAP as no key was set");
            return;
        }

        // The flags are reset so that an earlier successful setup does not carry over; _busy stays
        // true until onBillingClientSetupFinished runs.
        _available = false;
        _busy = false;

        try {
            Log.d(TAG, "Java::initIAP - initializing Google IAP");
            _busy = true;
            // This object is passed in as the listener, and setup completion arrives through
            // onBillingClientSetupFinished.
            _manager = new BillingManager(_appContext, productAuth, this);
        }
        catch(Exception ex) {
            Log.e(TAG, "Java::initIAP - Failed to initialize with exception: " + ex.getMessage());
            _available = false;
            _manager = null;
            _busy = false;
        }
    }

    @Override
    public boolean isAppStoreAvailable() {
        Log.d(TAG, "Java::isAppStoreAvailable - " + _available);
        return _available;
    }

    @Override
    public JSONObject getRecentSubPurchaseAfter(Date startDate) {
        return getRecentSubPurchaseAfter(startDate, 0);
    }

    @Override
    public JSONObject getRecentSubPurchaseAfter(Date startDate, int graceHours) {
        // Returns null unless at least one whitelisted "subs" purchase exists.
        if (!havePurchasedSubscription()) {
            return null;
        }

        // With no start date the threshold stays -1, so every purchase time qualifies.
        long timeStamp = -1;
        if (startDate != null) {
            timeStamp = startDate.getTime();
        }

        // The grace window is applied only when both values are positive; a threshold S with 2
        // hours of grace becomes S minus 7,200,000 ms.
        if (timeStamp > 0 && graceHours > 0) {
            timeStamp -= TimeUnit.HOURS.toMillis(graceHours);
        }

        Purchase matchingPurchase = null;
        for (int i=0; i<_purchases.size(); ++i) {
            Purchase purchase = _purchases.get(i);
            String sku = purchase.getSkus().get(0);
            if (!_skus.contains(sku)) continue;

            final SkuDetails details = BillingInventory.getSkuDetails(_inventoryAll, sku);
            String proc = details != null ? details.getType() : "unknown";
            if (!proc.equals("subs")) continue;

            final long purchaseTime = purchase.getPurchaseTime();
            // Keeps the latest purchase time at or after the threshold; on a tie the earlier entry
            // in the list is kept.
            if (purchaseTime >= timeStamp) {
                if (matchingPurchase == null) {
                    matchingPurchase = purchase;
                } else if(purchaseTime > matchingPurchase.getPurchaseTime()) {
                    matchingPurchase = purchase;
                }
            }
        }

        // The receipt is looked up again by sku, so it comes from the first purchase with that sku
        // and has passed through fix.
        return matchingPurchase != null ? getAppStoreReceipt(matchingPurchase.getSkus().get(0)) : null;
    }

    @Override
    public void requestAppStoreInfo(boolean update) {
        // Generate a fresh list
        if (update) {
            // Emptying the shared list lets both type queries below refill it from scratch.
            _inventoryAll.clear();
        }

        // Both types fill one list, and each call checks its size before any callback runs; with
        // update false and details already present, both queries are skipped.
        requestAppStoreInfo("inapp", _inventoryAll, update);
        requestAppStoreInfo("subs", _inventoryAll, update);

        // Runs whether or not the queries were sent or deferred.
        restoreAppStorePurchases();
    }


    /**
     * Sends a details query for one product type and merges the whitelisted results into
     * localInventory; it returns early when no skus are registered, no list is given, setup has
     * not finished, or details exist and force is false.
     */
    private void requestAppStoreInfo(final String skuType, final List<SkuDetails> localInventory, final boolean force) {
        if (_skus == null || _skus.size() == 0) {
            Log.e(TAG, "Java::requestAppStoreInfo - no products configured!");
            return;
        }
        if (localInventory == null) {
            Log.e(TAG, "Java::requestAppStoreInfo - Failed: no local inventory provided to populate.");
            return;
        }

        if (!_available) {
            Log.d(TAG, "Java::requestAppStoreInfo - waiting until setup completes");
            // Deferral only sets the flag; with update true the inventory has already been cleared
            // by this point.
            _requestInventory = true;
            return;
        }

        if (_manager == null) {
            Log.d(TAG, "Java::requestAppStoreInfo - waiting until setup completes");
            _requestInventory = true;
            return;
        }

        if (!force && localInventory.size() > 0) {
            Log.d(TAG, "Java::requestAppStoreInfo - inventory already received");
            return;
        }

        Log.d(TAG, "Java::requestAppStoreInfo " + _skus.size() + " products for skuType: " + skuType);
        _busy = true;

        _manager.querySkuDetailsAsync(skuType, _skus, (result, skuDetailsList) -> {
            // A nonzero code is logged together with the debug message, and the list is left
            // untouched.
            if (result.getResponseCode() != 0) {
                // Query failed; log the debug message.
                Log.e(TAG, "Java::requestAppStoreInfo - Google IAP failed to get inventory for skuType: " + skuType + " ("+result.getDebugMessage()+")");
            } else {
                // Inventory received!
                Log.d(TAG, "Java::requestAppStoreInfo - Google IAP received inventory size: " + skuDetailsList.size() + " for skuType: " + skuType);
                if (skuDetailsList.size() > 0) {
                    // Validate each product and add it to the application inventory lists.
                    for (int i=0; i<skuDetailsList.size(); ++i) {
                        SkuDetails details = skuDetailsList.get(i);

                        String sku = details.getSku();
                        if (!_skus.contains(sku)) {
                            // Ignore
                            Log.d(TAG, "Java::requestAppStoreInfo - Ignoring products with sku: " + sku + " - Not found in local whitelist.");
                        } else {
                            // Verify that it does not already exist in all inventory
                            if (!localInventory.contains(details)) {
                                // Please add!
                                Log.d(TAG, "Java::requestAppStoreInfo - Adding product with sku: " + sku);
                                localInventory.add(details);
                            }
                        }
                    }

                    // Reconciles the cache after new details have been merged in.
                    verifyCachedPurchases();
                }
            }

            Log.d(TAG, "Java::requestAppStoreInfo - Finished query for type: " + skuType + " total inventory size: " + localInventory.size());
            _busy = false;
            // Runs once per type query, so one requestAppStoreInfo call can notify listeners
            // twice.
            onAppStorePurchasesUpdated();
        });
    }
}
