// Stand-in for Firebase Remote Config's settings (no registry serves Remote Config).
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {
    private final boolean mDeveloperMode;

    private FirebaseRemoteConfigSettings(boolean developerMode) {
        mDeveloperMode = developerMode;
    }

    public boolean isDeveloperModeEnabled() {
        return mDeveloperMode;
    }

    public static class Builder {
        private boolean mDeveloperMode;

        public Builder setDeveloperModeEnabled(boolean enabled) {
            mDeveloperMode = enabled;
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings(mDeveloperMode);
        }
    }
}
