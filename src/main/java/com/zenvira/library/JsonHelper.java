/*
 * Null-tolerant wrappers around org.json that turn lookup and parse failures into default values
 * instead of exceptions. The defaults are an empty string, 0, false, an empty object or array, or
 * null. The typed getters all read the value as a string through getStringFromJson and then parse
 * it, so a missing key and an unparseable value give the same default. Failures in object and
 * array lookups and in the put methods are logged through this package's Log class and then
 * swallowed.
 */
package com.zenvira.library;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonHelper {
    public static final String TAG = "JsonHelper";

    /**
     * Entries that are not JSON objects are skipped, so the list can be shorter than the array:
     * [{...}, 5, {...}] yields two items. A null array yields an empty list.
     */
    public static List<JSONObject> arrayToList(JSONArray array) {
        List<JSONObject> items = new ArrayList<>();
        if (array == null)
            return items;

        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = getJSONObjectFromArray(array, i);
            if (obj != null)
                items.add(obj);
        }
        return items;
    }

    /**
     * Boolean.parseBoolean never throws; any value other than a case-insensitive "true" gives
     * false, including the empty string returned for a missing key.
     */
    public static boolean getBoolean(JSONObject json, String key) {
        String value = getStringFromJson(json, key);
        try {
            return Boolean.parseBoolean(value);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * org.json's getString also turns numbers into text, so both "12" and 12 give 12. A value of
     * 1.5 or a missing key gives 0 because parseInt throws.
     */
    public static int getInt(JSONObject json, String key) {
        String value = getStringFromJson(json, key);
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The key comes first here, unlike in the other helpers. A missing key or a non-array value is
     * logged and yields a new empty array, never null.
     */
    public static JSONArray getJSONArrayForKey(String key, JSONObject json) {
        try {
            if (json == null || key == null || key.length() == 0)
                return new JSONArray();

            return json.getJSONArray(key);
        } catch (Exception e) {
            Log.e(TAG, "Failed to retrieve results array: " + e.getMessage());
        }
        return new JSONArray();
    }

    public static JSONArray getJSONArrayFromResults(JSONObject parsedJson) {
        return getJSONArrayForKey("Results", parsedJson);
    }

    public static JSONObject getJSONObjectFrom(JSONObject parsedJson, String key) {
        JSONObject temp = getObjectFromJSON(parsedJson, key);
        // Unlike getObjectFromJSON, a failed lookup gives an empty object, so callers can chain
        // further lookups.
        if (temp == null)
            return new JSONObject();
        return temp;
    }

    public static JSONObject getJSONObjectFromArray(JSONArray array, int index) {
        if (array != null) {
            try {
                return array.getJSONObject(index);
            } catch (Exception e) {
                Log.e(TAG, "Failed to get sound info from array: " + e.getMessage());
            }
        }
        return null;
    }

    public static JSONObject getJSONObjectFromResult(JSONObject parsedJson) {
        return getJSONObjectFrom(parsedJson, "Result");
    }

    public static long getLong(JSONObject json, String key) {
        String value = getStringFromJson(json, key);
        try {
            return Long.parseLong(value);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Unlike getJSONObjectFromArray there is no null check; a null array throws inside the try,
     * which is logged and gives null.
     */
    public static JSONObject getObjectFromArray(JSONArray array, int index) {
        try {
            return array.getJSONObject(index);
        } catch (Exception e) {
            Log.e(TAG, "Failed to get object from array: " + e.getMessage());
        }
        return null;
    }

    public static JSONObject getObjectFromJSON(JSONObject json, String objectKey) {
        if (json != null) {
            try {
                return json.getJSONObject(objectKey);
            } catch (Exception e) {
                Log.e(TAG, "Failed to get object from json: " + e.getMessage());
            }
        }
        return null;
    }

    public static String getString(JSONObject json, String key) {
        return getStringFromJson(json, key);
    }

    private static String getStringFromJson(JSONObject json, String key) {
        if (json != null) {
            try {
                return json.getString(key);
            } catch (Exception e) {
                return "";
            }
        }
        return "";
    }

    /**
     * Only a non-empty string gives true, so a key whose value is the empty string counts as
     * absent.
     */
    public static boolean hasKey(JSONObject json, String key) {
        try {
            String temp = getStringFromJson(json, key);
            if (temp != null && temp.length() > 0)
                return true;
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Values from from overwrite same-named keys in to. A failure on one key is logged and the
     * loop moves on to the rest.
     */
    public static void putAll(JSONObject from, JSONObject to) {
        if (from == null || to == null)
            return;

        Iterator<String> keys = from.keys();
        while(keys.hasNext()) {
            try {
                String next = keys.next();
                Object obj = from.get(next);
                to.put(next, obj);
            } catch (Exception e) {
                Log.e(TAG, "Failed to add k,o to dictionary: " + e.getMessage());
            }
        }
    }

    public static void putBoolean(JSONObject json, String key, boolean value) {
        try {
            json.put(key, value);
        } catch (Exception e) {
            Log.e(TAG, "Failed to put value in JSONObject: " + e.getMessage());
        }
    }

    public static void putInt(JSONObject json, String key, int value) {
        try {
            json.put(key, value);
        } catch (Exception e) {
            Log.e(TAG, "Failed to put value in JSONObject: " + e.getMessage());
        }
    }

    public static void putLong(JSONObject json, String key, long value) {
        try {
            json.put(key, value);
        } catch (Exception e) {
            Log.e(TAG, "Failed to put value in JSONObject: " + e.getMessage());
        }
    }

    /**
     * With a null value org.json removes the key instead of storing it. A null json is caught and
     * logged.
     */
    public static void putString(JSONObject json, String key, String value) {
        try {
            json.put(key, value);
        } catch (Exception e) {
            Log.e(TAG, "Failed to put value in JSONObject: " + e.getMessage());
        }
    }

}
