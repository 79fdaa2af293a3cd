/*
 * Single shared bridge between media-route discovery and a cast remote display that shows the
 * engine's active scene. init builds the route selector and must run before registerCastButton or
 * startDiscovery have any effect; discovery callbacks then keep the cast button visible only while
 * a non-default route exists. Selecting a route reads the cast device, starts the remote display
 * service with the registered notification intent and listens for REFRESH_VIEWS broadcasts. The
 * active scene is pushed to the service when it is created and again on each such broadcast.
 * Unselecting a route, or the session ending or failing, stops the service and clears the device.
 */
package com.zenvira.whitenoise.library.helpers;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.CastRemoteDisplayLocalService;
import com.google.android.gms.common.api.Status;
import com.zenvira.library.Log;
import com.zenvira.whitenoise.common.SoundScene;
import com.zenvira.whitenoise.library.CastRemoteService;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;

public class GoogleCastHelper extends MediaRouter.Callback implements CastRemoteDisplayLocalService.Callbacks {

    public static final String TAG = "GoogleCastHelper";

    /**
     * Created lazily by sharedInstance and kept for the life of the process.
     */
    private static GoogleCastHelper mCastHelper;

    public static synchronized GoogleCastHelper sharedInstance(Context context) {
        if (mCastHelper == null) {
            mCastHelper = new GoogleCastHelper(context);
        }
        return mCastHelper;
    }

    private Context mAppContext;
    private MediaRouteSelector mMediaRouteSelector;
    private MediaRouter mMediaRouter;
    private Intent mNotificationIntent;
    /**
     * Read from the selected route's extras and cleared whenever the remote display stops.
     */
    private CastDevice mSelectedDevice;
    private MediaRouteButton mCastButton;
    private EngineReceiver mEngineReceiver;
    private String mAppId = "";
    /**
     * Assigned in onServiceCreated; while it is null, refresh broadcasts are ignored.
     */
    private CastRemoteService mRemoteService;

    private GoogleCastHelper(Context context) {
        // Only the application context is kept, so the singleton does not hold on to the caller's
        // activity.
        mAppContext = context.getApplicationContext();
    }

    // Shows the cast button only when a route is available.
    private void refreshMediaButton() {
        if (mCastButton != null) {
            boolean routeAvailable = isRouteAvailable();
            mCastButton.setVisibility(routeAvailable ? View.VISIBLE : View.GONE);
        }
    }

    // Registers for engine refresh broadcasts to keep the remote display in sync.
    private void registerEngineReceiver() {

        // The guard keeps a single receiver registered even if routes are selected repeatedly.
        if (mEngineReceiver != null) {
            return;
        }

        mEngineReceiver = new EngineReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("REFRESH_VIEWS");
        LocalBroadcastManager.getInstance(mAppContext).registerReceiver(mEngineReceiver, filter);
    }

    // Clean up system resources
    private void shutdown() {
        unregisterEngineReceiver();
        // The receiver is unregistered first, so refresh broadcasts stop before the service is
        // stopped.
        stopRemoteDisplay();
        mSelectedDevice = null;
    }

    private void startRemoteDisplay() {

        // Without a notification intent no service is started, though the selected device stays
        // set.
        if (mNotificationIntent == null) {
            Log.e(TAG, "Failed to start remote display: Need to register a notification intent using registerNotificationIntent method.");
            return;
        }

        // Start remote display service
        mNotificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent notificationPendingIntent = PendingIntent.getActivity(mAppContext, 1, mNotificationIntent, 0);

        CastRemoteDisplayLocalService.NotificationSettings.Builder builder = new CastRemoteDisplayLocalService.NotificationSettings.Builder();
        builder.setNotificationPendingIntent(notificationPendingIntent);

        CastRemoteDisplayLocalService.NotificationSettings options = builder.build();
        // This helper is passed as the callback, so session start, end, error and service creation
        // all come back to the methods below.
        CastRemoteDisplayLocalService.startService(mAppContext, CastRemoteService.class, mAppId, mSelectedDevice, options, this);
    }

    private void stopRemoteDisplay() {
        // Stop the remote display service
        CastRemoteDisplayLocalService.stopService();

        // Clean up resources
        mRemoteService = null;
        mSelectedDevice = null;
    }

    private void unregisterEngineReceiver() {
        if (mEngineReceiver != null) {
            LocalBroadcastManager.getInstance(mAppContext).unregisterReceiver(mEngineReceiver);
            mEngineReceiver = null;
        }
    }

    public void init(String applicationId) {

        mAppId = applicationId;

        // Create the routing selector object.
        String category = CastMediaControlIntent.categoryForCast(applicationId);
        MediaRouteSelector.Builder builder = new MediaRouteSelector.Builder();
        builder.addControlCategory(category);
        mMediaRouteSelector = builder.build();

        // Get a media router instance reference for later use in the application.
        mMediaRouter = MediaRouter.getInstance(mAppContext);

        Log.d(TAG, "Registered for chrome cast category: " + category);
    }

