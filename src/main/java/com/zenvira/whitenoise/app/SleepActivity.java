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

/**
 * The main screen. An intent that opens a .wna file imports it. Each launch counts towards the
 * rating prompt, and a new market post shows as a post card.
 */
public class SleepActivity extends WhiteNoiseLicenseActivity {

    private final BroadcastReceiver mPostReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showNewPost();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkIntentForImport(getIntent());

        AppRater.sharedInstance(this).recordEvent(this, true);

        LocalBroadcastManager.getInstance(this).registerReceiver(mPostReceiver, new IntentFilter(MarketEngine.ACTION_NEW_POST));
        MarketEngine.sharedInstance().requestUpdate();
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mPostReceiver);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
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
        if (!market.hasNewPost()) {
            return;
        }

        MarketEngine.MarketPost post = market.getLatestPost();
        Intent intent = new Intent(this, PostCardActivity.class);
        intent.putExtra(PostCardActivity.EXTRA_POST_TEXT, post.title + "\n" + post.description);
        intent.putExtra(PostCardActivity.EXTRA_POST_LINK, post.link);
        intent.putExtra(PostCardActivity.EXTRA_POST_IMAGE, post.localImagePath);
        startActivityForResult(intent, PostCardActivity.REQUEST_CODE);
        market.recordPostViewed();
    }
}
