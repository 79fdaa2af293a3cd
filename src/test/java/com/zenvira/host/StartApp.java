/*
 * Drives the app through Robolectric as if a user launched it. The main loop starts each activity
 * the app asks for, gives the looper simulated time and prints every screen. It stops when the
 * activity named by the launch activity's "main_activity" metadata, or the launch activity itself,
 * is in front. With the "open" system property set, it then delivers that file with ACTION_VIEW to
 * the activity that handles it. The same run helper drives the looper throughout, so background
 * work can finish between steps.
 */
package com.zenvira.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.Duration;

/**
 * The app's host for the README's start command (not part of the test run): starts the launcher
 * activity from the manifest, follows the activities the app starts until the main activity
 * shows, and prints each screen's activity and visible texts. -Dopen=FILE then hands the file to
 * the app with ACTION_VIEW, as a user opening it would.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controller of the activity now in front, replaced by every show call.
     */
    private ActivityController<? extends Activity> current;

    @Test
    public void start() throws Exception {
        // a normal permission, granted at install
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        Intent intent = launchIntent();
        String main = null;
        // At most 1000 rounds of 50 ms of simulated time. Each round shows the activity started in
        // the previous round, if any, then collects the next one the app started.
        for (int i = 0; i < 1000 && (main == null || !main.equals(current.get().getClass().getName())); i++) {
            if (intent != null) {
                show(intent);
                if (main == null) {
                    ResolveInfo info = app.getPackageManager().resolveActivity(intent, PackageManager.GET_META_DATA);
                    // The first shown activity fixes the goal: if its metadata names
                    // main_activity, the loop runs until that class is in front. Without the
                    // metadata, the launch activity itself is the goal and the loop ends after one
                    // round.
                    main = info != null && info.activityInfo.metaData != null ? info.activityInfo.metaData.getString("main_activity") : intent.getComponent().getClassName();
                }
            }
            run(50);
            intent = shadowOf(app).getNextStartedActivity();
        }
        String open = System.getProperty("open");
        if (open != null) {
            // the device's storage is mounted, and the user accepts the storage prompt
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // An absolute file URI, so a relative path given on the command line still resolves.
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(open).getAbsoluteFile()));
            ResolveInfo info = app.getPackageManager().resolveActivity(view, 0);
            // Sets the resolved activity as the explicit component, since show needs the class
            // name.
            view.setClassName(app, info.activityInfo.name);
            if (info.activityInfo.name.equals(current.get().getClass().getName())) {
                // The activity already in front gets the file through onNewIntent instead of a
                // second instance being built.
                current.newIntent(view);
            } else {
                show(view);
            }
            // Three seconds of simulated time for the app to load the file before the screen is
            // printed.
            run(3000);
            print();
        }
    }

    /** The first screen: the launcher activity named in the manifest. */
    protected Intent launchIntent() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /**
     * Each 10 ms step moves the main looper's clock forward 10 ms and then sleeps 5 ms of real
     * time, so background threads can post results. For example, run(100) is 10 steps: 100 ms
     * simulated and about 50 ms of real time.
     */
    private void run(int millis) throws InterruptedException {
        for (int t = 0; t < millis; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
    }

    @SuppressWarnings("unchecked")
    private void show(Intent intent) throws Exception {
        // The intent must name an explicit component; the cast trusts that it names an Activity.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> previous = current;
        // setup takes the new activity through create, start and resume until it is visible.
        current = Robolectric.buildActivity(type, intent).setup();
        // as Android does, an activity that has finished is stopped and destroyed once the next shows
        if (previous != null && previous.get().isFinishing()) {
            previous.pause().stop().destroy();
        }
        run(100);
        print();
    }

    private void print() {
        // Prints the title, the visible texts of the window, and those of the latest dialog if it
        // is still showing.
        Activity activity = current.get();
        StringBuilder texts = new StringBuilder();
        texts.append("  title: ").append(activity.getTitle()).append('\n');
        collect(activity.getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            texts.append("  dialog:\n");
            collect(dialog.getWindow().getDecorView(), texts);
        }
        System.out.println("Screen: " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : "") + "\n" + texts);
    }

    private static void collect(View view, StringBuilder texts) {
        // INVISIBLE and GONE both end the walk, so nothing inside a hidden group is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped; the walk is depth-first, so texts come out in view tree order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
