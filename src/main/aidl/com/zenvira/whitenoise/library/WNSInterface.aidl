package com.zenvira.whitenoise.library;

// The playback service's binder: the app asks it to exit.
interface WNSInterface {
    void exit();
}
