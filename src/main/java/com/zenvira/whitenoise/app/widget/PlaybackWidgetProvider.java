/*
 * Builds the playback widget from the engine's current state. The views are pushed to all given
 * widget ids in one update. The scene thumbnail is then loaded into the same views and ids, so the
 * widget can appear before its picture. Incoming broadcasts are first offered to
 * SimpleRemoteControlReceiver, and only those it does not handle reach the standard widget
 * dispatch.
 */
package com.zenvira.whitenoise.app.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.app.R;
import com.zenvira.whitenoise.common.SoundScene;
import com.zenvira.whitenoise.common.media.SimpleRemoteControlReceiver;
import com.zenvira.whitenoise.library.SoundInfoUtils;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;

/**
 * The home-screen playback widget, updated by WhiteNoiseService whenever its views refresh: the
 * active scene's thumbnail and title, a play/pause button that sends the service its
 * ACTION_PLAY_PAUSE start command, and a tap that opens the app.
 */
public class PlaybackWidgetProvider extends AppWidgetProvider {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The button's own action goes on to the service, even while remote events are ignored.
        if (!SimpleRemoteControlReceiver.handleIntent(context, intent, true)) {
            // Unhandled broadcasts go to AppWidgetProvider, which turns widget update broadcasts
            // into the onUpdate call below.
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] widgetIds) {
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(context);
        SoundScene scene = engine.getActiveScene();

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.playback_widget);
        // With no active scene, the widget shows the app name.
        views.setTextViewText(R.id.widget_title, scene != null ? scene.getTitle() : context.getString(R.string.app_name));
        // The icon shows the action a tap will take: pause while playing, play otherwise.
        views.setImageViewResource(R.id.widget_play_pause, engine.isPlaying() ? R.drawable.media_stat_pause : R.drawable.media_stat_play);
        views.setOnClickPendingIntent(R.id.widget_play_pause, SimpleRemoteControlReceiver.buildActionIntent(context, PlaybackWidgetProvider.class, 5, "ACTION_PLAY_PAUSE"));
        // FLAG_UPDATE_CURRENT refreshes an existing pending intent with request code 0 instead of
        // reusing the old one. FLAG_IMMUTABLE gives the pending intent the mutability flag that
        // newer Android versions demand.
        views.setOnClickPendingIntent(R.id.widget_root, PendingIntent.getActivity(context, 0, Utils.getLauncherIntent(context), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        manager.updateAppWidget(widgetIds, views);

        if (scene != null) {
            // THUMBNAIL_SIZE is scaled to pixels for the screen density.
            int size = (int) Utils.getPixelsForDensity(context, SoundInfoUtils.THUMBNAIL_SIZE);
            // With no scene, the thumbnail view keeps whatever the layout defines.
            SoundInfoUtils.loadThumbnailOfSizeForSceneIntoRemoteViews(context, scene, size, false, views, R.id.widget_thumbnail, widgetIds);
        }
    }
}
