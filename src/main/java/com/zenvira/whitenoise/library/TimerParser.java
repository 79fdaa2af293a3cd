/*
 * Three static helpers over files in the app's private files folder. Each opens its file by name
 * through the context and closes the stream on every path. Saving writes the whole list as one XML
 * plist array, which loadPropertyList reads back. Reading never throws: errors are logged and
 * whatever was read is returned.
 */
package com.zenvira.whitenoise.library;

import android.content.Context;
import android.util.Xml;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.zenvira.library.Log;
import com.zenvira.library.utils.Utils;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Loads and saves the timer list (an XML plist array of event dictionaries) in the app's files
 * folder, and reads the legacy timers.xml: timer elements whose attributes are the event's keys,
 * holding extra elements with key and value attributes.
 */
public class TimerParser {
    private static final String TAG = "TimerParser";

    public static ArrayList<Event> parseTimerList(Context context, String fileName) {
        ArrayList<Event> events = new ArrayList<>();
        InputStream is = null;
        try {
            is = context.openFileInput(fileName);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(is, null);
            Event event = null;
            // Events are built from the attributes as strings. An extra element attaches to the
            // most recent timer, and one that comes before any timer is dropped.
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("timer".equals(parser.getName())) {
                    NSDictionary dict = new NSDictionary();
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        dict.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                    }
                    event = new Event(dict);
                    events.add(event);
                } else if ("extra".equals(parser.getName()) && event != null) {
                    event.getEventExtras().put(parser.getAttributeValue(null, "key"), parser.getAttributeValue(null, "value"));
                }
            }
        } catch (Exception e) {
            // A parse error after some timers returns the timers already read, not an empty list.
            Log.e(TAG, "Failed to parse " + fileName + ": " + e.getMessage());
        } finally {
            Utils.tryCloseHandle(is);
        }
        return events;
    }

    /** Never null; empty when the file is absent or unreadable. */
    public static ArrayList<Event> loadPropertyList(Context context, String fileName) {
        ArrayList<Event> events = new ArrayList<>();
        InputStream is = null;
        try {
            is = context.openFileInput(fileName);
            NSObject root = PropertyListParser.parse(is);
            // A root other than an array gives an empty list, and items that are not dictionaries
            // are skipped.
            if (root instanceof NSArray) {
                for (NSObject item : ((NSArray) root).getArray()) {
                    if (item instanceof NSDictionary) {
                        events.add(new Event((NSDictionary) item));
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "No timers loaded from " + fileName + ": " + e.getMessage());
        } finally {
            Utils.tryCloseHandle(is);
        }
        return events;
    }

    public static boolean savePropertyList(Context context, String fileName, ArrayList<Event> events) {
        NSArray array = new NSArray(events.size());
        for (int i = 0; i < events.size(); i++) {
            // Each event's dictionary is written as it stands, including its uid, so loading it
            // back gives events equal to these.
            array.setValue(i, events.get(i).getDictionary());
        }
        OutputStream out = null;
        try {
            // MODE_PRIVATE overwrites the whole file, so the saved list replaces the previous one.
            // The result is false if opening or writing fails.
            out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            out.write(array.toXMLPropertyList().getBytes("UTF-8"));
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Failed to save " + fileName + ": " + e.getMessage());
            return false;
        } finally {
            Utils.tryCloseHandle(out);
        }
    }
}