    public boolean isConnectedOrConnectingCast() {
        // Both are required: a selected device without a created service counts as not connected.
        return mSelectedDevice != null && mRemoteService != null;
    }

    // Returns the state of the route.
    public boolean isRouteAvailable() {
        if (mMediaRouter != null && mMediaRouteSelector != null) {
            // The default route is ignored, so only other routes matching the cast category count.
            return mMediaRouter.isRouteAvailable(mMediaRouteSelector, MediaRouter.AVAILABILITY_FLAG_IGNORE_DEFAULT_ROUTE);
        }
        return false;
    }

    @Override
    public void onRemoteDisplaySessionEnded(CastRemoteDisplayLocalService session) {
        Log.d(TAG, "Remote Display Session ended.");
        // An ended or failed session stops the service the same way; the refresh receiver stays
        // registered but does nothing once the service reference is null.
        stopRemoteDisplay();
    }

    @Override
    public void onRemoteDisplaySessionError(Status errorReason) {
        Log.d(TAG, "Remote Display Session Error: " + errorReason);
        stopRemoteDisplay();
    }

    @Override
    public void onRemoteDisplayMuteStateChanged(boolean muted) {
        Log.d(TAG, "Remote Display mute state changed: " + muted);
    }

    @Override
    public void onRemoteDisplaySessionStarted(CastRemoteDisplayLocalService session) {
        Log.d(TAG, "Remote Display Session Started");
    }

    @Override
    public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
        super.onRouteAdded(router, route);
        Log.d(TAG, "Route added.");
        refreshMediaButton();
    }

    @Override
    public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
        super.onRouteChanged(router, route);
        refreshMediaButton();
    }

    @Override
    public void onRoutePresentationDisplayChanged(MediaRouter router, MediaRouter.RouteInfo route) {
        super.onRoutePresentationDisplayChanged(router, route);
        Log.d(TAG, "Media session presentation display changed.");

    }

    @Override
    public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
        super.onRouteRemoved(router, route);
        Log.d(TAG, "Route removed.");
        refreshMediaButton();
    }

    @Override
    public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
        // The device must be read before startRemoteDisplay, which passes it to the service.
        mSelectedDevice = CastDevice.getFromBundle(route.getExtras());
        Log.d(TAG, "MediaSession selected audio route with id: " + route.getId());
        startRemoteDisplay();
        registerEngineReceiver();
    }

    @Override
    public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
        shutdown();
    }

    @Override
    public void onRouteVolumeChanged(MediaRouter router, MediaRouter.RouteInfo route) {
        super.onRouteVolumeChanged(router, route);
        Log.d(TAG, "Route volume changed: " + route.getVolume());
    }

    @Override
    public void onServiceCreated(CastRemoteDisplayLocalService remoteDisplayService) {
        Log.d(TAG, "Remote Service Created");
        // The cast holds because startRemoteDisplay starts the service as CastRemoteService.
        mRemoteService = (CastRemoteService) remoteDisplayService;
        // Pushes the current scene at once, so the remote display does not wait for the next
        // refresh broadcast.
        SoundScene scene = WhiteNoiseEngine.sharedInstance(mAppContext).getActiveScene();
        mRemoteService.updateSceneIfNeeded(scene);
    }

    public void registerCastButton(MediaRouteButton mediaRouteButton) {

        mCastButton = mediaRouteButton;

        // Before init the selector is null, so the button is stored but neither configured nor
        // refreshed.
        if (mCastButton != null && mMediaRouteSelector != null) {
            mCastButton.setRouteSelector(mMediaRouteSelector);
            refreshMediaButton();
        }
    }

    public void registerNotificationIntent(Intent notificationIntent) {
        mNotificationIntent = notificationIntent;
    }

    public void startDiscovery() {

        if (mMediaRouter == null) {
            return;
        }

        Log.d(TAG, "Starting cast discovery");
        // Requesting discovery makes the router scan actively; the route added, changed and
        // removed callbacks then update the button.
        mMediaRouter.addCallback(mMediaRouteSelector, this, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
    }

    public void stopDiscovery() {
        if (mMediaRouter == null) {
            return;
        }

        Log.d(TAG, "Stopping cast discovery.");
        // Only removes this helper from route callbacks; a running remote display service is not
        // stopped here.
        mMediaRouter.removeCallback(this);
    }

    // BroadcastReceiver that acts according to Engine notifications.
    private class EngineReceiver extends BroadcastReceiver {

        public static final String TAG = "EngineReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action == null) {
                return;
            }
            else if (action.equalsIgnoreCase("REFRESH_VIEWS")) {
                if (mRemoteService != null) {
                    // The active scene is read at broadcast time and handed to the service on
                    // every refresh.
                    SoundScene scene = WhiteNoiseEngine.sharedInstance(context).getActiveScene();
                    mRemoteService.updateSceneIfNeeded(scene);
                }
            }
        }
    }

}
