/*
 * Robolectric tests for how the app starts and stops. The launcher entry opens the splash, which
 * shows loading progress and then opens SleepActivity. The main activity's lifecycle drives the
 * app-state hooks and binds and unbinds WhiteNoiseService. An EXIT_APP notice finishes the
 * activity and stops playback. A saved list naming a sound without audio raises a dialog that can
 * drop it. All tests share the engine from WhiteNoiseEngine.sharedInstance, which tearDown
 * destroys after each test.
 */
package com.zenvira.whitenoise.app;

import com.zenvira.AppTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.WhiteNoiseService;
import com.zenvira.whitenoise.library.WhiteNoiseSplashActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The main activity, recording the app-state hooks CoreActivity calls. */
    public static class RecordingActivity extends SleepActivity {
        /**
         * Each hook appends its name, so the tests check both how often and in which order the
         * hooks ran.
         */
        final List<String> hooks = new ArrayList<>();

        @Override
        public void onAppLaunched() {
            hooks.add("launched");
        }

        @Override
        public void onAppEnteredBackground() {
            hooks.add("background");
        }

        @Override
        public void onAppEnteredForeground() {
            hooks.add("foreground");
        }
    }

    @After
    public void tearDown() {
        // The engine is one shared instance across tests, so destroying it here makes the next
        // sharedInstance call build a new one; waitForEngine runs first so destroy does not meet
        // an engine that is still loading.
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(app);
        waitForEngine(engine);
        engine.destroy();
    }

    @Test
    public void launcherShowsSplashProgressThenTheMainActivity() {
        // The package's launch intent must resolve to the splash activity; setup() then takes the
        // splash through create, start and resume.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(WhiteNoiseSplashActivity.class.getName(), launch.getComponent().getClassName());
        ActivityController<WhiteNoiseSplashActivity> splash = Robolectric.buildActivity(WhiteNoiseSplashActivity.class, launch).setup();

        waitForEngine(WhiteNoiseEngine.sharedInstance(app));
        // The splash's first content child is expected to be a TextView holding a progress message
        // that ends in an ellipsis, like the engine's loading messages.
        android.view.ViewGroup content = splash.get().findViewById(android.R.id.content);
        String shown = ((TextView) content.getChildAt(0)).getText().toString();
        assertTrue(shown, shown.endsWith("…"));

        // Once the engine is ready, the splash must have started SleepActivity and finished
        // itself.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(SleepActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void lifecycleBroadcastsReachTheActivityAndTheServiceIsBoundAndUnbound() {
        WhiteNoiseService service = Robolectric.buildService(WhiteNoiseService.class).create().get();
        // Robolectric does not bind for real, so bindService for WhiteNoiseService is told to hand
        // back this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WhiteNoiseService.class),
                service.onBind(new Intent()));

        ActivityController<RecordingActivity> main = Robolectric.buildActivity(RecordingActivity.class).setup();
        // Idling the main looper delivers what the lifecycle posted: after setup only the launch
        // hook has run, and exactly one connection is bound.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("launched"), main.get().hooks);
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());

        // Going to the background fires only the background hook and unbinds the single
        // connection.
        main.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("launched", "background"), main.get().hooks);
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());

        // Coming back adds the foreground hook, and launched is not repeated.
        main.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("launched", "background", "foreground"), main.get().hooks);
        waitForEngine(WhiteNoiseEngine.sharedInstance(app));
    }

    @Test
    public void exitAppFinishesAndStopsPlayback() {
        ActivityController<SleepActivity> main = Robolectric.buildActivity(SleepActivity.class).setup();
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(app);
        waitForEngine(engine);
        engine.playSound();
        assertTrue(engine.isPlaying());

        // EXIT_APP carries no payload; once the main looper runs, the activity must be finishing
        // and playback must have stopped.
        engine.notifyApp(WhiteNoiseEngine.EXIT_APP, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.get().isFinishing());
        assertFalse(engine.isPlaying());
    }

    @Test
    public void missingSoundsDialogRemovesThem() throws Exception {
        // a saved list that names an imported sound whose audio is gone
        File sounds = new File(Utils.getDataDirWithFile(app, "files/sounds.plist"));
        // The data directory may not exist in a fresh sandbox, so it is created before the file is
        // written.
        sounds.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(sounds)) {
            out.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><array><dict>"
                    + "<key>contentType</key><integer>0</integer><key>sounds</key><array><dict>"
                    + "<key>uid</key><string>lost-sound</string><key>label</key><string>Lost</string>"
                    + "<key>filename</key><string>lost</string></dict></array></dict></array></plist>").getBytes("UTF-8"));
        }
        Robolectric.buildActivity(SleepActivity.class).setup();
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(app);
        waitForEngine(engine);

        // The missing sound raises a three-button dialog, and the negative button is the one this
        // test expects to remove the sound.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertNotNull(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertNotNull(dialog.getButton(DialogInterface.BUTTON_NEUTRAL));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // A one-element array lets the anonymous listener set the flag, since locals it captures
        // must be effectively final.
        boolean[] saved = new boolean[1];
        engine.save(new com.zenvira.library.BackgroundTask.TaskListener() {
            public void onTaskStarting() {
            }

            public void onTaskCompleted() {
                saved[0] = true;
            }
        });
        // Waits at most 300 rounds of about 10 ms, idling the main looper each round so callbacks
        // posted there can run.
        for (int i = 0; i < 300 && !saved[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The rewritten file must no longer name the lost sound but must still hold the stock
        // content.
        String written = new String(Files.readAllBytes(sounds.toPath()), "UTF-8");
        assertFalse(written.contains("lost-sound"));
        assertTrue(written.contains("Rain"));
    }
}
