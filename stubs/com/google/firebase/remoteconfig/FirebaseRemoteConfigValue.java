// Stand-in for a Firebase Remote Config value (no registry serves Remote Config): a string with
// its source, converted as the real library converts it.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigValue {
    private final String mValue;
    private final int mSource;

    FirebaseRemoteConfigValue(String value, int source) {
        mValue = value != null ? value : "";
        mSource = source;
    }

    public int getSource() {
        return mSource;
    }

    public String asString() {
        return mValue;
    }

    public boolean asBoolean() {
        return mValue.matches("(?i)1|true|t|yes|y|on");
    }

    public long asLong() {
        try {
            return Long.parseLong(mValue.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public double asDouble() {
        try {
            return Double.parseDouble(mValue.trim());
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }
}
