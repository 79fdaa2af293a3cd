/*
 * Keeps one process-wide JSON object of market login profile fields, user flags, nested stats and
 * per-package version entries, and persists it to a pretty-printed JSON file with an optional XML
 * property-list mirror. Construction runs init, which calls load. Load first tries the plist file
 * and, unless it is marked upgraded, converts its keys into the JSON object and writes JSON.
 * Otherwise it reads the JSON file. Init then records this app's version and version code and
 * saves both formats. Getters and setters touch only memory until save is called, and refresh
 * discards memory and reloads; JSON file reads and writes are serialized on _fileLock.
 */
package com.zenvira.whitenoise.common;

import android.content.Context;

import androidx.core.util.AtomicFile;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.zenvira.library.Log;
import com.zenvira.library.helpers.GsonHelper;
import com.zenvira.library.utils.PermissionUtils;
import com.zenvira.library.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MarketLoginData
{
    /**
     * Login type values; the static isProvider methods compare stored types against these
     * case-insensitively.
     */
    public static final String LOGIN_TYPE_NONE = "none";
    public static final String LOGIN_TYPE_GUEST = "guest";
    public static final String LOGIN_TYPE_FACEBOOK = "facebook";
    public static final String LOGIN_TYPE_GOOGLE = "google";
    public static final String LOGIN_TYPE_EMAIL = "email";
    public static final String MARKET_UPLOAD_VERSION = "5.0";
    /**
     * Minimum version code that isMarketUploadEnabled requires of the market package before upload
     * rights count.
     */
    public static final int MARKET_UPLOAD_VERSION_CODE = 19;
    public static final String KEY_DISPLAY_NAME = "displayName";
    public static final String KEY_TOKEN = "token";
    public static final String KEY_USER_ID = "userId";
    public static final String KEY_AVATAR_URL = "avatarUrl";
    public static final String KEY_USER_WEBSITE = "userWebsite";
    public static final String KEY_USER_DESCRIPTION = "userDescription";
    public static final String KEY_IS_SUBSCRIBER = "isSubscriber";
    public static final String KEY_IS_MODERATOR = "isModerator";
    public static final String KEY_IS_ADMIN = "isAdmin";
    public static final String KEY_UPLOAD_MIX = "uploadMix";
    public static final String KEY_UPLOAD_SOUND = "uploadSound";
    public static final String KEY_LOGIN_TYPE = "loginType";
    public static final String KEY_EXPIRATION = "exp";
    public static final String KEY_STATS = "stats";
    public static final String KEY_ZEN = "zen";
    public static final String KEY_VERSION_SUFFIX = ".version";
    /**
     * Appended to a package name to form the key holding that package's version code, e.g.
     * "com.zenvira.whitenoise.lite.versionCode".
     */
    public static final String KEY_VERSION_CODE_SUFFIX = ".versionCode";
    /**
     * Written as the "version" entry of every plist produced by saveCompat.
     */
    public static final int VERSION = 2;
    public static final String TAG = "MarketLoginData";
    /**
     * The JSON file name; FILE_NAME_COMPAT names the plist file and is also getDataPath's fallback
     * when no name is given.
     */
    private static final String FILE_NAME = ".marketProfile";
    private static final String FILE_NAME_COMPAT = ".sharedDataFile";

    /**
     * Created lazily by the synchronized factory, so the first caller's context is the one kept
     * for the process.
     */
    private static MarketLoginData sharedInstance;
    /**
     * Guards the JSON read in load and the JSON write in save so neither sees the other half done.
     */
    private final Object _fileLock = new Object();
    /**
     * Becomes true when the plist already carries "upgraded" or its conversion was saved;
     * saveCompat then writes that marker so later loads skip the conversion.
     */
    private boolean _upgraded = false;
    private Context _context;
    /**
     * Old plist key names mapped to JSON keys; keys not in the map are copied under their own
     * names.
     */
    private HashMap<String, String> _keyUpgradeMap;
    /**
     * The single store behind every getter and setter; getDictionary hands out this live object.
     */
    private JsonObject _sharedInfo;

    private MarketLoginData(final Context context)
    {
        if (context == null)
        {
            throw new IllegalArgumentException("Context must not be null.");
        }

        // The application context is kept rather than the caller's, so the long-lived singleton
        // holds no shorter-lived context.
        _context = context.getApplicationContext();
        _sharedInfo = new JsonObject();
        _keyUpgradeMap = new HashMap<>();
        _keyUpgradeMap.put("LoginAvatarUrl", KEY_AVATAR_URL);
        _keyUpgradeMap.put("LoginDisplayName", KEY_DISPLAY_NAME);
        _keyUpgradeMap.put("LoginBearerToken", KEY_TOKEN);
        _keyUpgradeMap.put("LoginUserId", KEY_USER_ID);
        _keyUpgradeMap.put("LoginAdmin", KEY_IS_ADMIN);
        _keyUpgradeMap.put("LoginModerator", KEY_IS_MODERATOR);
        _keyUpgradeMap.put("LoginSubscriber", KEY_IS_SUBSCRIBER);
        _keyUpgradeMap.put("LoginUploadMix", KEY_UPLOAD_MIX);
        _keyUpgradeMap.put("LoginUploadSound", KEY_UPLOAD_SOUND);
        _keyUpgradeMap.put("LoginExpiration", KEY_EXPIRATION);
        _keyUpgradeMap.put("LoginType", KEY_LOGIN_TYPE);

        // Loading and saving happen here, so the first sharedInstance call does disk I/O.
        init();
    }

    private void convertCompatDictionary(NSDictionary dictionary)
    {
        if (dictionary == null)
        {
            return;
        }

        // Each entry is converted on its own, and a failure is logged and skipped so one bad value
        // doesn't stop the rest.
        String[] names = dictionary.allKeys();
        for (int i = 0; i < names.length; i++)
        {
            try
            {
                String key = names[i];
                NSObject object = dictionary.get(key);
                if (object != null)
                {
                    Object value = object.toJavaObject();

                    // if the compat dictionary contains a different key name, upgrade it here
                    String upgradeKey = _keyUpgradeMap.get(key);
                    if (upgradeKey != null && upgradeKey.length() > 0)
                    {
                        key = upgradeKey;
                    }

                    // Every value is stored as a string via String.valueOf, so a plist boolean
                    // LoginAdmin true becomes isAdmin = "true".
                    setString(key, String.valueOf(value));
                }
            }
            catch (Exception e)
            {
                Log.e(TAG, "Failed to convert NSObject to Json: " + e.getMessage());
            }
        }
    }

    /**
     * Writes always resolve to the internal data directory. Reads use the internal file if it
     * exists, else the shared directory when read permission is granted, else the internal path
     * even though it may not exist (callers check). With no context both reads and writes use the
     * shared path.
     */
    private String getDataPath(String filename, boolean forWriting)
    {
        // set default filename if it isn't specified
        if (filename == null || filename.length() == 0)
        {
            Log.w(TAG, "Filename was not specified for data path. Defaulting to " + FILE_NAME_COMPAT);
            filename = FILE_NAME_COMPAT;
        }

        String externalPath = Utils.getSharedDirWithFile(null, filename);

        // if no context, we have to go with the shared path
        if (_context == null)
        {
            return externalPath;
        }

        String internalPath = Utils.getDataDirWithFile(_context, filename);

        // the token and user rights are only ever written to internal storage, and a local data file is read first
        if (forWriting || new File(internalPath).exists())
        {
            return internalPath;
        }

        // if we can't read the shared path, use internal storage
        boolean hasPermissions = PermissionUtils.hasReadPermissions(_context);
        if (!hasPermissions)
        {
            return internalPath;
        }

        // read what an earlier version left on the shared path
        return externalPath;
    }

    private static boolean isProviderValid(String provider)
    {
        // All providers are invalid when the provider type is empty or null
        return provider != null && provider.length() > 0;
    }

    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    private synchronized void load()
    {
        // attempt to load the compat data (PList format) first
        NSDictionary dictionary = loadCompat();

        boolean isLoaded = false;

        // if the compat data exists and has not been upgraded yet, pull from compat
        if (dictionary != null)
        {
            Log.d(TAG, "Reading MarketLoginData from old format...");

            // unless an upgrade has already happened, read compat values
            _upgraded = dictionary.containsKey("upgraded");
            // An already upgraded plist is ignored and control falls through to reading the JSON
            // file.
            if (!_upgraded)
            {
                // Set before saving, so the JSON file is not read even if the save below fails;
                // memory then holds only the converted values.
                isLoaded = true;
                convertCompatDictionary(dictionary);

                // once we've converted, save data, and set upgraded flag to true
                if (save(false))
                {
                    Log.d(TAG, "Compat read complete.");
                    // Left false on a failed save, so the plist is written without the marker and
                    // conversion repeats on the next load.
                    _upgraded = true;
                }
            }
        }

        // load the json format
        if (!isLoaded)
        {
            Log.d(TAG, "Loading MarketProfile data from new format...");

            String dataPath = getDataPath(FILE_NAME, false);
            File file = new File(dataPath);

            // A missing file leaves _sharedInfo untouched, which after refresh's clear means
            // empty.
            if (!file.exists())
            {
                // the file does not exist
                return;
            }

            if (!file.canRead())
            {
                // for some reason the file cannot be read
                Log.e(TAG, "MarketLoginData file exists, but cannot be read at path: " + dataPath);
                return;
            }

            FileInputStream stream = null;
            InputStreamReader inputReader = null;
            JsonReader reader = null;
            synchronized (_fileLock)
            {
                try
                {
                    Gson gson = new GsonBuilder().create();
                    stream = new FileInputStream(file);
                    inputReader = new InputStreamReader(stream);
                    reader = gson.newJsonReader(inputReader);

                    JsonObject loadedInfo = gson.fromJson(reader, JsonObject.class);
                    // An empty file parses to null and keeps the current contents.
                    if (loadedInfo != null)
                    {
                        // Cleared before copying so keys absent from the file don't survive from
                        // memory.
                        GsonHelper.clear(_sharedInfo);
                        GsonHelper.copy(loadedInfo, _sharedInfo);
                    }
                }
                catch (Exception e)
                {
                    Log.e(TAG, "Failed to read MarketLoginData file: " + e.getMessage());
                }
                finally
                {
                    Utils.tryCloseHandle(stream);
                    Utils.tryCloseHandle(inputReader);
                    Utils.tryCloseHandle(reader);
                }
            }
        }
    }

    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    private NSDictionary loadCompat()
    {
        // Uses the read path rules, so a plist found only on the shared directory is still picked
        // up.
        String dataPath = getDataPath(FILE_NAME_COMPAT, false);
        if (!Utils.fileExists(dataPath))
        {
            return null;
        }

        FileInputStream stream = null;
        NSDictionary dictionary = null;
        try
        {
            File file = new File(dataPath);
            stream = new FileInputStream(file);
            String string = readAsString(stream);
            byte[] bytes = string.getBytes();
            // A parse error, or a root that isn't a dictionary and fails the cast, is caught below
            // and yields null.
            dictionary = (NSDictionary) PropertyListParser.parse(bytes);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Failed to read MarketLoginData compat: " + e.getMessage());
        }
        finally
        {
            Utils.tryCloseHandle(stream);
        }

        return dictionary;
    }

    private void logVersion(String appId)
    {
        // The key is the package name itself; init writes that entry only for this app's own
        // package.
        String version = getString(appId);
        if (version == null || version.length() == 0)
        {
            Log.d(TAG, appId + " is not installed");
        }
        else
        {
            Log.d(TAG, appId + " version installed " + version);
        }
    }

    /**
     * Reads lines as UTF-8 and joins them with "\n", adding one after the last line too; on a read
     * error it returns whatever was read so far, and a null stream gives "".
     */
    private static String readAsString(InputStream stream)
    {
        if (stream == null)
        {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        try
        {
            InputStreamReader isr = new InputStreamReader(stream, "UTF-8");
            BufferedReader bfr = new BufferedReader(isr);
            String eachLine;
            while ((eachLine = bfr.readLine()) != null)
            {
                builder.append(eachLine);
                builder.append("\n");
            }
            stream.close();
        }
        catch (Exception e)
        {
            Log.e(TAG, "Failed to convert stream: " + e.getMessage());
        }

        return builder.toString();
    }

    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    private void saveCompat()
    {
        // Flags become booleans via the >= 1 test, strings default to "" through getString, and
        // expiration becomes the decimal text of the long, "0" when missing.
        NSDictionary dictionary = new NSDictionary();
        dictionary.put("LoginAvatarUrl", getString(KEY_AVATAR_URL));
        dictionary.put("LoginDisplayName", getString(KEY_DISPLAY_NAME));
        dictionary.put("LoginBearerToken", getString(KEY_TOKEN));
        dictionary.put("LoginUserId", getString(KEY_USER_ID));
        dictionary.put("LoginAdmin", getUserFlag(KEY_IS_ADMIN) >= 1);
        dictionary.put("LoginModerator", getUserFlag(KEY_IS_MODERATOR) >= 1);
        dictionary.put("LoginSubscriber", getUserFlag(KEY_IS_SUBSCRIBER) >= 1);
        dictionary.put("LoginUploadMix", getUserFlag(KEY_UPLOAD_MIX) >= 1);
        dictionary.put("LoginUploadSound", getUserFlag(KEY_UPLOAD_SOUND) >= 1);
        dictionary.put("LoginExpiration", String.valueOf(getValue(KEY_EXPIRATION)));
        dictionary.put("LoginType", getString(KEY_LOGIN_TYPE));
        dictionary.put("version", VERSION);

        // once an upgrade has taken place, it should never happen again
        if (_upgraded)
        {
            dictionary.put("upgraded", Boolean.TRUE);
        }

        // Always the internal path, since forWriting is true; the file is overwritten in place and
        // errors are only logged.
        String path = getDataPath(FILE_NAME_COMPAT, true);
        File file = new File(path);
        FileOutputStream stream = null;
        OutputStreamWriter writer = null;
        try
        {
            String plistString = dictionary.toXMLPropertyList();
            stream = new FileOutputStream(file);
            writer = new OutputStreamWriter(stream, "UTF-8");
            writer.write(plistString);
            writer.close();
        }
        catch (Exception e)
        {
            Log.e(TAG, "Failed to save MarketLoginData compat: " + e.getMessage());
        }
        finally
        {
            Utils.tryCloseHandle(stream);
            Utils.tryCloseHandle(writer);
        }
    }

    /**
     * Synchronized so two threads can't both build an instance; a context passed after creation is
     * ignored.
     */
    public static synchronized MarketLoginData sharedInstance(Context context)
    {
        if (sharedInstance == null)
        {
            sharedInstance = new MarketLoginData(context);
        }

        return sharedInstance;
    }

    public void clear()
    {
        // Memory only; the files keep their contents until the next save.
        GsonHelper.clear(_sharedInfo);
    }

    public JsonObject getDictionary()
    {
        // Edits made by callers through this object change the profile directly and are persisted
        // by the next save.
        return _sharedInfo;
    }

    public String getProvider()
    {
        return getString(KEY_LOGIN_TYPE);
    }

    public String getString(String key)
    {
        // Passes "" as the default for a missing key, which callers such as isAppAtLeastVersion
        // test by length.
        return GsonHelper.getStringForKey(_sharedInfo, key, "");
    }

    /**
     * A missing key gives 0 and a stored true gives 1; anything else is read as an int with
     * default 0, so a stored 2 gives 2. Callers treat >= 1 as set.
     */
    public int getUserFlag(String key)
    {
        if (!GsonHelper.containsKey(_sharedInfo, key))
        {
            return 0;
        }

        boolean flagValue = GsonHelper.getBoolForKey(_sharedInfo, key, false);
        return flagValue ? 1 : GsonHelper.getIntForKey(_sharedInfo, key, 0);
    }

    public long getUserStat(String key)
    {
        // Stats live in a nested object under "stats"; the default 0 is passed for a missing stat.
        JsonObject statsInfo = GsonHelper.getJsonObjectForKey(_sharedInfo, KEY_STATS);
        return GsonHelper.getLongForKey(statsInfo, key, 0L);
    }

    public long getValue(String key)
    {
        return GsonHelper.getLongForKey(_sharedInfo, key, 0L);
    }

    /**
     * Loads before writing the version entries so they land on top of stored data, then save()
     * writes both formats.
     */
    public void init()
    {
        load();
        Log.d(TAG, "===== Begin Device Info ======");
        String packageName = _context.getPackageName();
        // Stores this package's version under its package name, the key logVersion reads.
        setString(packageName, Utils.getAppVersion(_context));
        setString(packageName + KEY_VERSION_CODE_SUFFIX, String.valueOf(Utils.getAppVersionCode(_context)));
        Log.d(TAG, Utils.getDeviceInformationAsString());
        Log.d(TAG, "Device id: " + Utils.getDeviceId(_context));
        logVersion("com.zenvira.whitenoise.market");
        logVersion("com.zenvira.whitenoise.full");
        logVersion("com.zenvira.whitenoise.lite");
        logVersion("com.zenvira.whitenoise.pro");
        Log.d(TAG, "===== End Device Info  ======");
        save();
    }

    /**
     * Example: "com.zenvira.whitenoise.market.versionCode" stored as "25" with minimum 19 gives
     * true. A missing or empty value gives false, and a value that isn't a decimal integer makes
     * parseInt throw NumberFormatException to the caller.
     */
    public boolean isAppAtLeastVersion(String appId, int minimumVersionCode)
    {
        // Get the appId specific version code value from the device.
        String packageVersionCode = getString(appId + KEY_VERSION_CODE_SUFFIX);

        // Missing key or the app has not yet written a value.
        if (packageVersionCode == null || packageVersionCode.length() <= 0)
        {
            return false;
        }

        // Convert to an integer.
        int actualVersionCode = Integer.parseInt(packageVersionCode);

        // Compare to the desired versionCode.
        return actualVersionCode >= minimumVersionCode;
    }

    public boolean isMarketAdmin()
    {
        return getUserFlag(KEY_IS_ADMIN) >= 1;
    }

    public boolean isMarketAtLeastVersion(int minimumVersion)
    {
        return isAppAtLeastVersion("com.zenvira.whitenoise.market", minimumVersion);
    }

    /**
     * Example: the upload-mix flag is 1 but the market's stored version code is 18, so this
     * returns false because 18 < 19.
     */
    public boolean isMarketUploadEnabled()
    {
        // Admins and users with upload flags can upload when the market app is recent enough.
        if (isMarketAdmin() || isMarketUploadMixEnabled() || isMarketUploadSoundEnabled())
        {
            return isMarketAtLeastVersion(MARKET_UPLOAD_VERSION_CODE);
        }

        // User does not have upload privileges and is not an admin.
        return false;
    }

    public boolean isMarketUploadMixEnabled()
    {
        return getUserFlag(KEY_UPLOAD_MIX) >= 1;
    }

    public boolean isMarketUploadSoundEnabled()
    {
        return getUserFlag(KEY_UPLOAD_SOUND) >= 1;
    }

    public boolean isProviderEmail()
    {
        return isProviderEmail(getString(KEY_LOGIN_TYPE));
    }

    public boolean isProviderFacebook()
    {
        return isProviderFacebook(getString(KEY_LOGIN_TYPE));
    }

    public boolean isProviderGoogle()
    {
        return isProviderGoogle(getString(KEY_LOGIN_TYPE));
    }

    public boolean isProviderGuest()
    {
        return isProviderGuest(getString(KEY_LOGIN_TYPE));
    }

    public boolean isProviderNone()
    {
        return isProviderNone(getString(KEY_LOGIN_TYPE));
    }

    public void logValues()
    {
        Log.d(TAG, "===== Begin Profile Data ======");
        // Values print through JsonElement.toString, so strings appear quoted.
        Set<Map.Entry<String, JsonElement>> entries = _sharedInfo.entrySet();
        for (Map.Entry<String, JsonElement> entry : entries)
        {
            // never write the bearer token to the log
            String value = KEY_TOKEN.equals(entry.getKey()) ? "<hidden>" : entry.getValue().toString();
            Log.d(TAG, String.format("%s=%s", entry.getKey(), value));
        }
        Log.d(TAG, "===== End Profile Data ======");
    }

    /**
     * Clears the data and loads it again from storage.
     */
    public void refresh()
    {
        Log.d(TAG, "Refreshing MarketLoginData...");
        clear();
        load();
    }

    /**
     * Writes the plist mirror as well as the JSON file.
     */
    public boolean save()
    {
        return save(true);
    }

    /**
     * Merges into the current data: keys in info overwrite, other keys stay, and null is ignored.
     */
    public void setAll(JsonObject info)
    {
        if (info == null)
        {
            return;
        }

        GsonHelper.copy(info, _sharedInfo);
    }

    public void setProvider(String provider)
    {
        setString(KEY_LOGIN_TYPE, provider);
    }

    public void setString(String key, String value)
    {
        GsonHelper.set(_sharedInfo, key, value);
    }

    /**
     * Stored as a number, which getUserFlag reads back through its int branch.
     */
    public void setUserFlag(String key, int value)
    {
        GsonHelper.set(_sharedInfo, key, value);
    }

    public void setValue(String key, long value)
    {
        GsonHelper.set(_sharedInfo, key, value);
    }

    /**
     * Returns true only when the JSON file was written; plist errors from saveCompat don't affect
     * the result. AtomicFile writes a new copy and swaps it in on finishWrite, while failWrite
     * discards it and leaves the previous file in place.
     */
    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    public boolean save(boolean saveCompat)
    {
        if (_sharedInfo == null)
        {
            return false;
        }

        // Save the data in the old Plist format too.
        if (saveCompat)
        {
            saveCompat();
        }

        // Save the data in the current JSON format for Market.
        String dataPath = getDataPath(FILE_NAME, true);
        File file = new File(dataPath);
        AtomicFile safeFile = null;
        FileOutputStream fileStream = null;
        OutputStreamWriter writerStream = null;
        JsonWriter writer = null;
        boolean success = false;
        synchronized (_fileLock)
        {
            try
            {
                safeFile = new AtomicFile(file);
                fileStream = safeFile.startWrite();
                writerStream = new OutputStreamWriter(fileStream);

                GsonBuilder gsonBuilder = new GsonBuilder();
                gsonBuilder.setPrettyPrinting();
                Gson gson = gsonBuilder.create();
                writer = gson.newJsonWriter(writerStream);
                writer.setIndent("  ");
                gson.toJson(_sharedInfo, writer);
                // Flushed before finishWrite so buffered characters reach the stream before
                // AtomicFile syncs and closes it.
                writer.flush();
                safeFile.finishWrite(fileStream);
                success = true;
            }
            catch (Exception e)
            {
                Log.e(TAG, "Failed to save MarketLoginData: " + e.getMessage());
                if (safeFile != null)
                {
                    safeFile.failWrite(fileStream);
                }
            }
            finally
            {
                Utils.tryCloseHandle(fileStream);
                Utils.tryCloseHandle(writerStream);
                Utils.tryCloseHandle(writer);
            }
        }

        return success;
    }

    /**
     * Static forms let callers test any type string, e.g. "Email" matches because the comparison
     * ignores case.
     */
    public static boolean isProviderEmail(String providerType)
    {
        return isProviderValid(providerType) && LOGIN_TYPE_EMAIL.equalsIgnoreCase(providerType);
    }

    public static boolean isProviderFacebook(String providerType)
    {
        return isProviderValid(providerType) && LOGIN_TYPE_FACEBOOK.equalsIgnoreCase(providerType);
    }

    public static boolean isProviderGoogle(String providerType)
    {
        return isProviderValid(providerType) && LOGIN_TYPE_GOOGLE.equalsIgnoreCase(providerType);
    }

    public static boolean isProviderGuest(String providerType)
    {
        return isProviderValid(providerType) && LOGIN_TYPE_GUEST.equalsIgnoreCase(providerType);
    }

    /**
     * True for null, "" or "none" in any case; an unrecognized value such as "twitter" is neither
     * none nor any known provider.
     */
    public static boolean isProviderNone(String providerType)
    {
        // No provider when the provider type is empty, null or "none"
        return !isProviderValid(providerType) || LOGIN_TYPE_NONE.equalsIgnoreCase(providerType);
    }
}
