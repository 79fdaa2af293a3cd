/*
 * Sends a JSON body by HTTP POST on a new thread and reports the outcome to a StatsPostListener on
 * that same thread. Any 2xx status counts as success, and 204 means the server changed nothing.
 * Other statuses and thrown exceptions both reach onStatsPostFailed as a StatsClientError. Every
 * call starts its own thread, so posts may overlap and may finish in any order.
 */
package com.zenvira.whitenoise.library.stats;

import com.zenvira.library.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts listening statistics as JSON to the stats server, on a background thread, and reports
 * the result to its listener there.
 */
public class StatsClient {
    private static final String TAG = "StatsClient";

    public interface StatsClientError {
        int statusCode();

        String message();
    }

    public interface StatsPostListener {
        void onStatsPostFailed(StatsClientError error);

        void onStatsPostSuccess(boolean isUpdated);
    }

    /**
     * Wraps a status code and message in an anonymous StatsClientError that captures the two
     * values; -1 stands for a failure that has no HTTP status.
     */
    private static StatsClientError error(final int statusCode, final String message) {
        return new StatsClientError() {
            @Override
            public int statusCode() {
                return statusCode;
            }

            @Override
            public String message() {
                return message;
            }
        };
    }

    /**
     * Returns at once; the listener is never called on the caller's thread, so UI work in it has
     * to be posted to the main thread.
     */
    public void postStatsUrl(final String url, final String json, final StatsPostListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    // Connecting and reading are each capped at 15 seconds; a timeout throws and
                    // is reported through the catch with status -1.
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    // The stream must be closed before getResponseCode, which finishes sending the
                    // request and waits for the reply.
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(json.getBytes("UTF-8"));
                    }
                    int status = connection.getResponseCode();
                    if (status >= 200 && status < 300) {
                        // For example, 200 reports isUpdated true and 204 (No Content) reports
                        // false.
                        listener.onStatsPostSuccess(status != HttpURLConnection.HTTP_NO_CONTENT);
                    } else {
                        listener.onStatsPostFailed(error(status, connection.getResponseMessage()));
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Stats post failed: " + e.getMessage());
                    // Covers a malformed URL, a refused connection, timeouts and encoding errors
                    // alike; the message may be null.
                    listener.onStatsPostFailed(error(-1, e.getMessage()));
                } finally {
                    if (connection != null) {
                        // Runs on success and failure alike, so the connection is always released.
                        connection.disconnect();
                    }
                }
            }
        }, TAG).start();
    }
}
