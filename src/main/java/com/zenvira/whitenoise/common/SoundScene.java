/*
 * Wraps a scene dictionary and keeps the scene's sounds in a separate SoundInfo list, built once
 * from the dictionary's sounds array. For a single-sound scene, the uid, label, title, description
 * and file name come from its first sound. A mix uses its own keys and gets a random uid the first
 * time one is asked for. The list is written back into the dictionary only by getDictionary, so
 * edits to the list reach saved output only through that call.
 */
package com.zenvira.whitenoise.common;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A playable scene: a single sound (content type 0) or a mix of sounds (content type 1). Its
 * dictionary holds uid, label, title, description, version, contentType, favorite, tintColor,
 * playLength, missingCount and the sounds array. Equal by UUID.
 */
public class SoundScene extends DictionaryObject {
    public static final int CONTENT_SOUND = 0;
    public static final int CONTENT_MIX = 1;

    /**
     * Changes here reach the dictionary only when getDictionary is called.
     */
    private final ArrayList<SoundInfo> mSounds = new ArrayList<>();

    /** A scene read from its dictionary. */
    public SoundScene(NSDictionary dictionary) {
        super(dictionary);
        NSObject sounds = mDictionary.objectForKey("sounds");
        if (sounds instanceof NSArray) {
            // Each SoundInfo wraps the array's own dictionary rather than a copy, so its setters
            // change the scene dictionary's entries too.
            for (NSObject item : ((NSArray) sounds).getArray()) {
                if (item instanceof NSDictionary) {
                    mSounds.add(new SoundInfo((NSDictionary) item));
                }
            }
        }
    }

    /** A single-sound scene. */
    public SoundScene(SoundInfo info) {
        super();
        // No uid is stored for the scene, since one comes from the sound.
        mDictionary.put("contentType", CONTENT_SOUND);
        mSounds.add(info);
    }

    private SoundInfo single() {
        // Null for a mix or for an empty single, in which case callers fall back to the scene's
        // own keys.
        return isSound() && mSounds.size() > 0 ? mSounds.get(0) : null;
    }

    public String getUUID() {
        SoundInfo sound = single();
        // For a single whose sound has uid "x", the result is "x" and any uid stored in the scene
        // dictionary is ignored.
        if (sound != null && sound.getUUID() != null) {
            return sound.getUUID();
        }
        String uid = getStringForKey("uid");
        // When there is no uid, a random one is created and stored, so later calls, and therefore
        // equals and hashCode, see the same value. A call to this getter can therefore change the
        // dictionary.
        if (uid == null) {
            uid = UUID.randomUUID().toString();
            mDictionary.put("uid", uid);
        }
        return uid;
    }

    public String getLabel() {
        SoundInfo sound = single();
        return sound != null ? sound.getLabel() : nonNull(getStringForKey("label"));
    }

    public String getTitle() {
        SoundInfo sound = single();
        return sound != null ? sound.getTitle() : nonNull(getStringForKey("title"));
    }

    public String getDescription() {
        SoundInfo sound = single();
        return sound != null ? sound.getDescription() : nonNull(getStringForKey("description"));
    }

    private static String nonNull(String text) {
        return text != null ? text : "";
    }

    /** The scene format version; 1 when not given. */
    public int getVersion() {
        return getIntForKey("version", 1);
    }

    public int getContentType() {
        // A missing contentType counts as a single sound.
        return getIntForKey("contentType", CONTENT_SOUND);
    }

    public boolean isSound() {
        return getContentType() == CONTENT_SOUND;
    }

    public boolean isMix() {
        return getContentType() == CONTENT_MIX;
    }

    /** Seconds a playlist plays this scene; 0 when not set. */
    public int getPlayLength() {
        return getIntForKey("playLength", 0);
    }

    public int getSoundCount() {
        return mSounds.size();
    }

    public SoundInfo getSound(int index) {
        // An out-of-range index gives null rather than an exception.
        return index >= 0 && index < mSounds.size() ? mSounds.get(index) : null;
    }

    /** The live list. */
    public List<SoundInfo> getAllSounds() {
        // Callers that change this list change the scene.
        return mSounds;
    }

    /**
     * Keeps the first entry for each uid, so uids a, b, a give [a, b]. Sounds without a uid are
     * never equal to anything, so each of them is kept.
     */
    public List<SoundInfo> getUniqueSounds() {
        List<SoundInfo> unique = new ArrayList<>();
        for (SoundInfo sound : mSounds) {
            if (!unique.contains(sound)) {
                unique.add(sound);
            }
        }
        return unique;
    }

    public void addSound(SoundInfo sound) {
        mSounds.add(sound);
    }

    public void removeSound(SoundInfo sound) {
        // Removal uses uid equality, so it removes the first sound with the same uid, which may be
        // a different object.
        mSounds.remove(sound);
    }

    public void replaceSound(SoundInfo oldSound, SoundInfo newSound) {
        // Finds the first entry with the same uid. Nothing happens when there is none.
        int index = mSounds.indexOf(oldSound);
        if (index >= 0) {
            mSounds.set(index, newSound);
        }
    }

    public List<SoundInfo> getSoundsEqualToSound(SoundInfo sound) {
        List<SoundInfo> matches = new ArrayList<>();
        for (SoundInfo item : mSounds) {
            if (item.equals(sound)) {
                matches.add(item);
            }
        }
        return matches;
    }

    public void incrementMissingCount() {
        // Counting starts from 0 when the key is absent.
        mDictionary.put("missingCount", getMissingCount() + 1);
    }

    public int getMissingCount() {
        return getIntForKey("missingCount", 0);
    }

    public void resetMissingCount() {
        // Removing the key makes getMissingCount read 0 again.
        mDictionary.remove("missingCount");
    }

    /** The base name of the scene's files: a single's audio name, a mix's uid. */
    public String getFilename() {
        SoundInfo sound = single();
        // A single without a filename, and any mix, falls back to the uid, which may create one.
        if (sound != null && sound.getFilename() != null) {
            return sound.getFilename();
        }
        return getUUID();
    }

    /** The base name earlier versions used: the label without spaces. */
    public String getLegacyFilename() {
        // For example, "Ocean Waves" becomes "OceanWaves".
        return getLabel().replace(" ", "");
    }

    public void setFavorite(boolean favorite) {
        mDictionary.put("favorite", favorite);
    }

    public boolean isFavorite() {
        return getBoolForKey("favorite", false);
    }

    /** 0 when no tint has been worked out yet. */
    public int getTintColor() {
        return getIntForKey("tintColor", 0);
    }

    public void setTintColor(int color) {
        mDictionary.put("tintColor", color);
    }

    /** The dictionary with its uid and the current sounds written into it. */
    @Override
    public NSDictionary getDictionary() {
        // Called only so that a uid is stored when none exists yet.
        getUUID();
        // The sounds array is rebuilt from the current list on every call, replacing whatever
        // array was stored before.
        NSArray sounds = new NSArray(mSounds.size());
        for (int i = 0; i < mSounds.size(); i++) {
            sounds.setValue(i, mSounds.get(i).getDictionary());
        }
        mDictionary.put("sounds", sounds);
        return mDictionary;
    }

    /** XML property-list text of the scene. */
    public String serializeToPropertyList() {
        return getDictionary().toXMLPropertyList();
    }

    @Override
    public boolean equals(Object other) {
        // getUUID may create and store a uid on either scene.
        return other instanceof SoundScene && getUUID().equals(((SoundScene) other).getUUID());
    }

    @Override
    public int hashCode() {
        return getUUID().hashCode();
    }
}
