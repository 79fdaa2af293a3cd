/*
 * Builds system notifications through one interface with two backends: a platform
 * Notification.Builder carrying a MediaStyle on Lollipop or later when media style is allowed, and
 * a support-library NotificationCompat.Builder otherwise. The constructor picks the backend once,
 * and callers fetch it with getBuilder, call setters in any order and finish with build. Each
 * method forwards to the wrapped builder, except that a null bitmap or a zero icon id is skipped.
 * The media-session token and compact-view actions reach only the media-style backend; the compat
 * backend accepts and drops them, so callers need no version check.
 */
package com.zenvira.library.helpers;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.session.MediaSession;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.core.app.NotificationCompat;

public class NotificationHelper {

    /**
     * Common setter surface of both backends; setSessionToken and setShowActionsInCompactView
     * change the result only when the media-style backend is in use.
     */
    public interface BuilderInterface {
        void addAction(int icon, String title, PendingIntent intent);
        void addExtras(Bundle extras);
        Notification build();
        void setCategory(String category);
        void setContentInfo(String info);
        void setContentIntent(PendingIntent intent);
        void setContentText(String text);
        void setContentTitle(String title);
        void setDeleteIntent(PendingIntent intent);
        void setLargeIcon(Bitmap bitmap);
        void setOngoing(boolean ongoing);
        void setPriority(int priority);
        void setSessionToken(MediaSessionCompat.Token token);
        void setShowActionsInCompactView(int... actions);
        void setSmallIcon(int icon);
        void setSubText(String text);
        void setVisibility(int visibility);
        void setWhen(long when);
    }

    /**
     * Chosen once in the constructor and never replaced, so every call on one helper goes to the
     * same backend and build sees all earlier settings.
     */
    private BuilderInterface mBuilder;

