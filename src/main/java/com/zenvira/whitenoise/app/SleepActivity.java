/*
 * Main screen. At creation it imports any file the launching intent carries, counts the launch for
 * the rating prompt, listens for new market posts and sets up Cast. Post notices arrive as local
 * broadcasts after requestUpdate. Each one shows the latest post in PostCardActivity and marks it
 * viewed, and an OK result from that card opens the post's link. Cast discovery runs only between
 * onStart and onStop, and the post receiver is registered from onCreate to onDestroy.
 */
package com.zenvira.whitenoise.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenvira.library.AppRater;
import com.zenvira.library.utils.Utils;
import com.zenvira.library.views.PostCardActivity;
import com.zenvira.whitenoise.library.MarketEngine;
import com.zenvira.whitenoise.library.billing.WhiteNoiseLicenseActivity;
import com.zenvira.whitenoise.library.helpers.GoogleCastHelper;

/**
 * The main screen. An intent that opens a .wna file imports it. Each launch counts towards the
 * rating prompt, a new market post shows as a post card, and its Cast button casts the scene.
 */
public class SleepActivity extends WhiteNoiseLicenseActivity {

    /**
     * Held in a field so the same instance that is registered can be unregistered in onDestroy.
     */
    private final BroadcastReceiver mPostReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showNewPost();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sleep_activity);
        checkIntentForImport(getIntent());

        AppRater.sharedInstance(this).recordEvent(this, true);

        // Registered before requestUpdate so a post notice sent as a result of that update reaches
        // this screen.
        LocalBroadcastManager.getInstance(this).registerReceiver(mPostReceiver, new IntentFilter(MarketEngine.ACTION_NEW_POST));
        MarketEngine.sharedInstance().requestUpdate();

        GoogleCastHelper cast = GoogleCastHelper.sharedInstance(this);
        cast.init(getString(R.string.cast_app_id));
        cast.registerNotificationIntent(Utils.getLauncherIntent(this));
        // The button is looked up in the layout set just above, so setContentView must come first.
        cast.registerCastButton(findViewById(R.id.cast_button));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Cast devices are looked for while the main screen shows.
        GoogleCastHelper.sharedInstance(this).startDiscovery();
    }

    @Override
    public void onStop() {
        // Stopped before super.onStop, mirroring the start that follows super.onStart.
        GoogleCastHelper.sharedInstance(this).stopDiscovery();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mPostReceiver);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see this intent, not the one that
        // first launched the screen.
        setIntent(intent);
        checkIntentForImport(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A tapped post card opens its link.
        if (requestCode == PostCardActivity.REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            Utils.openURL(this, data.getStringExtra(PostCardActivity.EXTRA_POST_LINK));
        }
    }

    private void showNewPost() {
        MarketEngine market = MarketEngine.sharedInstance();
        // A notice can arrive when there is no new post, and then nothing is shown.
        if (!market.hasNewPost()) {
            return;
        }

        MarketEngine.MarketPost post = market.getLatestPost();
        Intent intent = new Intent(this, PostCardActivity.class);
        // The card shows the title and the description on separate lines.
        intent.putExtra(PostCardActivity.EXTRA_POST_TEXT, post.title + "\n" + post.description);
        intent.putExtra(PostCardActivity.EXTRA_POST_LINK, post.link);
        intent.putExtra(PostCardActivity.EXTRA_POST_IMAGE, post.localImagePath);
        startActivityForResult(intent, PostCardActivity.REQUEST_CODE);
        // Marked viewed as soon as the card has been launched, whatever the user then does with
        // it.
        market.recordPostViewed();
    }
}
