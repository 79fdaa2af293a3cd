/*
 * Checks the file logger and the app initializer. The log test resets shared singletons and
 * initialises logging into the shared data directory. It checks one line's format, then grows the
 * file past its limit to force rotation. The initializer test queues tasks that run on a worker
 * thread and waits, idling the main looper, until the completion callback arrives on the main
 * thread. It then checks that a task queued mid-run waits for the next initApp call.
 */
package com.zenvira.library;

import com.zenvira.AppTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.zenvira.library.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogAndInitTest extends AppTest {

    @Test
    public void logWritesFormattedLinesAndRotates() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Resetting first makes Log.init take effect here instead of keeping state left by an
        // earlier test.
        com.zenvira.Singletons.reset();
        Log.init(context, true);
        File dir = new File(Utils.getPreferredDataDirWithFile(context, "shared", null));
        assertEquals(dir.getAbsolutePath(), Log.getLogPath());

        Log.w("Tag", "hello");
        File log = new File(dir, "log.txt");
        // Splitting after each newline keeps the line ending on every piece, so the last piece is
        // the newest line complete with the newline the pattern expects.
        String[] lines = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).split("(?<=\n)");
        String text = lines[lines.length - 1];
        // A warning line is the letter W with an asterisk, then month-day, the time with
        // milliseconds, two numbers, the package name, the tag, a tab and the message.
        assertTrue(text, text.matches("W\\* \\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} \\d+ \\d+ " + context.getPackageName() + " Tag\thello\n"));

        try (RandomAccessFile raf = new RandomAccessFile(log, "rw")) {
            // 1025 × 1024 bytes is just over 1024 KiB. The next write moves this file to log2.txt
            // and starts log.txt afresh, beginning with the debug line.
            raf.setLength(1025 * 1024);
        }
        Log.d("Tag", "after");
        assertTrue(new File(dir, "log2.txt").length() >= 1025 * 1024);
        assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).startsWith("D "));
    }

    @Test
    public void initializerRunsTasksInOrderOffMainThreadThenCallsBack() throws Exception {
        final List<String> ran = new ArrayList<>();
        final Thread main = Thread.currentThread();
        final Thread[] worker = new Thread[1];
        final Thread[] callback = new Thread[1];
        AppInitializer init = AppInitializer.sharedInstance();
        init.addTask(new AppInitializer.InitTask("one", () -> { ran.add("one"); worker[0] = Thread.currentThread(); }));
        // A task without a runnable adds nothing and does not stop the queue, since "two" still
        // runs after it.
        init.addTask(new AppInitializer.InitTask("none", null));
        // a task may queue another while the queue runs
        init.addTask(new AppInitializer.InitTask("two", () -> {
            ran.add("two");
            init.addTask(new AppInitializer.InitTask("three", () -> ran.add("three")));
        }));
        init.initApp(() -> callback[0] = Thread.currentThread());
        // Polls for at most 200 rounds of about 10 ms, idling the main looper each round so the
        // callback posted there can run.
        for (int i = 0; i < 200 && callback[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // "three" was queued during the run but is not run in the same pass.
        assertEquals(List.of("one", "two"), ran);
        assertNotSame(main, worker[0]);
        assertSame(main, callback[0]);

        // The task queued while the queue ran comes next; then the queue is empty and the next
        // call answers at once.
        final boolean[] called = new boolean[2];
        init.initApp(() -> called[0] = true);
        for (int i = 0; i < 200 && !called[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(List.of("one", "two", "three"), ran);
        init.initApp(() -> called[1] = true);
        // With nothing queued, the callback runs before initApp returns, so no looper idling is
        // needed.
        assertTrue(called[1]);
    }
}