    public NotificationHelper(Context context, boolean allowMediaStyle) {
        // Both conditions are needed: below Lollipop Notification.MediaStyle does not exist, and
        // with allowMediaStyle false the compat path is taken even on new devices. For example,
        // API 19 with true gives CompatBuilder, API 26 with false gives CompatBuilder, and API 26
        // with true gives MediaStyleBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && allowMediaStyle) {
            mBuilder = new MediaStyleBuilder(context);
        } else {
            mBuilder = new CompatBuilder(context);
        }
    }

    /**
     * Returns the same builder on each call, so settings made through one caller are seen by any
     * other caller that builds from this helper.
     */
    public BuilderInterface getBuilder() {
        return mBuilder;
    }

    /**
     * Backend for older platforms or when media style is refused; every setting goes to a
     * NotificationCompat.Builder.
     */
    private class CompatBuilder implements BuilderInterface {

        private NotificationCompat.Builder mBuilder;

        public CompatBuilder(Context context) {
            mBuilder = new NotificationCompat.Builder(context);
        }

        @Override
        public void addAction(int icon, String title, PendingIntent intent) {
            mBuilder.addAction(icon, title, intent);
        }

        @Override
        public void addExtras(Bundle extras) {
            mBuilder.addExtras(extras);
        }

        @Override
        public Notification build() {
            return mBuilder.build();
        }

        @Override
        public void setCategory(String category) {
            mBuilder.setCategory(category);
        }

        @Override
        public void setContentInfo(String info) {
            mBuilder.setContentInfo(info);
        }

        @Override
        public void setContentIntent(PendingIntent intent) {
            mBuilder.setContentIntent(intent);
        }

        @Override
        public void setContentText(String text) {
            mBuilder.setContentText(text);
        }

        @Override
        public void setContentTitle(String title) {
            mBuilder.setContentTitle(title);
        }

        @Override
        public void setDeleteIntent(PendingIntent intent) {
            mBuilder.setDeleteIntent(intent);
        }

        @Override
        public void setLargeIcon(Bitmap bitmap) {
            // A null bitmap leaves any previously set large icon in place rather than clearing it.
            if (bitmap != null) {
                mBuilder.setLargeIcon(bitmap);
            }
        }

        @Override
        public void setOngoing(boolean ongoing) {
            mBuilder.setOngoing(ongoing);
        }

        @Override
        public void setPriority(int priority) {
            mBuilder.setPriority(priority);
        }

        @Override
        public void setSessionToken(MediaSessionCompat.Token token) {
            // Not used
        }

        @Override
        public void setShowActionsInCompactView(int... actions) {
            // Not used
        }

        @Override
        public void setSmallIcon(int icon) {
            // Zero is not a resource id, so it is ignored and an earlier icon, if any, stays.
            if (icon != 0) {
                mBuilder.setSmallIcon(icon);
            }
        }

        @Override
        public void setSubText(String text) {
            mBuilder.setSubText(text);
        }

        @Override
        public void setVisibility(int visibility) {
            mBuilder.setVisibility(visibility);
        }

        @Override
        public void setWhen(long when) {
            mBuilder.setWhen(when);
        }
    }

    /**
     * Uses the framework builder directly because MediaStyle takes the framework
     * MediaSession.Token; the annotation marks it Lollipop-only, which the constructor's version
     * check guarantees.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private class MediaStyleBuilder implements BuilderInterface {

        private Notification.Builder mBuilder;
        /**
         * The same style object is attached in the constructor and later mutated, so a session
         * token or compact actions set after construction still appear in build.
         */
        private Notification.MediaStyle mMediaStyle;

        public MediaStyleBuilder(Context context) {
            mBuilder = new Notification.Builder(context);

            // Set the media style defaults
            mMediaStyle = new Notification.MediaStyle();
            mBuilder.setStyle(mMediaStyle);
        }

        @Override
        public void addAction(int icon, String title, PendingIntent intent) {
            mBuilder.addAction(icon, title, intent);
        }

        @Override
        public void addExtras(Bundle extras) {
            mBuilder.addExtras(extras);
        }

        @Override
        public Notification build() {
            return mBuilder.build();
        }

        @Override
        public void setCategory(String category) {
            mBuilder.setCategory(category);
        }

        @Override
        public void setContentInfo(String info) {
            mBuilder.setContentInfo(info);
        }

        @Override
        public void setContentIntent(PendingIntent intent) {
            mBuilder.setContentIntent(intent);
        }

        @Override
        public void setContentText(String text) {
            mBuilder.setContentText(text);
        }

        @Override
        public void setContentTitle(String title) {
            mBuilder.setContentTitle(title);
        }

        @Override
        public void setDeleteIntent(PendingIntent intent) {
            mBuilder.setDeleteIntent(intent);
        }

        @Override
        public void setLargeIcon(Bitmap bitmap) {
            if (bitmap != null) {
                mBuilder.setLargeIcon(bitmap);
            }
        }

        @Override
        public void setOngoing(boolean ongoing) {
            mBuilder.setOngoing(ongoing);
        }

        @Override
        public void setPriority(int priority) {
            mBuilder.setPriority(priority);
        }

        @Override
        public void setSessionToken(MediaSessionCompat.Token token) {
            // A null token leaves the style without a media session.
            if (token == null) {
                return;
            }

            // MediaSessionCompat.Token wraps the framework token as an Object; on Lollipop or
            // later that object is a MediaSession.Token, so the cast holds.
            MediaSession.Token mediaToken = (MediaSession.Token) token.getToken();
            mMediaStyle.setMediaSession(mediaToken);
        }

        @Override
        public void setShowActionsInCompactView(int... actions) {
            // Values are indexes into the actions added with addAction, in the order added; after
            // adding play, next and prev, passing 0 and 2 shows play and prev in the collapsed
            // view.
            mMediaStyle.setShowActionsInCompactView(actions);
        }

        @Override
        public void setSmallIcon(int icon) {
            if (icon != 0) {
                mBuilder.setSmallIcon(icon);
            }
        }

        @Override
        public void setSubText(String text) {
            mBuilder.setSubText(text);
        }

        @Override
        public void setVisibility(int visibility) {
            mBuilder.setVisibility(visibility);
        }

        @Override
        public void setWhen(long when) {
            mBuilder.setWhen(when);
        }
    }
}
