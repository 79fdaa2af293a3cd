/*
 * Keeps one in-memory copy of the latest catalog postcard. requestUpdate, limited to once per 18
 * hours, starts a worker thread that downloads the JSON feed, builds a MarketPost from its first
 * result and caches that post's image as a PNG in the app cache directory. Caller threads and the
 * worker share state through mBusy, mLatestPost and the "marketEngine" preferences, which hold the
 * last request time and the title of the last post the user viewed. hasNewPost compares the post's
 * title with the stored one, recordPostViewed updates the stored title, and broadcasts tell the
 * app when a post arrives or is read.
 */
package com.zenvira.whitenoise.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zenvira.library.CoreApp;
import com.zenvira.library.Log;
import com.zenvira.library.utils.PermissionUtils;
import com.zenvira.library.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class MarketEngine {

    public static final String TAG = "MarketEngine";

    /**
     * Broadcast by the fetch worker when the parsed post's title differs from the last viewed one.
     */
    public static final String ACTION_NEW_POST = "com.zenvira.whitenoise.app.ACTION_NEW_POST";
    /**
     * Broadcast by recordPostViewed after it stores the viewed title.
     */
    public static final String ACTION_READ_POST = "com.zenvira.whitenoise.app.ACTION_READ_POST";
    /**
     * 3,600,000 ms; shouldRequestUpdate multiplies it by 18 for a 64,800,000 ms gap between
     * fetches.
     */
    public static final long HOUR_MILLIS = 1000 * 60 * 60;

    /**
     * Filled by parseInputStream; localImagePath starts empty but is set to null when the image
     * can't be cached, so readers must handle both.
     */
    public static class MarketPost {
        public boolean isNews = false;
        public String uid;
        public String title = "";
        public String description = "";
        public String link = "";
        public String imageLink = "";
        public String localImagePath = "";
    }

    /**
     * When set, the update throttle and the viewed-title check are bypassed, after the busy and
     * null checks, and neither the request time nor the viewed title is written to preferences.
     */
    public static boolean DEBUG;
    /**
     * Where the latest postcard is fetched from.
     */
    public static String POSTCARD_URL = "https://catalog.example/api/postcard";

    private Context mAppContext;

    /**
     * Written by both the caller thread and the fetch worker, so volatile keeps it visible across
     * them; true from just before the worker starts until it finishes.
     */
    private volatile boolean mBusy;

    /**
     * Replaced by the fetch worker; null before the first successful parse and after a parse
     * failure.
     */
    private MarketPost mLatestPost;

    /**
     * Reached only through sharedInstance; it stores the application context rather than the
     * context passed in.
     */
    private MarketEngine(Context context) {
        if (context == null) throw new IllegalArgumentException("Context must not be null.");
        mAppContext = context.getApplicationContext();
    }

    //    --------------------------------------------------------
    //    Private Methods
    //    --------------------------------------------------------

    private void deleteCachedPhotos() {
        File cacheDir = mAppContext.getCacheDir();
        File[] fileList = cacheDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File file, String filename) {
                int dotIndex = filename.lastIndexOf(".");
                if (dotIndex < 0) return false;

                String ext = filename.substring(dotIndex);
                if (ext == null || ext.length() <= 0) return false;

                return ext.contains("jpg") ||
                        ext.contains("png") ||
                        ext.contains("JPG") ||
                        ext.contains("PNG");
            }
        });

        if (fileList == null)
            return;

        for (File cached : fileList) {
            Log.d(TAG, "Removing cached photo " + cached.getName());
            cached.delete();
        }
    }

    /**
     * Returns the GET response's entity, or null when the INTERNET permission is missing or
     * anything throws; a response without an entity makes the length log throw, which also ends in
     * null.
     */
    private HttpEntity executeHttpRequest(String url) {
        if (!PermissionUtils.hasPermission(mAppContext, "android.permission.INTERNET")) {
            Log.e(TAG, "Unable to execute http request: missing android.permission.INTERNET");
            return null;
        }
        try {
            Log.d(TAG, "Executing http request for: " + url);

            HttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(url);

            HttpResponse response = httpClient.execute(httpGet);
            HttpEntity entity = response.getEntity();

            Log.d(TAG, "Received response for request with content length: " + entity.getContentLength());
            return entity;

        } catch (Exception e) {
            Log.e(TAG, "Error executing request: " + e.getMessage());
        }

        return null;
    }

    private String fetchPhotoIfNeededBackground(String imageLink) {
        if (imageLink == null || imageLink.length() <= 0)
            return null;

        String filename = imageLink.substring(imageLink.lastIndexOf("/")+1);
        int dotIndex = filename.lastIndexOf(".");
        if (dotIndex >= 0)
            filename = filename.substring(0, dotIndex);
        filename += ".png";

        String filePath = getPhotoPath(filename);
        File file = new File(filePath);

        // the file is cached already.
        if (file.exists()) {
            return file.getAbsolutePath();
        }

        HttpEntity entity = executeHttpRequest(imageLink);
        if (entity == null)
            return null;

        try {
            // Buffering reads the whole body into memory so its length is known; an empty body
            // skips decoding and ends in null.
            BufferedHttpEntity httpEntity = new BufferedHttpEntity(entity);
            if (httpEntity.getContentLength() > 0) {
                InputStream in = httpEntity.getContent();
                Bitmap photo = BitmapFactory.decodeStream(in);
                in.close();
                if (photo != null) {
                    // save photo to cache directory.

                    FileOutputStream out = new FileOutputStream(file);
                    // The image is re-encoded as PNG whatever its source format; PNG is lossless,
                    // so the quality value 60 has no effect.
                    boolean compress = photo.compress(Bitmap.CompressFormat.PNG, 60, out);
                    out.close();

                    if (compress) {
                        Log.d(TAG, "Saved photo to: " + file.getAbsolutePath());
                        return file.getAbsolutePath();

                    } else {
                        Log.d(TAG, "Failed to save photo.");
                        // The failed file is removed so later exists() checks don't treat it as
                        // cached.
                        file.delete();
                    }

                } else {
                    Log.d(TAG, "Failed to retrieve photo.");
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Failed to save photo: " + e.getMessage());
            file.delete();
        }

        return null;
    }

    private String getPhotoPath(String filename) {
        File cacheDir = mAppContext.getCacheDir();
        return cacheDir.getAbsolutePath() + File.separator + filename;
    }

    private boolean hasArchiveFile(String content) {
        if (content == null)
            return false;

        // simple marker search for a link to a .wna archive.
        int search = 0;
        while ((search = content.indexOf("<a", search)) >= 0) {
            int start = 0, end = 0, hrefIndex = content.indexOf("href=", search);
            start = hrefIndex + 6;
            end = content.indexOf("\"", start);
            String path = content.substring(start, end);
            if (path.contains(".wna"))
                return true;
            search += 2;
        }

        return false;
    }

    /**
     * Asks the platform directly; any exception counts as no permission.
     */
    private boolean haveInternetPermission() {
        try {
            return mAppContext.checkCallingOrSelfPermission("android.permission.INTERNET") == PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) {
            Log.e(TAG, "Failed to check for INTERNET permission: " + e.getMessage());
        }

        return false;
    }

    private void parseInputStream(InputStream in) {
        try {
            StringBuilder builder = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String line;
            while ((line = reader.readLine()) != null)
                builder.append(line + '\n');
            String content = builder.toString();
            if (content.length() == 0)
                throw new Exception("Failed to receive data from server");

            JSONObject root = new JSONObject(content);
            JSONArray results = root.getJSONArray("Results");
            if (results.length() == 0)
                throw new Exception("Failed to get Results from server");

            root = results.getJSONObject(0);
            String uid = root.getString("Uid");
            String displayTitle = root.getString("Label");
            String description = root.getString("Description");
            String imageLink = root.getString("ImageUrl");
            String slug = root.getString("Slug");
            String displayUrl = "http://catalog.example/sound/" + slug + "?id=" + uid;

            // read element entries.
            mLatestPost = new MarketPost();
            mLatestPost.uid = uid;
            mLatestPost.title = displayTitle;
            mLatestPost.description = description;
            mLatestPost.link = displayUrl;
            mLatestPost.imageLink = imageLink;
            // The post is already visible through getLatestPost while this download blocks the
            // worker, so a reader during a fetch can see localImagePath still empty; the value set
            // here may be null.
            mLatestPost.localImagePath = fetchPhotoIfNeededBackground(mLatestPost.imageLink);

            Log.d(TAG, "Title: " + mLatestPost.title + "\nDescription: " + mLatestPost.description + "\nLink: " + mLatestPost.link + "\nImage Link: " + mLatestPost.imageLink + "\nLocal Image Path: " + mLatestPost.localImagePath);

        } catch (Exception e) {
            Log.e(TAG, "Failed to read market postcard: " + e.getMessage());
            mLatestPost = null;
        }
    }

    /**
     * mBusy is raised before start() so the worker can't clear it before it is set.
     */
    private void requestUpdateBackground(final String requestUrl) {
        Runnable func = new Runnable() {
            @Override
            public void run() {
                // mBusy is true for the whole fetch, from before the thread starts. It is cleared on
                // every exit path, and before hasNewPost is called, because hasNewPost answers
                // false while busy.
                HttpEntity entity = executeHttpRequest(requestUrl);
                if (entity == null) {
                    mBusy = false;
                    return;
                }
                try {
                    InputStream in = entity.getContent();
                    parseInputStream(in);
                    in.close();
                    mBusy = false;
                    if (hasNewPost()) {
                        Utils.notifyApp(mAppContext, ACTION_NEW_POST, null);
                    }
                } catch (IOException e) {
                    // A read or close failure only logs and clears mBusy; no broadcast is sent.
                    Log.e(TAG, "Error fetching market feed: " + e.getMessage());
                    mBusy = false;
                }
            }
        };

        try {
            Thread thread = new Thread(func);
            mBusy = true;
            thread.start();
            // Waits at most 100 ms, so a quick failure finishes before requestUpdate returns while
            // slower fetches carry on in the background; an interrupt here is only logged and the
            // worker keeps running.
            thread.join(100);

        } catch (InterruptedException e) {
            Log.e(TAG, "Error joining market request thread: " + e.getMessage());
        }
    }

    //    --------------------------------------------------------
    //    Public Members
    //    --------------------------------------------------------

    public static synchronized MarketEngine sharedInstance() {
        // Created lazily from CoreApp's application; synchronized so concurrent first calls make
        // one instance, and the constructor throws if that application is null.
        if (_self == null) {
            _self = new MarketEngine(CoreApp.getApp());
        }
        return _self;
    }

    /**
     * Returns at once when the image is cached; otherwise downloads on a new thread and discards
     * the path, so callers check havePhoto or getLocalPhotoPath afterwards.
     */
    public void fetchPhotoIfNeeded(final String imageLink) {
        if (havePhoto(imageLink))
            return;

        Runnable func = new Runnable() {
            @Override
            public void run() {
                fetchPhotoIfNeededBackground(imageLink);
            }
        };

        Thread thread = new Thread(func);
        thread.start();
    }

    public MarketEngine.MarketPost getLatestPost() {
        return mLatestPost;
    }

    /**
     * Looks in the cache only and never downloads; null until the image has been cached.
     */
    public String getLocalPhotoPath(String imageLink) {
        if (imageLink == null || imageLink.length() == 0)
            return null;

        String filename = imageLink.substring(imageLink.lastIndexOf("/")+1);
        int dotIndex = filename.lastIndexOf(".");
        if (dotIndex >= 0)
            filename = filename.substring(0, dotIndex);
        filename += ".png";

        String filePath = getPhotoPath(filename);
        File file = new File(filePath);

        // the file is cached already.
        if (file.exists()) {
            return file.getAbsolutePath();
        }

        return null;
    }

    /**
     * False while a fetch runs or when there is no post; otherwise a post is new when its title
     * differs, ignoring case, from the one recordPostViewed stored, so stored Rainy Night against
     * Rainy night gives false.
     */
    public boolean hasNewPost() {
        if (mBusy)
            return false;

        if (mLatestPost == null)
            return false;

        if (DEBUG)
            return true;

        String postcardTitle = mAppContext.getSharedPreferences("marketEngine", Context.MODE_PRIVATE).getString("latest_post", "");
        return !postcardTitle.equalsIgnoreCase(mLatestPost.title);
    }

    public boolean havePhoto(String imageLink) {

        if (imageLink == null || imageLink.length() == 0)
            return false;
        String filename = imageLink.substring(imageLink.lastIndexOf("/")+1);
        int dotIndex = filename.lastIndexOf(".");
        if (dotIndex >= 0)
            filename = filename.substring(0, dotIndex);
        filename += ".png";
        String filePath = getPhotoPath(filename);
        return new File(filePath).exists();
    }

    public boolean havePostSound() {
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(mAppContext);
        return mLatestPost != null && engine.findSoundSceneWithId(mLatestPost.uid) != null;
    }

    /**
     * The stored title is what hasNewPost compares against, so after this call the same post no
     * longer counts as new.
     */
    public void recordPostViewed() {
        if (mLatestPost == null)
            return;

        if (!DEBUG) {
            SharedPreferences pref = mAppContext.getSharedPreferences("marketEngine", Context.MODE_PRIVATE);
            pref.edit().putString("latest_post", mLatestPost.title).apply();
            Utils.notifyApp(mAppContext, ACTION_READ_POST, null);
        }
    }

    /**
     * The request time is stored right after the worker starts, whatever the outcome; a failure
     * that leaves mLatestPost null still permits an immediate retry, because shouldRequestUpdate
     * returns true then.
     */
    public void requestUpdate() {
        if (!shouldRequestUpdate()) {
            Log.d(TAG, "Skipping update request, not enough time has passed.");
            return;
        }

        if (!haveInternetPermission()) {
            Log.e(TAG, "Unable to request update: missing INTERNET permission.");
            return;
        }

        requestUpdateBackground(POSTCARD_URL);

        if (!DEBUG) {
            Calendar now = Calendar.getInstance();
            SharedPreferences pref = mAppContext.getSharedPreferences("marketEngine", Context.MODE_PRIVATE);
            pref.edit().putLong("last_market_request", now.getTimeInMillis()).apply();
        }
    }

    /**
     * Checks in order: busy gives false, DEBUG gives true, no post in memory gives true, else at
     * least 18 hours since the stored time. A stored 1,000,000 with now at 65,799,999 differs by
     * 64,799,999 ms, just under 64,800,000, so false. mLatestPost lives only in memory, so the
     * first call after process start always passes.
     */
    public boolean shouldRequestUpdate() {
        Log.d(TAG, "shouldRequestUpdate busy: " + mBusy);
        if (mBusy)
            return false;

        if (DEBUG)
            return true;

        if (mLatestPost == null)
            return true;

        SharedPreferences pref = mAppContext.getSharedPreferences("marketEngine", Context.MODE_PRIVATE);
        Calendar now = Calendar.getInstance();
        long requestMillis = pref.getLong("last_market_request", 0);
        return now.getTimeInMillis() - requestMillis >= (18 * HOUR_MILLIS); // 18 hours
    }

    private static MarketEngine _self;
}
