/*
 * Exercises the key/value helpers the library builds on: the Gson helper's typed getters, merge,
 * copy and clear; the org.json helper's lenient getters; the app's typed settings; and named
 * preference stores. Each test builds its own data and reads it back through the helper under
 * test. It checks both the values and the fallbacks given for wrong types, bad JSON and missing
 * keys.
 */
package com.zenvira.library;

import com.zenvira.AppTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zenvira.library.helpers.GsonHelper;
import com.zenvira.library.settings.PreferenceStore;
import com.zenvira.whitenoise.library.AppSettings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonAndSettingsTest extends AppTest {
    /**
     * Robolectric's application context, which the settings and preference helpers need to reach
     * their storage.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void gsonHelperParsesMergesCopiesAndClears() {
        JsonObject json = GsonHelper.fromString("{\"a\":1,\"list\":[\"x\",5],\"obj\":{\"b\":true}}");
        assertEquals(1, GsonHelper.getIntForKey(json, "a", 0));
        JsonArray list = GsonHelper.getJsonArrayForKey(json, "list");
        // The list holds the number 5 at index 1, and the string getter hands it back as the text
        // "5" rather than the null default.
        assertEquals("5", GsonHelper.getStringFromArray(list, 1, null));
        assertTrue(GsonHelper.getBoolForKey(GsonHelper.getJsonObjectForKey(json, "obj"), "b", false));
        // Asking for an array under a key that holds an object gives null rather than throwing.
        assertNull(GsonHelper.getJsonArrayForKey(json, "obj"));
        assertNull(GsonHelper.fromString("{broken"));

        // Merge overwrites "a" with 2 and adds "c", so json ends with four keys: a, list, obj and
        // c.
        GsonHelper.merge(json, GsonHelper.fromString("{\"a\":2,\"c\":\"new\"}"));
        assertEquals(2, GsonHelper.getIntForKey(json, "a", 0));
        assertEquals("new", GsonHelper.getStringForKey(json, "c"));

        JsonObject copy = new JsonObject();
        GsonHelper.copy(json, copy);
        assertEquals(json, copy);
        // Passing true asks for pretty printing, which the test recognises by a line break in the
        // output.
        assertTrue(GsonHelper.toString(copy, true).contains("\n"));

        GsonHelper.clear(copy);
        assertEquals(0, copy.size());
        // Clearing the copy leaves the source with its four keys, so the two objects hold separate
        // entries.
        assertEquals(4, json.size());
    }

    @Test
    public void jsonHelperGivesDefaults() throws Exception {
        JSONObject json = new JSONObject("{\"n\":\"12\",\"f\":1.5,\"b\":\"TRUE\"}");
        // The string "12" is parsed to 12, while the fractional 1.5 yields 0 rather than 1, the
        // same as a missing key.
        assertEquals(12, JsonHelper.getInt(json, "n"));
        assertEquals(0, JsonHelper.getInt(json, "f"));
        assertEquals(0, JsonHelper.getInt(json, "missing"));
        // The string "TRUE" is read as true; a missing key gives false.
        assertTrue(JsonHelper.getBoolean(json, "b"));
        assertFalse(JsonHelper.getBoolean(json, "missing"));
        // A key holding a string rather than an array yields an empty array, not null.
        assertEquals(0, JsonHelper.getJSONArrayForKey("n", json).length());
    }

    @Test
    public void appSettingsKeepTypedValues() {
        AppSettings settings = AppSettings.sharedInstance(context);
        // Each value is stored with its own typed setter and read back with the matching getter.
        settings.setFloatForKey(AppSettings.KEY_SOUND_VOLUME, 0.5f);
        settings.setIntForKey("count", 3);
        settings.setStringForKey("name", "rain");
        assertEquals(0.5f, settings.getFloatForKey(AppSettings.KEY_SOUND_VOLUME, 1f), 0f);
        assertEquals(3, settings.getIntForKey("count", 0));
        // a value of another type gives the default
        assertEquals(7, settings.getIntForKey("name", 7));
        settings.removeKey("name");
        // After removal, the string getter, which takes no default, returns null.
        assertNull(settings.getStringForKey("name"));
    }

    @Test
    public void preferenceStoresPersistAndHoldStringSets() {
        // A named store is separate from the default store and from other names, so "days" reads 4
        // here and 0 under "other". Values written through one instance read back through a
        // freshly obtained one.
        PreferenceStore.withName(context, "com.zenvira.apprater").putInt("days", 4);
        PreferenceStore.defaultStore(context).putLong("stats_upload", 9L);
        assertEquals(4, PreferenceStore.withName(context, "com.zenvira.apprater").getInt("days", 0));
        assertEquals(9L, PreferenceStore.defaultStore(context).getLong("stats_upload", 0));
        assertEquals(0, PreferenceStore.withName(context, "other").getInt("days", 0));

        PreferenceStore store = PreferenceStore.defaultStore(context);
        // Single members are added to and removed from the stored set; read through a new handle,
        // "all" is gone and "android" stays.
        store.putInStringSet("topics", "all");
        store.putInStringSet("topics", "android");
        store.removeFromStringSet("topics", "all");
        assertFalse(PreferenceStore.defaultStore(context).stringSetContains("topics", "all"));
        assertTrue(PreferenceStore.defaultStore(context).stringSetContains("topics", "android"));
    }
}
