/*
 * Checks Cast support under Robolectric, where no real Cast session can start. A fake media route
 * provider publishes one remote route in the app's Cast category, with a CastDevice in its extras.
 * The remote display service is built directly and bound through the Robolectric shadow so that
 * the helper and the test share one instance. The Cast library's later callbacks are then called
 * by hand: service created, presentation created on the default display, route unselected. The
 * tests check the main screen's Cast button, the scene text on the presentation, the refresh after
 * a sound change and the dim overlay's timing.
 */
package com.zenvira.whitenoise.library.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.mediarouter.app.MediaRouteButton;
import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.zenvira.AppTest;
import com.zenvira.whitenoise.app.SleepActivity;
import com.zenvira.whitenoise.library.CastRemoteService;
import com.zenvira.whitenoise.library.R;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.stats.WhiteNoiseDatabase;
import com.zenvira.whitenoise.library.stats.WhiteNoiseStats;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CastTest extends AppTest {
    /**
     * The Cast receiver id, used both for the route's control category and for
     * GoogleCastHelper.init, so the helper recognises the route as a Cast route.
     */
    private static final String APP_ID = "CC1AD845";
    private final Application app = RuntimeEnvironment.getApplication();

    /** A Cast device as the router reports it: a route of the app's Cast category whose extras carry the device. */
    static class CastProvider extends MediaRouteProvider {
        CastProvider(Application app) {
            super(app);
            IntentFilter filter = new IntentFilter();
            filter.addCategory(CastMediaControlIntent.categoryForCast(APP_ID));
            // The parcel is rewound before CREATOR reads it; the resulting CastDevice is stored in
            // the route extras with putInBundle, where CastDevice.getFromBundle finds it.
            Parcel parcel = Parcel.obtain();
            parcel.writeInt(0xFFFF0000 | 20293);
            parcel.writeInt(0);
            parcel.setDataPosition(0);
            Bundle extras = new Bundle();
            CastDevice.CREATOR.createFromParcel(parcel).putInBundle(extras);
            // A single disconnected route with remote playback, id "tv", which the tests find by
            // the name "Living Room TV".
            setDescriptor(new MediaRouteProviderDescriptor.Builder().addRoute(new MediaRouteDescriptor.Builder("tv", "Living Room TV")
                    .addControlFilter(filter).setExtras(extras).setConnectionState(MediaRouter.RouteInfo.CONNECTION_STATE_DISCONNECTED)
                    .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE).build()).build());
        }
    }

    /** The display a presentation goes on, standing for the Cast device's. */
    private android.view.Display display() {
        // Display id 0 is the default display.
        return ((android.hardware.display.DisplayManager) app.getSystemService(android.content.Context.DISPLAY_SERVICE)).getDisplay(0);
    }

    /** The remote display service, bound as the Cast library binds it on a device. */
    private CastRemoteService boundRemoteService() {
        // as on a device, unbinding does not report a disconnection
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // The created service's binder is registered for its component, so any bindService call
        // for CastRemoteService connects to this same instance.
        CastRemoteService service = Robolectric.buildService(CastRemoteService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CastRemoteService.class), service.onBind(new Intent()));
        return service;
    }

    private static String text(android.app.Dialog dialog, int id) {
        // Casts the view to TextView, so an id that is missing or names another view type fails
        // the test.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void mainScreenCastButtonShowsWhileACastRouteIsAvailableAndSelectingItStartsTheRemoteDisplay() {
        // The service is bound before the activity is set up, so a binding made during setup
        // connects at once.
        boundRemoteService();
        SleepActivity main = Robolectric.buildActivity(SleepActivity.class).setup().get();
        MediaRouteButton button = main.findViewById(com.zenvira.whitenoise.app.R.id.cast_button);
        // With no Cast route published, the button stays hidden.
        assertEquals(View.GONE, button.getVisibility());

        CastProvider provider = new CastProvider(app);
        MediaRouter router = MediaRouter.getInstance(app);
        router.addProvider(provider);
        // Idling delivers the router's callbacks; the button then shows for the new route.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, button.getVisibility());

        for (MediaRouter.RouteInfo route : router.getRoutes()) {
            if (route.getName().equals("Living Room TV")) route.select();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // GoogleCastHelper started the remote display service
        assertTrue(shadowOf(app).getAllStartedServices().stream()
                .anyMatch(started -> CastRemoteService.class.getName().equals(started.getComponent().getClassName())));

        // Removing the provider withdraws the route, and the button hides again.
        router.removeProvider(provider);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, button.getVisibility());
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(app);
        // The shared engine has to finish setting up before it is destroyed, so that it does not
        // carry into later tests.
        waitForEngine(engine);
        engine.destroy();
    }

    @Test
    public void selectingACastRouteStartsTheRemoteDisplay() throws Exception {
        // Synchronous setup, so the active scene can be read right away.
        WhiteNoiseEngine.setInitInBackground(false);
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(app);
        CastRemoteService service = boundRemoteService();
        GoogleCastHelper helper = GoogleCastHelper.sharedInstance(app);
        helper.init(APP_ID);
        helper.registerNotificationIntent(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        MediaRouter router = MediaRouter.getInstance(app);
        router.addProvider(new CastProvider(app));
        shadowOf(Looper.getMainLooper()).idle();
        MediaRouter.RouteInfo route = null;
        for (MediaRouter.RouteInfo r : router.getRoutes()) {
            if (r.getName().equals("Living Room TV")) route = r;
        }
        assertNotNull(route);
        // The helper's router callback is called directly with the found route.
        helper.onRouteSelected(router, route);
        shadowOf(Looper.getMainLooper()).idle();
        // the remote display service was bound for the device
        assertFalse(shadowOf(app).getBoundServiceConnections().isEmpty() && shadowOf(app).getUnboundServiceConnections().isEmpty());

        // no Cast session can start on this host (the library reports its error and stops); its
        // callbacks are then driven as it would once the device's display is up
        for (int i = 0; i < 200 && shadowOf(app).getUnboundServiceConnections().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        helper.onServiceCreated(service);
        // Today's stat for the active scene with total 90, which the presentation shows as "1 hour
        // 30 minutes".
        WhiteNoiseStats.StatsItem played = new WhiteNoiseStats.StatsItem();
        played.id = engine.getActiveScene().getUUID();
        played.updated = WhiteNoiseDatabase.getNowSqlDateString();
        played.total = 90;
        WhiteNoiseDatabase.sharedInstance().putStat(played);
        service.onCreatePresentation(display());
        android.app.Dialog presentation = ShadowDialog.getLatestDialog();
        assertEquals("Gentle Rain", text(presentation, R.id.titleLabel));
        assertEquals("Steady rain on a roof.", text(presentation, R.id.descriptionLabel));
        assertEquals("1 hour 30 minutes", text(presentation, R.id.playTimeLabel));
        assertNotNull(((ImageView) presentation.findViewById(R.id.imageView)).getDrawable());

        // Switching sound and sending REFRESH_VIEWS updates the service's scene, so the next
        // presentation shows the new scene's title.
        engine.nextSound();
        engine.notifyApp(WhiteNoiseEngine.REFRESH_VIEWS, null);
        shadowOf(Looper.getMainLooper()).idle();
        // the library tears its display down on this host; the next one shows the refreshed scene
        service.onCreatePresentation(display());
        presentation = ShadowDialog.getLatestDialog();
        assertEquals("Ocean Waves", text(presentation, R.id.titleLabel));

        // After the route is unselected, the helper must no longer report a connected or
        // connecting Cast.
        helper.onRouteUnselected(router, route);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(helper.isConnectedOrConnectingCast());
        engine.destroy();
    }

    @Test
    public void presentationDimsAfterAMinute() {
        WhiteNoiseEngine.setInitInBackground(false);
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(app);
        // The service is used unbound; its scene is set directly before the presentation is
        // created.
        CastRemoteService service = Robolectric.buildService(CastRemoteService.class).create().get();
        service.updateSceneIfNeeded(engine.getActiveScene());
        service.onCreatePresentation(display());
        android.app.Dialog presentation = ShadowDialog.getLatestDialog();
        View dim = presentation.findViewById(R.id.dimView);
        // The dim overlay is still hidden at 59 s; by 62 s it is visible at full alpha, so it
        // changes somewhere in that 3-second window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertEquals(View.GONE, dim.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, dim.getVisibility());
        assertEquals(1f, dim.getAlpha(), 0.01f);
        // The presentation is dismissed and the shared engine destroyed, so neither carries into
        // later tests.
        service.onDismissPresentation();
        engine.destroy();
    }
}
