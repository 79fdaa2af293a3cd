/*
 * Moves scene and sound lists between property-list files or streams and SoundScene and SoundInfo
 * objects. Only dictionary entries become objects, and anything else in an array is skipped.
 * Legacy XML lists are walked element by element, and each element's attributes become a
 * dictionary. The file readers log and return null on any failure, the stream readers throw to
 * their caller, and the writer reports success as a boolean.
 */
package com.zenvira.whitenoise.common;

import android.content.Context;
import android.util.Xml;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.zenvira.library.Log;
import com.zenvira.library.utils.Utils;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Reads and writes scene and sound lists as property lists, and reads the legacy XML lists.
 * Saved lists live in the data folder's "files" folder as <name>.plist, which the engine's
 * orphan clean-up spares; legacy <name>.xml lists are read from the data folder.
 */
public class SoundParser {
    private static final String TAG = "SoundParser";
    /**
     * A path relative to the data folder, with the separator already appended so a file name can
     * follow.
     */
    private static final String LIST_FOLDER = "files" + File.separator;

    /** A scene plist file, or null when it can't be read. */
    public static SoundScene parsePropertyList(File file) {
        try {
            NSObject root = PropertyListParser.parse(file);
            // A root that is not a dictionary, such as an array, gives null, just as a parse
            // failure does.
            return root instanceof NSDictionary ? new SoundScene((NSDictionary) root) : null;
        } catch (Exception e) {
            Log.e(TAG, "Failed to parse " + file + ": " + e.getMessage());
            return null;
        }
    }

    private static NSObject[] parseArray(InputStream is) throws Exception {
        NSObject root = PropertyListParser.parse(is);
        // A root that is not an array gives an empty array, so the stream parsers return an empty
        // list rather than throwing.
        return root instanceof NSArray ? ((NSArray) root).getArray() : new NSObject[0];
    }

    /** An array of sound dictionaries; never null. */
    public static ArrayList<SoundInfo> parseScenePropertyList(InputStream is) throws Exception {
        ArrayList<SoundInfo> sounds = new ArrayList<>();
        for (NSObject item : parseArray(is)) {
            if (item instanceof NSDictionary) {
                sounds.add(new SoundInfo((NSDictionary) item));
            }
        }
        return sounds;
    }

    /** An array of scene dictionaries; never null. */
    public static ArrayList<SoundScene> parseSceneArrayPropertyList(InputStream is) throws Exception {
        ArrayList<SoundScene> scenes = new ArrayList<>();
        for (NSObject item : parseArray(is)) {
            if (item instanceof NSDictionary) {
                scenes.add(new SoundScene((NSDictionary) item));
            }
        }
        return scenes;
    }

    /** The saved list <listName>.plist, or null when absent or unreadable. */
    public static ArrayList<SoundScene> parseSoundScenesPList(Context context, String listName) {
        // This reader appends ".plist" but the writer does not, so a list saved under "name.plist"
        // is read back here as "name".
        File file = new File(Utils.getDataDirWithFile(context, LIST_FOLDER + listName + ".plist"));
        if (!file.exists()) {
            // A missing file gives null, while a file holding an empty array gives an empty list.
            return null;
        }
        InputStream is = null;
        try {
            is = new FileInputStream(file);
            return parseSceneArrayPropertyList(is);
        } catch (Exception e) {
            Log.e(TAG, "Failed to parse " + file + ": " + e.getMessage());
            return null;
        } finally {
            // Runs on every path, including after the return inside the try.
            Utils.tryCloseHandle(is);
        }
    }

    /**
     * The legacy list <listName>.xml: scene elements whose attributes are the scene's keys, each
     * holding sound elements whose attributes are the sound's keys. Null when absent or unreadable.
     */
    public static ArrayList<SoundScene> parseSoundScenes(Context context, String listName) {
        File file = new File(Utils.getDataDirWithFile(context, listName + ".xml"));
        if (!file.exists()) {
            return null;
        }
        InputStream is = null;
        try {
            is = new FileInputStream(file);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(is, null);
            ArrayList<SoundScene> scenes = new ArrayList<>();
            SoundScene scene = null;
            // Only start tags are acted on. End tags and text are skipped, so nesting is never
            // checked.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                // Every attribute value is stored as a string, so numeric keys such as contentType
                // rely on DictionaryObject parsing strings.
                NSDictionary dict = new NSDictionary();
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    dict.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                }
                // For example, <list><scene uid="a"><sound uid="s1"/><sound
                // uid="s2"/></scene><scene uid="b"/></list> gives two scenes, the first with two
                // sounds. The list element itself is ignored. A sound attaches to the most recent
                // scene even after that scene's end tag. A sound that comes before any scene is
                // dropped.
                if ("scene".equals(parser.getName())) {
                    scene = new SoundScene(dict);
                    scenes.add(scene);
                } else if ("sound".equals(parser.getName()) && scene != null) {
                    // The sound joins the scene's list only. The scene dictionary's sounds array
                    // is written when getDictionary is next called.
                    scene.addSound(new SoundInfo(dict));
                }
            }
            return scenes;
        } catch (Exception e) {
            Log.e(TAG, "Failed to parse " + file + ": " + e.getMessage());
            return null;
        } finally {
            Utils.tryCloseHandle(is);
        }
    }

    /** Saves the list as an XML plist array of scene dictionaries in the saved lists' folder. */
    public static boolean writeSoundScenesPList(Context context, String fileName, ArrayList<SoundScene> scenes) {
        NSArray array = new NSArray(scenes.size());
        for (int i = 0; i < scenes.size(); i++) {
            // SoundScene.getDictionary writes the current sounds and a uid into each dictionary
            // before it is stored.
            array.setValue(i, scenes.get(i).getDictionary());
        }
        OutputStream out = null;
        try {
            File file = new File(Utils.getDataDirWithFile(context, LIST_FOLDER + fileName));
            // Creates the files folder on first save. If that fails, the FileOutputStream below
            // throws and false is returned.
            file.getParentFile().mkdirs();
            // An existing file of that name is overwritten.
            out = new FileOutputStream(file);
            out.write(array.toXMLPropertyList().getBytes("UTF-8"));
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Failed to write " + fileName + ": " + e.getMessage());
            return false;
        } finally {
            Utils.tryCloseHandle(out);
        }
    }
}
