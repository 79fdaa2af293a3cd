/*
 * Holds one sound as a plist dictionary, plus fields kept only in memory. These are the localized
 * texts, which take precedence over the stored title, label and description, and the index of the
 * engine stream playing the sound. Playback settings are read with defaults and written straight
 * into the dictionary. Equality and hashing use only the uid, so two mix entries of the same sound
 * are equal even when their settings differ. Sorting is by label, ignoring case.
 */
package com.zenvira.whitenoise.common;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.util.Map;

/**
 * One sound: its plist dictionary (uid, label, title, filename, ...) and its playback settings
 * (volume, pitch, position, speed, radius, mode). Equal by UUID.
 */
public class SoundInfo extends DictionaryObject implements Comparable<SoundInfo> {
    /**
     * Null means the stored dictionary value is used instead.
     */
    private String mLocalizedTitle;
    private String mLocalizedLabel;
    private String mLocalizedDescription;
    /**
     * Kept out of the dictionary and not carried over by the copy constructor, so a copy starts at
     * -1.
     */
    private int mStreamIndex = -1;

    public SoundInfo() {
        super();
    }

    public SoundInfo(NSDictionary dictionary) {
        super(dictionary);
    }

    /** A copy with its own dictionary, so changing one leaves the other alone. */
    public SoundInfo(SoundInfo other) {
        // The copy constructor copies localized texts but leaves mStreamIndex at -1.
        super(copyOf(other.getDictionary()));
        mLocalizedTitle = other.mLocalizedTitle;
        mLocalizedLabel = other.mLocalizedLabel;
        mLocalizedDescription = other.mLocalizedDescription;
    }

    /**
     * Nested dictionaries are copied recursively. Arrays and all other values are the same objects
     * in both the original and the copy.
     */
    static NSDictionary copyOf(NSDictionary source) {
        NSDictionary copy = new NSDictionary();
        for (Map.Entry<String, NSObject> entry : source.entrySet()) {
            copy.put(entry.getKey(), entry.getValue() instanceof NSDictionary ? copyOf((NSDictionary) entry.getValue()) : entry.getValue());
        }
        return copy;
    }

    public String getUUID() {
        return getStringForKey("uid");
    }

    public String getLabel() {
        // Falls back from the localized label to the stored label, then to "". The result is never
        // null.
        return mLocalizedLabel != null ? mLocalizedLabel : nonNull(getStringForKey("label"));
    }

    public String getTitle() {
        return mLocalizedTitle != null ? mLocalizedTitle : nonNull(getStringForKey("title"));
    }

    public String getDescription() {
        return mLocalizedDescription != null ? mLocalizedDescription : nonNull(getStringForKey("description"));
    }

    public String getFilename() {
        return getStringForKey("filename");
    }

    private static String nonNull(String text) {
        return text != null ? text : "";
    }

    public void setLocalizedTitle(String title) {
        mLocalizedTitle = title;
    }

    public void setLocalizedLabel(String label) {
        mLocalizedLabel = label;
    }

    public void setLocalizedDescription(String description) {
        mLocalizedDescription = description;
    }

    public float getVolume() {
        return getFloatForKey("volume", 1.0f);
    }

    public void setVolume(float volume) {
        mDictionary.put("volume", volume);
    }

    public float getPitch() {
        return getFloatForKey("pitch", 0.0f);
    }

    public void setPitch(float pitch) {
        mDictionary.put("pitch", pitch);
    }

    public float getXPos() {
        return getFloatForKey("x", 0.0f);
    }

    public void setXPos(float x) {
        mDictionary.put("x", x);
    }

    public float getYPos() {
        return getFloatForKey("y", 0.0f);
    }

    public void setYPos(float y) {
        mDictionary.put("y", y);
    }

    public float getZPos() {
        return getFloatForKey("z", 0.0f);
    }

    public void setZPos(float z) {
        mDictionary.put("z", z);
    }

    public float getSpeed() {
        return getFloatForKey("speed", 0.0f);
    }

    public void setSpeed(float speed) {
        mDictionary.put("speed", speed);
    }

    public float getRadius() {
        return getFloatForKey("radius", 0.0f);
    }

    public void setRadius(float radius) {
        mDictionary.put("radius", radius);
    }

    public int getMode() {
        return getIntForKey("mode", 0);
    }

    public void setMode(int mode) {
        mDictionary.put("mode", mode);
    }

    /** The engine stream playing this sound, -1 when none. */
    public void setStreamIndex(int index) {
        mStreamIndex = index;
    }

    public int getStreamIndex() {
        return mStreamIndex;
    }

    /** Which sound of a multi-sound WND file this is. */
    public int getSoundIndex() {
        return getIntForKey("index", 0);
    }

    /** The photo's focus point, 0..1 of its width and height. */
    public float getFocusX() {
        // The default 0.5 is the centre of the photo.
        return getFloatForKey("focusX", 0.5f);
    }

    public float getFocusY() {
        return getFloatForKey("focusY", 0.5f);
    }

    /** Back to the neutral settings a sound has when it joins a mix. */
    public void resetForMix() {
        setVolume(1.0f);
        setPitch(0.0f);
        setXPos(0.0f);
        setYPos(0.0f);
        setZPos(0.0f);
        setSpeed(0.0f);
        setRadius(0.0f);
        setMode(0);
        // The stream index is cleared too. The uid, filename and text keys stay as they are.
        mStreamIndex = -1;
    }

    @Override
    public boolean equals(Object other) {
        // Settings and localized texts play no part in equality.
        if (!(other instanceof SoundInfo)) {
            return false;
        }
        String uuid = getUUID();
        // Returns false whenever this sound has no uid.
        return uuid != null && uuid.equals(((SoundInfo) other).getUUID());
    }

    @Override
    public int hashCode() {
        String uuid = getUUID();
        // Sounds without a uid all hash to 0.
        return uuid != null ? uuid.hashCode() : 0;
    }

    @Override
    public int compareTo(SoundInfo other) {
        // getLabel never returns null, so sounds without a label sort as the empty string, ahead
        // of the others.
        return getLabel().compareToIgnoreCase(other.getLabel());
    }
}
