/*
 * Wraps a dd-plist NSDictionary and reads typed values from it leniently. Each reader accepts the
 * natural NSNumber and also an NSString holding the value. It falls back to the caller's default
 * when the key is missing, the value is of another type, or, for numbers, the text does not parse.
 * The static forms take any dictionary, including null. The instance forms read the wrapped one,
 * which the constructors never leave null.
 */
package com.zenvira.whitenoise.common;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

/**
 * An object kept in a property-list dictionary, with typed readers for dictionary values.
 */
public class DictionaryObject {
    /**
     * Never null after construction. Subclasses read and write it directly.
     */
    protected NSDictionary mDictionary;

    public DictionaryObject() {
        this(new NSDictionary());
    }

    public DictionaryObject(NSDictionary dictionary) {
        // A null dictionary is replaced by an empty one, so every reader can skip null checks.
        mDictionary = dictionary != null ? dictionary : new NSDictionary();
    }

    public NSDictionary getDictionary() {
        // The same object this instance reads and writes, so changes made through it show up here.
        return mDictionary;
    }

    public String getStringForKey(String key) {
        return getStringForKey(mDictionary, key);
    }

    public boolean getBoolForKey(String key, boolean defValue) {
        return getBoolForKey(mDictionary, key, defValue);
    }

    public boolean getBoolForKey(String key) {
        return getBoolForKey(key, false);
    }

    protected int getIntForKey(String key, int defValue) {
        return getIntForKey(mDictionary, key, defValue);
    }

    protected float getFloatForKey(String key, float defValue) {
        NSObject value = mDictionary.objectForKey(key);
        // Numbers come back as floats. A string such as "0.75" is parsed, and one such as "abc"
        // gives defValue.
        if (value instanceof NSNumber) {
            return ((NSNumber) value).floatValue();
        }
        if (value instanceof NSString) {
            try {
                return Float.parseFloat(value.toString());
            } catch (NumberFormatException e) {
                return defValue;
            }
        }
        return defValue;
    }

    /** Numbers, and strings that hold an integer. */
    public static int getIntForKey(NSDictionary dict, String key, int defValue) {
        NSObject value = dict != null ? dict.objectForKey(key) : null;
        if (value instanceof NSNumber) {
            return ((NSNumber) value).intValue();
        }
        if (value instanceof NSString) {
            try {
                // Surrounding spaces are trimmed, so " 42 " gives 42. A decimal such as "4.5"
                // fails parseInt and gives defValue.
                return Integer.parseInt(value.toString().trim());
            } catch (NumberFormatException e) {
                return defValue;
            }
        }
        return defValue;
    }

    /** Booleans, numbers (non-zero) and the strings "true"/"yes"/"1". */
    public static boolean getBoolForKey(NSDictionary dict, String key, boolean defValue) {
        NSObject value = dict != null ? dict.objectForKey(key) : null;
        if (value instanceof NSNumber) {
            return ((NSNumber) value).boolValue();
        }
        if (value instanceof NSString) {
            String text = value.toString().trim();
            // Any other string, including "false", "no" and "2", gives false. defValue is used
            // only when the key is absent or the value is of another type.
            return text.equalsIgnoreCase("true") || text.equalsIgnoreCase("yes") || text.equals("1");
        }
        return defValue;
    }

    /** Null when absent. */
    public static String getStringForKey(NSDictionary dict, String key) {
        NSObject value = dict != null ? dict.objectForKey(key) : null;
        // Any present value is turned into text with toString, so values that are not strings are
        // returned as text too.
        return value != null ? value.toString() : null;
    }
}
