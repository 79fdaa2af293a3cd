/*
 * A callback added through PurchaseHelper.addPurchaseListener and called when the store's
 * purchases change.
 */
package com.zenvira.library.billing;

/**
 * Told when the app store's purchases change.
 */
public interface PurchaseUpdateListener {
    void onPurchasesUpdated();
}
