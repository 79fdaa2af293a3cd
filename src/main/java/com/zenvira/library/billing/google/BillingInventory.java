/*
 * Stateless lookups over purchase and SKU-detail lists fetched elsewhere, all built on two linear
 * searches: getPurchase/getPurchaseWithToken and getSkuDetails. A null list or a null or empty key
 * yields null, false or an empty string instead of throwing, and the first matching element wins.
 */
package com.zenvira.library.billing.google;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.List;

public class BillingInventory {

    public static boolean containsPurchase(List<Purchase> items, String check) {
        return getPurchase(items, check) != null;
    }

    public static boolean containsSku(List<SkuDetails> items, String check) {
        return getSkuDetails(items, check) != null;
    }

    // Retrieve all the SKUs contained in inventory.
    public static List<String> getAllSkus(List<SkuDetails> items) {
        // A null list gives an empty result rather than null, so callers can iterate it directly.
        List<String> result = new ArrayList<>();
        if (items == null)
            return result;

        for (int i = 0; i < items.size(); i++) {
            result.add(items.get(i).getSku());
        }

        return result;
    }

    // Retrieve a purchase identified by the SKU.
    public static Purchase getPurchase(List<Purchase> items, String sku) {
        if (items == null || sku == null || sku.length() == 0)
            return null;

        for (int i = 0; i < items.size(); i++) {
            Purchase p = items.get(i);
            // A purchase can carry several SKUs; it matches when any of them equals sku, for
            // example ["a","b"] matches "b".
            if (p.getSkus().contains(sku))
                return p;
        }

        return null;
    }

    // Retrieve a purchase by token.
    public static Purchase getPurchaseWithToken(List<Purchase> items, String token) {
        if (items == null || token == null || token.length() == 0)
            return null;

        for (int i = 0; i < items.size(); i++) {
            Purchase p = items.get(i);
            // Calling equals on the argument means a purchase with a null token cannot cause an
            // exception.
            if (token.equals(p.getPurchaseToken()))
                return p;
        }

        return null;
    }

    // Retrieve a sku description.
    public static String getSkuDescription(List<SkuDetails> items, String sku) {
        SkuDetails details = getSkuDetails(items, sku);
        // An empty string instead of null lets callers put the result straight into the UI.
        if (details == null)
            return "";

        return details.getDescription();
    }

    // Retrieve SKU details identified by the SKU string.
    public static SkuDetails getSkuDetails(List<SkuDetails> items, String sku) {
        if (items == null || sku == null || sku.length() == 0)
            return null;

        for (int i = 0; i < items.size(); i++) {
            SkuDetails d = items.get(i);
            if (sku.equals(d.getSku()))
                return d;
        }

        return null;
    }

    // Retrieve a sku price.
    public static String getSkuPrice(List<SkuDetails> items, String sku) {
        SkuDetails details = getSkuDetails(items, sku);
        if (details == null)
            return "";

        return details.getPrice();
    }

    /**
     * Removes only the first purchase containing sku; if two purchases contain "a", one call
     * removes the first and returns true, leaving the other.
     */
    public static boolean removePurchase(List<Purchase> items, String sku) {
        Purchase info = getPurchase(items, sku);
        if (info == null)
            return false;

        // The list is known to be non-null here because getPurchase returned a match, but it must
        // support removal.
        return items.remove(info);
    }

    public static boolean removePurchaseWithToken(List<Purchase> items, String token) {
        Purchase info = getPurchaseWithToken(items, token);
        if (info == null)
            return false;

        return items.remove(info);
    }
}
