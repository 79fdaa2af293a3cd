/*
 * Forwards a fixed set of app-local broadcast actions to one listener, which is fixed at
 * construction. newReceiver builds the receiver, and startListening registers it with
 * LocalBroadcastManager for every action in ACTIONS. stopListening must be called on the same
 * instance to unregister it. Only broadcasts sent through LocalBroadcastManager in this process
 * reach it.
 */
package com.zenvira.whitenoise.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Receives, locally, the engine's broadcasts and the purchase updates, and hands them to its
 * listener.
 */
public class EngineBroadcastReceiver extends BroadcastReceiver {

    public interface EngineBroadcastListener {
        void onReceiveEngineBroadcast(Context context, Intent intent);
    }

    /**
     * Adding an action here is all it takes to have it forwarded. The last entry is the purchases
     * update; the others come from the engine.
     */
    private static final String[] ACTIONS = {
            "INIT_UPDATE", "INIT_COMPLETE", "REFRESH_VIEWS", "EXIT_APP", "CATEGORY_CHANGE",
            "EVENT_SCHEDULER_UPDATE", "ERROR_MISSING_SOUNDS", "com.zenvira.library.PURCHASES_UPDATED"};

    private final EngineBroadcastListener mListener;

    private EngineBroadcastReceiver(EngineBroadcastListener listener) {
        mListener = listener;
    }

    public static EngineBroadcastReceiver newReceiver(EngineBroadcastListener listener) {
        return new EngineBroadcastReceiver(listener);
    }

    public void startListening(Context context) {
        IntentFilter filter = new IntentFilter();
        for (String action : ACTIONS) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    public void stopListening(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // With a null listener the receiver drops every broadcast instead of failing.
        if (mListener != null) {
            mListener.onReceiveEngineBroadcast(context, intent);
        }
    }
}
