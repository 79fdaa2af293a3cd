/*
 * Robolectric tests for the market features: the stored login profile (MarketLoginData), the
 * postcard feed that MarketEngine fetches, how the main screen shows a new post, and the touch
 * gestures of PostCardActivity. Profile tests write or save a file and then call Singletons.reset,
 * so the next sharedInstance call has to reload from disk. Postcard tests point the static
 * MarketEngine.POSTCARD_URL at a loopback HttpServer and restore it in finally blocks, because the
 * value outlives the test. The fetch runs off the main thread, so the tests alternate idling the
 * main looper with short sleeps until a broadcast or a started activity appears.
 */
package com.zenvira.whitenoise.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;
import com.zenvira.AppTest;
import com.zenvira.Singletons;
import com.zenvira.library.utils.Utils;
import com.zenvira.library.views.PostCardActivity;
import com.zenvira.library.views.PostCardView;
import com.zenvira.whitenoise.app.SleepActivity;
import com.zenvira.whitenoise.common.MarketLoginData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class MarketTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void profileLoadsLegacyDataSavesAndGatesUploads() throws Exception {
        // The legacy plist goes into ".sharedDataFile" before the first sharedInstance call, so
        // the instance built below has to find and read it on its first load.
        try (FileOutputStream out = new FileOutputStream(Utils.getDataDirWithFile(app, ".sharedDataFile"))) {
            out.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict>"
                    + "<key>LoginDisplayName</key><string>Dreamer</string><key>LoginUserId</key><string>u-7</string>"
                    + "<key>LoginType</key><string>email</string></dict></plist>").getBytes("UTF-8"));
        }
        // The asserts below expect the plist values, plus this app's own version name and version
        // code stored under its package name.
        MarketLoginData profile = MarketLoginData.sharedInstance(app);
        assertEquals("Dreamer", profile.getString(MarketLoginData.KEY_DISPLAY_NAME));
        assertEquals("u-7", profile.getString(MarketLoginData.KEY_USER_ID));
        assertTrue(profile.isProviderEmail());
        assertEquals("1.0", profile.getString(app.getPackageName()));
        assertEquals("1", profile.getString(app.getPackageName() + MarketLoginData.KEY_VERSION_CODE_SUFFIX));

        JsonObject values = new JsonObject();
        values.addProperty(MarketLoginData.KEY_DISPLAY_NAME, "Sleeper");
        values.addProperty(MarketLoginData.KEY_UPLOAD_SOUND, true);
        // The JsonObject sets only the display name and the upload flag, and the user id is
        // checked again after the reload, so setAll must merge into the existing values rather
        // than replace them.
        profile.setAll(values);
        assertTrue(profile.save());
        // Dropping the cached singleton makes the next sharedInstance read back what save wrote,
        // so these asserts prove the values were persisted and do not just sit in memory.
        Singletons.reset();
        profile = MarketLoginData.sharedInstance(app);
        assertEquals("Sleeper", profile.getString(MarketLoginData.KEY_DISPLAY_NAME));
        assertEquals("u-7", profile.getString(MarketLoginData.KEY_USER_ID));

        // uploads need a flag and a market app of version 19 or later
        assertFalse(profile.isMarketUploadEnabled());
        // The market package's version code uses the same suffix key as the app's own. With the
        // upload flag already true from setAll, a value of "19" meets both conditions.
        profile.setString("com.zenvira.whitenoise.market" + MarketLoginData.KEY_VERSION_CODE_SUFFIX, "19");
        assertTrue(profile.isMarketUploadEnabled());
        // Clearing the flag turns uploads off again. Setting KEY_IS_ADMIN to 1 turns them back on
        // while the flag is still 0, so the admin flag stands in for the upload flag.
        profile.setUserFlag(MarketLoginData.KEY_UPLOAD_SOUND, 0);
        assertFalse(profile.isMarketUploadEnabled());
        profile.setUserFlag(MarketLoginData.KEY_IS_ADMIN, 1);
        assertTrue(profile.isMarketUploadEnabled());
    }

    @Test
    public void profileStaysPrivateWhenStorageIsGrantedLater() {
        MarketLoginData profile = MarketLoginData.sharedInstance(app);
        profile.setString(MarketLoginData.KEY_TOKEN, "bearer-1");
        assertTrue(profile.save());
        // Storage is granted only after the first save. The profile must reload with its token,
        // and its second save must still create neither file in the shared directory.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Singletons.reset();
        profile = MarketLoginData.sharedInstance(app);
        assertEquals("bearer-1", profile.getString(MarketLoginData.KEY_TOKEN));
        assertTrue(profile.save());
        assertFalse(new File(Utils.getSharedDirWithFile(null, ".marketProfile")).exists());
        assertFalse(new File(Utils.getSharedDirWithFile(null, ".sharedDataFile")).exists());
    }

    /** A loopback catalog serving one post and its image; MarketEngine.POSTCARD_URL points at it. */
    private HttpServer postcardServer(AtomicInteger requests) throws Exception {
        // The served bytes are a PNG asset even though the URL ends in .jpg. The fetch test
        // expects the cached copy at the cache dir plus "/autumn.png".
        byte[] png;
        try (InputStream in = app.getAssets().open("images/postcard-small.png")) {
            png = in.readAllBytes();
        }
        // Port 0 lets the OS pick a free port. base is built from the port actually bound, so the
        // JSON's ImageUrl points back at this same server.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Only catalog requests bump the counter, not image requests, so the throttle test can
        // count real catalog fetches.
        server.createContext("/api/postcard", exchange -> {
            requests.incrementAndGet();
            byte[] body = ("{\"Results\":[{\"Uid\":\"p-1\",\"Label\":\"Autumn Rain\",\"Description\":\"New this week\","
                    + "\"ImageUrl\":\"" + base + "/img/autumn.jpg\",\"Slug\":\"autumn-rain\"}]}").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/img/autumn.jpg", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        // a normal permission: granted at install
        shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET);
        // The field is static and shared by every test, so each caller restores it in a finally
        // block.
        MarketEngine.POSTCARD_URL = base + "/api/postcard";
        return server;
    }

    @Test
    public void postcardIsFetchedCachedAndThrottled() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        HttpServer server = postcardServer(requests);
        // A one-element array gives the anonymous receiver a counter it can change from inside the
        // inner class.
        int[] newPosts = new int[1];
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                newPosts[0]++;
            }
        }, new IntentFilter(MarketEngine.ACTION_NEW_POST));
        try {
            MarketEngine market = MarketEngine.sharedInstance();
            market.requestUpdate();
            // Up to 300 rounds of about 10 ms each. Every round idles the main looper so a
            // broadcast posted from the background fetch gets delivered, and the loop ends as soon
            // as one arrives.
            for (int i = 0; i < 300 && newPosts[0] == 0; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            // Exactly one broadcast for the single post the server returns.
            assertEquals(1, newPosts[0]);
            MarketEngine.MarketPost post = market.getLatestPost();
            assertEquals("Autumn Rain", post.title);
            assertEquals("http://catalog.example/sound/autumn-rain?id=p-1", post.link);
            assertTrue(post.localImagePath.endsWith("autumn.png"));
            assertEquals(app.getCacheDir().getAbsolutePath() + "/autumn.png", post.localImagePath);
            // Decoding the cached file checks that a real image was stored, not just a path.
            assertEquals(300, BitmapFactory.decodeFile(post.localImagePath).getWidth());

            // A second request right after the first falls inside the throttle window. After 200
            // ms the server has still seen only one catalog request.
            market.requestUpdate();
            Thread.sleep(200);
            assertEquals(1, requests.get());

            // after 18 hours a failed fetch keeps the post it had
            server.stop(0);
            // Moving "last_market_request" back 19 hours puts it past the 18-hour window. The next
            // request therefore goes to the stopped server and fails, and the post from before
            // must remain.
            app.getSharedPreferences("marketEngine", Context.MODE_PRIVATE).edit()
                    .putLong("last_market_request", System.currentTimeMillis() - 19 * MarketEngine.HOUR_MILLIS).commit();
            market.requestUpdate();
            Thread.sleep(300);
            assertEquals("Autumn Rain", market.getLatestPost().title);
        } finally {
            server.stop(0);
            MarketEngine.POSTCARD_URL = "https://catalog.example/api/postcard";
        }
    }

    @Test
    public void mainScreenShowsANewPostOnceAndATapOpensItsLink() throws Exception {
        HttpServer server = postcardServer(new AtomicInteger());
        try {
            // setup() takes the activity through create, start and resume, and the main screen
            // starts the update itself; this test never calls requestUpdate.
            SleepActivity main = Robolectric.buildActivity(SleepActivity.class).setup().get();
            Intent card = null;
            // Polls for the card activity the same way the fetch test polls for the broadcast,
            // about 3 s at most.
            for (int i = 0; i < 300 && card == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                card = shadowOf(main).getNextStartedActivity();
                Thread.sleep(10);
            }
            assertEquals(PostCardActivity.class.getName(), card.getComponent().getClassName());
            // The card text is the title and the description joined by a newline, and the image
            // extra is the cached file path.
            assertEquals("Autumn Rain\nNew this week", card.getStringExtra(PostCardActivity.EXTRA_POST_TEXT));
            assertEquals(app.getCacheDir().getAbsolutePath() + "/autumn.png", card.getStringExtra(PostCardActivity.EXTRA_POST_IMAGE));
            // Once the card is shown the post no longer counts as new, so it is shown only once.
            assertFalse(MarketEngine.sharedInstance().hasNewPost());

            // Returning RESULT_OK with the card intent as data acts as a tap on the card, and the
            // main screen then opens the post link with ACTION_VIEW.
            shadowOf(main).receiveResult(card, Activity.RESULT_OK, card);
            Intent link = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, link.getAction());
            assertEquals("http://catalog.example/sound/autumn-rain?id=p-1", link.getDataString());
        } finally {
            server.stop(0);
            MarketEngine.POSTCARD_URL = "https://catalog.example/api/postcard";
        }
    }

    /**
     * The down time and the event time are the same, and the meta state is 0. The event goes
     * straight to onTouchEvent, without touch dispatch.
     */
    private static void touch(PostCardView view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * The card gets a text and a link but no image extra.
     */
    private PostCardActivity card() {
        Intent intent = new Intent(app, PostCardActivity.class)
                .putExtra(PostCardActivity.EXTRA_POST_TEXT, "Autumn Rain is here")
                .putExtra(PostCardActivity.EXTRA_POST_LINK, "http://catalog.example/sound/autumn-rain?id=p-1");
        PostCardActivity activity = Robolectric.buildActivity(PostCardActivity.class, intent).setup().get();
        PostCardView view = activity.findViewById(com.zenvira.library.R.id.postcardView);
        // Layout and one draw at 480x800 give the view a size and a first frame before the
        // touches, so 240,400 is its centre.
        view.layout(0, 0, 480, 800);
        view.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
        return activity;
    }

    @Test
    public void postcardTapReturnsOkAndSwipeCancels() {
        PostCardActivity tapped = card();
        PostCardView view = tapped.findViewById(com.zenvira.library.R.id.postcardView);
        // A down and an up at the same point form a tap. idleFor lets any delayed finish run, and
        // the result must be OK and carry the text back.
        touch(view, MotionEvent.ACTION_DOWN, 240, 400);
        touch(view, MotionEvent.ACTION_UP, 240, 400);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(tapped.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(tapped).getResultCode());
        assertEquals("Autumn Rain is here", shadowOf(tapped).getResultIntent().getStringExtra(PostCardActivity.EXTRA_POST_TEXT));

        PostCardActivity swiped = card();
        view = swiped.findViewById(com.zenvira.library.R.id.postcardView);
        touch(view, MotionEvent.ACTION_DOWN, 240, 400);
        // Two moves drag 200 px to the left (240 to 120 to 40) before the up, and the gesture must
        // end with RESULT_CANCELED.
        touch(view, MotionEvent.ACTION_MOVE, 120, 400);
        touch(view, MotionEvent.ACTION_MOVE, 40, 400);
        touch(view, MotionEvent.ACTION_UP, 40, 400);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(swiped.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(swiped).getResultCode());
    }
}
