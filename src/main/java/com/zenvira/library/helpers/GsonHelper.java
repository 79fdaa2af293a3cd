/*
 * Static helpers around Gson's JsonObject and JsonArray that tolerate null input. They cover
 * parsing from strings and streams, conversion to and from org.json's JSONObject, typed reads with
 * a caller default, writes, copying, merging and serializing. Most methods catch exceptions, log
 * them and return null, an empty value or the default, so callers check results rather than catch
 * errors. The typed getters all go through getJsonElementForKey and return a value only when the
 * stored primitive has the matching kind.
 */
package com.zenvira.library.helpers;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;
import com.zenvira.library.Log;
import com.zenvira.library.utils.Utils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class GsonHelper {

    public static final String TAG = "GsonHelper";

    /**
     * Returns null on malformed input or when the top-level value is not an array.
     */
    public static JsonArray arrayFromString(String json) {
        try {
            return new GsonBuilder().create().fromJson(json, JsonArray.class);
        } catch (Exception e) {
            Log.e(TAG, "Failed to parse json string: " + e.getMessage());
        }
        return null;
    }

    public static void clear(JsonObject json) {
        if (json == null) {return;}

        // Removing through the key-set iterator empties the object in place, so every holder of
        // this reference sees it cleared.
        Iterator<String> keys = json.keySet().iterator();
        while (keys.hasNext()) {
            keys.next();
            keys.remove();
        }
    }

    /**
     * Converts by round-tripping through a JSON string. It never returns null: an empty JSONObject
     * stands for a failed conversion.
     */
    public static JSONObject convertGsonObject(JsonObject json) {
        try {
            Gson gson = new GsonBuilder().create();
            String jsonString = gson.toJson(json);
            return new JSONObject(jsonString);
        } catch (Exception e) {
            Log.e(TAG, "Failed to convert gson to JSONObject: " + e.getMessage());
        }
        return new JSONObject();
    }

    public static JsonObject convertJSONObject(JSONObject object) {
        JsonObject outputObject = new JsonObject();

        // A null input gives an empty object, not null.
        if (object == null) return outputObject;

        Iterator<String> keys = object.keys();

        JsonParser parser = new JsonParser();

        while (keys.hasNext()) {
            // The try wraps each key separately, so a value that fails to convert is logged and
            // left out while the remaining keys are still copied.
            try {
                String key = keys.next();
                Object value = object.get(key);

                if (value == null) {
                    continue;
                }

                JsonElement val = null;

                // Strings are wrapped directly so their content is never parsed as JSON; "123"
                // stays a string.
                if (value instanceof String) {
                    val = new JsonPrimitive((String)value);
                } else {
                    // Other values, such as numbers, booleans, nested objects and arrays, are
                    // stringified and parsed leniently back into Gson trees. JSONObject.NULL
                    // prints as null and becomes a JSON null.
                    String stringValue = value.toString();
                    JsonReader reader = new JsonReader(new StringReader(stringValue.trim()));
                    reader.setLenient(true);
                    val = parser.parse(reader);
                    Utils.tryCloseHandle(reader);
                }

                if (val != null) {
                    outputObject.add(key,val);
                }
            } catch (Exception e) {
                Log.e(TAG,"Failed to copy value: " + e.getMessage());
            }
        }

        return outputObject;
    }

    public static void copy(JsonObject source, JsonObject target) {
        if (source==null || target==null) return;

        for (Map.Entry<String, JsonElement> val : source.entrySet()) {
            // Each value is deep-copied, so later edits to target do not reach source. Keys
            // already in target are overwritten.
            target.add(val.getKey(),val.getValue().deepCopy());
        }
    }

    public static JsonObject fromStream(InputStream stream) {
        JsonReader reader = null;
        JsonObject obj = null;
        try {
            Gson gson = new GsonBuilder().create();
            reader = gson.newJsonReader(new InputStreamReader(stream));
            obj = gson.fromJson(reader,JsonObject.class);
        } catch (Exception e) {
            Log.e(TAG,"Failed to read json from stream: "+e.getMessage());
        }

        // Closing the reader also closes the given stream, including after a failed parse.
        Utils.tryCloseHandle(reader);
        // Null when reading or parsing failed.
        return obj;
    }

    public static JsonObject fromString(String json) {
        try {
            return new GsonBuilder().create().fromJson(json, JsonObject.class);
        } catch (Exception e) {
            Log.e(TAG, "Failed to parse json string: " + e.getMessage());
        }

        return null;
    }

    public static boolean getBoolForKey(JsonObject json, String key, boolean defValue) {
        JsonElement value = getJsonElementForKey(json,key);

        // Only a boolean primitive counts, so the string "true" or the number 1 returns defValue.
        if (value != null && value.isJsonPrimitive()) {
            try {
                JsonPrimitive prim = value.getAsJsonPrimitive();

                if (prim.isJsonNull()) {
                    return defValue;
                }

                if (prim.isBoolean()) {
                    return prim.getAsBoolean();
                }
            } catch (Exception e) {
                Log.e(TAG,"Failed to read object for key: " + key + " as boolean: " + e.getMessage());
            }
        }

        return defValue;
    }

    public static double getDoubleForKey(JsonObject json, String key, double defValue) {
        JsonElement value = getJsonElementForKey(json,key);

        if (value != null && value.isJsonPrimitive()) {
            try {
                JsonPrimitive prim = value.getAsJsonPrimitive();

                if (prim.isJsonNull()) {
                    return defValue;
                }

                // A numeric string such as "2.5" is not a number primitive and yields defValue.
                if (prim.isNumber()) {
                    return prim.getAsDouble();
                }
            } catch (Exception e) {
                Log.e(TAG,"Failed to read object for key: " + key + " as double: " + e.getMessage());
            }
        }

        return defValue;
    }

    public static float getFloatForKey(JsonObject json, String key, float defValue) {
        JsonElement value = getJsonElementForKey(json,key);

        if (value != null && value.isJsonPrimitive()) {
            try {
                JsonPrimitive prim = value.getAsJsonPrimitive();

                if (prim.isJsonNull()) {
                    return defValue;
                }

                if (prim.isNumber()) {
                    return prim.getAsFloat();
                }
            } catch (Exception e) {
                Log.e(TAG,"Failed to read object for key: " + key + " as float: " + e.getMessage());
            }
        }

        return defValue;
    }

    public static int getIntForKey(JsonObject json, String key, int defValue) {
        JsonElement value = getJsonElementForKey(json,key);

        if (value != null && value.isJsonPrimitive()) {
            try {
                JsonPrimitive prim = value.getAsJsonPrimitive();

                if (prim.isJsonNull()) {
                    return defValue;
                }

                if (prim.isNumber()) {
                    // Fractional numbers are truncated, so 3.7 gives 3.
                    return prim.getAsInt();
                }
            } catch (Exception e) {
                Log.e(TAG,"Failed to read object for key: " + key + " as int: " + e.getMessage());
            }
        }

        return defValue;
    }

    public static JsonArray getJsonArrayForKey(JsonObject json, String key) {
        JsonElement value = getJsonElementForKey(json,key);

        if (value!=null && value.isJsonArray()) {
            return value.getAsJsonArray();
        } else {
            return null;
        }
    }

    public static JsonElement getJsonElementForKey(JsonObject json, String key) {
        // An absent key or null object gives null. A key holding JSON null returns a JsonNull, not
        // null.
        if (json == null || !json.has(key)) {
            return null;
        }

        return json.get(key);
    }

    public static JsonObject getJsonObjectForKey(JsonObject json, String key) {
        JsonElement value = getJsonElementForKey(json,key);

        if (value!=null && value.isJsonObject()) {
            return value.getAsJsonObject();
        } else {
            return null;
        }
    }

    public static long getLongForKey(JsonObject json, String key, long defValue) {
        JsonElement value = getJsonElementForKey(json,key);

        if (value != null && value.isJsonPrimitive()) {
            try {
                JsonPrimitive prim = value.getAsJsonPrimitive();

                if (prim.isJsonNull()) {
                    return defValue;
                }

                if (prim.isNumber()) {
                    return prim.getAsLong();
                }
            } catch (Exception e) {
                Log.e(TAG,"Failed to read object for key: " + key + " as long: " + e.getMessage());
            }
        }

        return defValue;
    }

    public static String getStringForKey(JsonObject json, String key) {
        return getStringForKey(json,key,null);
    }

    public static String getStringFromArray(JsonArray array, int index, String defValue) {
        // Any primitive is returned in its string form, so 42 gives "42". Objects, arrays and JSON
        // null give defValue, as does an index at or past the end.
        if (array != null && index < array.size()) {
            JsonElement value = array.get(index);

            if (value != null && value.isJsonPrimitive()) {
                return value.getAsString();
            }
        }
        return defValue;
    }

    public static JsonObject merge(JsonObject target, JsonObject content) {
        // Values are added by reference, not copied, so target and content share nested elements
        // afterwards.
        if (content == null) {
            return target;
        }

        for (Map.Entry<String,JsonElement> val : content.entrySet()) {
            // Missing keys are added, and equal values are left in place. A differing value is
            // removed and then re-added, which moves that key to the end of target's iteration
            // order. For example, {a:1,b:2} merged with {a:3} gives {b:2,a:3}.
            if (!target.has(val.getKey())) {
                target.add(val.getKey(),val.getValue());
            } else if (!target.get(val.getKey()).equals(val.getValue())) {
                target.remove(val.getKey());
                target.add(val.getKey(),val.getValue());
            }
        }
        return target;
    }

    public static void set(JsonObject json, String key, String value) {
        // A null object or empty key leaves the object untouched. An existing key is replaced.
        if (json==null || TextUtils.isEmpty(key)) return;

        json.add(key, new JsonPrimitive(value));
    }

    public static void set(JsonObject json, String key, boolean value) {
        if (json==null || TextUtils.isEmpty(key)) return;

        json.add(key,new JsonPrimitive(value));
    }

    public static void set(JsonObject json, String key, long value) {
        if (json==null || TextUtils.isEmpty(key)) return;

        json.add(key,new JsonPrimitive(value));
    }

    /**
     * Produces compact output, and an empty string when json is null.
     */
    public static String toString(JsonObject json) {
        return toString(json, false);
    }

    public static boolean containsKey(JsonObject json, String key) {
        if (json == null) {
            return false;
        }

        // A key whose value is JSON null still counts as present.
        return json.has(key);
    }

    public static String getStringForKey(JsonObject json, String key, String defValue) {
        JsonElement value = getJsonElementForKey(json,key);

        if (value != null && value.isJsonPrimitive()) {
            try {
                JsonPrimitive prim = value.getAsJsonPrimitive();

                if (prim.isJsonNull()) {
                    return defValue;
                }

                // Only string primitives are returned. A number stored under the key yields
                // defValue, unlike getStringFromArray.
                if (prim.isString()) {
                    return prim.getAsString();
                }

            } catch (Exception e) {
                Log.e(TAG,"Failed to read object for key: " + key + " as string: " + e.getMessage());
            }
        }

        return defValue;
    }

    public static String toString(JsonObject json, boolean isPrettyPrint) {
        // Returns an empty string, never null, for null input or a serialization error.
        if (json == null) return "";

        try {
            GsonBuilder builder = new GsonBuilder();
            if (isPrettyPrint) {
                builder.setPrettyPrinting();
            }

            return builder.create().toJson(json);
        } catch (Exception e) {
            Log.e(TAG,"Error converting to JSON string: "+e.getMessage());
        }

        return "";
    }
}
