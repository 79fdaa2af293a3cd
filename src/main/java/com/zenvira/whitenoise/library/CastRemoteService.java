/*
 * Keeps one Cast presentation and the last scene asked for. The scene is stored even while no
 * presentation exists, so a presentation created later starts on it, and a live presentation gets
 * updates directly.
 */
package com.zenvira.whitenoise.library;

import android.view.Display;

import com.google.android.gms.cast.CastRemoteDisplayLocalService;
import com.zenvira.library.Log;
import com.zenvira.whitenoise.common.SoundScene;

/**
 * The Cast remote display: shows a WhiteNoisePresentation of the active scene on the Cast device.
 */
public class CastRemoteService extends CastRemoteDisplayLocalService {
    private static final String TAG = "CastRemoteService";

    private WhiteNoisePresentation mPresentation;
    private SoundScene mScene;

    @Override
    public void onCreatePresentation(Display display) {
        // Any earlier presentation is dismissed first, so at most one is ever shown. mScene is
        // still null if no scene has been set yet.
        onDismissPresentation();
        mPresentation = new WhiteNoisePresentation(this, display, 0);
        mPresentation.setDisplayedSoundScene(mScene);
        try {
            mPresentation.show();
        } catch (Exception e) {
            Log.e(TAG, "Failed to show the presentation: " + e.getMessage());
            // Clearing the field after a failed show makes later scene updates and dismissal skip
            // the presentation that never appeared.
            mPresentation = null;
        }
    }

    @Override
    public void onDismissPresentation() {
        if (mPresentation != null) {
            mPresentation.dismiss();
            mPresentation = null;
        }
    }

    /** Shows a scene other than the one on display. */
    public void updateSceneIfNeeded(SoundScene scene) {
        // A null scene is ignored, so the displayed scene can't be cleared here. An equal scene
        // skips a redundant redraw.
        if (scene == null || scene.equals(mScene)) {
            return;
        }
        mScene = scene;
        if (mPresentation != null) {
            mPresentation.setDisplayedSoundScene(scene);
        }
    }
}
