/*
 * Tests the Flutter application and activity under Robolectric. On launch the app should broadcast
 * its state, bind the playback service, start an audio session and show its FlutterView. Going to
 * the background should stop playback and unbind when background audio is off, and coming back
 * should reconnect. Long playback should survive the ten-minute keep-alive, and back presses and
 * exit results should still finish the activity through CoreActivity. Each test destroys the
 * engine it used, and AppTest's teardown clears the singletons.
 */
package com.zenvira.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenvira.AppTest;
import com.zenvira.whitenoise.common.media.SimpleAudioSession;
import com.zenvira.whitenoise.library.CoreActivity;
import com.zenvira.whitenoise.library.ServiceController;
import com.zenvira.whitenoise.library.WNSInterface;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.WhiteNoiseService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import io.flutter.view.FlutterView;

@RunWith(RobolectricTestRunner.class)
@Config(application = WNCoreFlutterApp.class)
public class FlutterTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void flutterAppBindsOnLaunchAndStopsAudioInBackgroundWhenNotAllowed() {
        // the playback service, as far as the app's binding goes
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WhiteNoiseService.class), new WNSInterface.Stub() {
            @Override
            public void exit() {
            }
        });
        // Records each broadcast's action in arrival order, so the asserts check both which events
        // came and their sequence.
        final List<String> actions = new ArrayList<>();
        IntentFilter filter = new IntentFilter(CoreFlutterApp.ACTION_APP_LAUNCHED);
        filter.addAction(CoreFlutterApp.ACTION_APP_BACKGROUND);
        filter.addAction(CoreFlutterApp.ACTION_APP_FOREGROUND);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
            }
        }, filter);

        ActivityController<FlutterCoreActivity> flutter = Robolectric.buildActivity(FlutterCoreActivity.class).setup();
        // Drains the main looper so broadcasts and the service connection queued during setup are
        // delivered before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        // Only the launch event so far; neither a background nor a foreground event was sent
        // during setup.
        assertEquals(List.of(CoreFlutterApp.ACTION_APP_LAUNCHED), actions);
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        assertNotNull(SimpleAudioSession.sharedInstance(app).getSessionToken());
        // the delegate put its FlutterView up as the content
        FlutterView view = flutter.get().getFlutterView();
        assertEquals(view, ((ViewGroup) flutter.get().findViewById(android.R.id.content)).getChildAt(0));
        // The app tracks the resumed activity as its top activity.
        assertEquals(flutter.get(), ((WNCoreFlutterApp) app).getTopActivity());

        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(app);
        // The engine has to finish its background init before playSound can be tested.
        waitForEngine(engine);
        // With background audio off, leaving the foreground must stop playback.
        engine.setAllowBGAudio(false);
        engine.playSound();
        assertTrue(engine.isPlaying());
        flutter.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        // After stop the app reports the background, and playback, the media session and the
        // service binding have all been released.
        assertEquals(List.of(CoreFlutterApp.ACTION_APP_LAUNCHED, CoreFlutterApp.ACTION_APP_BACKGROUND), actions);
        assertFalse(engine.isPlaying());
        assertNull(SimpleAudioSession.sharedInstance(app).getSessionToken());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertFalse(ServiceController.sharedInstance(app).isServiceConnected());

        // restart followed by start and resume brings the app back, so a third broadcast, the
        // foreground event, arrives and the service connects again.
        flutter.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CoreFlutterApp.ACTION_APP_FOREGROUND, actions.get(2));
        assertTrue(ServiceController.sharedInstance(app).isServiceConnected());
        engine.destroy();
    }

    @Test
    public void theKeepAliveEventAfterTenMinutesOfPlaybackDoesNotEndTheFlutterApp() {
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(app);
        waitForEngine(engine);
        engine.playSound();
        // 601 seconds of simulated time, one second past ten minutes, so the keep-alive event
        // fires while playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(601));
        assertTrue(engine.isPlaying());
        engine.destroy();
    }

    /** Flutter handles no back press or result here, so both reach CoreActivity. */
    @Test
    public void unhandledBackAndActivityResultsReachTheCoreActivity() {
        FlutterCoreActivity flutter = Robolectric.buildActivity(FlutterCoreActivity.class).setup().get();
        // RESULT_EXIT from any request code makes the activity finish.
        flutter.onActivityResult(1, CoreActivity.RESULT_EXIT, null);
        assertTrue(flutter.isFinishing());

        FlutterCoreActivity other = Robolectric.buildActivity(FlutterCoreActivity.class).setup().get();
        // Flutter doesn't consume the back press, so CoreActivity handles it and finishes.
        other.onBackPressed();
        assertTrue(other.isFinishing());
        // Waits for the engine's background init to complete before destroying it.
        waitForEngine(WhiteNoiseEngine.sharedInstance(app));
        WhiteNoiseEngine.sharedInstance(app).destroy();
    }
}
