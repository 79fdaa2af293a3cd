/*
 * Tests the library helpers under Robolectric with shadowed system services. The screen-state
 * helper reports on only when the device is interactive and not locked, with an override and a
 * daydream case. The wake-lock helper holds its lock until released, and the notification builder
 * uses the media template only when asked. NavHelper navigates and pops a graph built in code, and
 * ignores null controllers and unknown destinations.
 */
package com.zenvira.library;

import com.zenvira.AppTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.navigation.NavController;
import androidx.navigation.NavGraph;
import androidx.navigation.NavGraphNavigator;
import androidx.navigation.fragment.FragmentNavigator;
import androidx.navigation.fragment.NavHostFragment;


import com.zenvira.library.helpers.NavHelper;
import com.zenvira.library.helpers.NotificationHelper;
import com.zenvira.library.helpers.ScreenLockHelper;
import com.zenvira.library.helpers.WakeLockHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void screenIsOnOnlyWhenInteractiveAndUnlocked() {
        // A shared helper; turning the override back off and unregistering at the end keep its
        // state from affecting later checks.
        ScreenLockHelper helper = ScreenLockHelper.sharedInstance();
        PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        KeyguardManager km = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(pm).setIsInteractive(true);
        assertTrue(helper.isScreenOn(app));

        // Restricted input mode is how the keyguard reports a locked screen, so interactive alone
        // isn't enough.
        shadowOf(km).setinRestrictedInputMode(true);
        assertFalse(helper.isScreenOn(app));
        shadowOf(km).setinRestrictedInputMode(false);

        shadowOf(pm).setIsInteractive(false);
        assertFalse(helper.isScreenOn(app));
        // The override reports on even though the device is not interactive.
        helper.setScreenOverrideAlwaysOn(true);
        assertTrue(helper.isScreenOn(app));
        helper.setScreenOverrideAlwaysOn(false);

        // a daydream reads as off until it ends, or until nothing listens for its end
        shadowOf(pm).setIsInteractive(true);
        helper.register(app);
        app.sendBroadcast(new Intent(Intent.ACTION_DREAMING_STARTED));
        // Drains the looper so the receiver added by register gets the dream broadcast.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(helper.isScreenOn(app));
        helper.unregister(app);
        // Unregistering drops the daydream state, so the screen reads as on again.
        assertTrue(helper.isScreenOn(app));
    }

    @Test
    public void wakeLockIsHeldUntilReleased() {
        WakeLockHelper.acquireLocks(app);
        // ShadowPowerManager returns the wake lock created most recently, which is the one
        // acquireLocks took.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        WakeLockHelper.releaseLocks(app);
        assertFalse(lock.isHeld());
    }

    @Test
    public void notificationBuildsWithAndWithoutMediaStyle() {
        for (boolean media : new boolean[]{true, false}) {
            // Both styles must accept the same calls through BuilderInterface.
            NotificationHelper.BuilderInterface builder = new NotificationHelper(app, media).getBuilder();
            builder.setSmallIcon(android.R.drawable.ic_media_play);
            builder.setContentTitle("Rain");
            // Index 0 is passed even though no action was added.
            builder.setShowActionsInCompactView(0);
            Notification n = builder.build();
            assertEquals("Rain", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            String template = n.extras.getString(Notification.EXTRA_TEMPLATE);
            // Only the media flag puts a MediaStyle template in the extras; a plain notification
            // has none.
            assertEquals(media, template != null && template.contains("MediaStyle"));
        }
    }

    @Test
    public void navHelperNavigatesPopsAndSwallowsErrors() {
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        FrameLayout host = new FrameLayout(activity);
        // Fixed id 42 for the container, used by both the fragment transaction and
        // findNavHostFragment.
        host.setId(42);
        activity.setContentView(host);
        NavHostFragment fragment = new NavHostFragment();
        // commitNow attaches the fragment at once, so its NavController is ready on the next line.
        activity.getSupportFragmentManager().beginTransaction().add(42, fragment).commitNow();
        NavController controller = fragment.getNavController();

        FragmentNavigator navigator = controller.getNavigatorProvider().getNavigator(FragmentNavigator.class);
        // The graph is built in code: destinations 1 and 2 both show a plain Fragment, and 1 is
        // the start.
        NavGraph graph = controller.getNavigatorProvider().getNavigator(NavGraphNavigator.class).createDestination();
        for (int id = 1; id <= 2; id++) {
            FragmentNavigator.Destination dest = navigator.createDestination();
            dest.setId(id);
            dest.setClassName(androidx.fragment.app.Fragment.class.getName());
            graph.addDestination(dest);
        }
        graph.setStartDestination(1);
        controller.setGraph(graph);

        assertNotNull(NavHelper.findNavHostFragment(activity, 42));
        NavHelper.navigateTo(controller, 2, null, null);
        // Drains the looper so the fragment transaction for destination 2 completes before the
        // check.
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(2, controller.getCurrentDestination().getId());
        NavHelper.popBack(controller);
        assertEquals(1, controller.getCurrentDestination().getId());

        // An unknown destination, a null controller, a null navigateUp and a view with no
        // controller must all return quietly without throwing, and the current destination stays
        // at 1.
        NavHelper.navigateTo(controller, 99, null, null);
        NavHelper.navigateTo(null, 2, null, null);
        assertFalse(NavHelper.navigateUp(null));
        assertNull(NavHelper.findNavController(new android.view.View(activity)));
        assertEquals(1, controller.getCurrentDestination().getId());
    }
}
