/*
 * Measures how long a sound scene plays and turns each session into a stored play stat. It then
 * reports the session to analytics and, at most once per four-hour window, posts pending upload
 * minutes to a stats server. startTracking starts a one-minute Timer that adds to _runningTime on
 * its own thread. stopTracking cancels that timer, turns the elapsed whole minutes into a
 * StatsItem according to the tracking level, saves it through the shared WhiteNoiseDatabase, and
 * calls the reporting helpers before reset clears the session. Static helpers read the same
 * database to pick a stat for rating and to build a share message, and upgrade moves stats kept in
 * an older preference store into the database.
 */
package com.zenvira.whitenoise.library.stats;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.zenvira.library.Log;
import com.zenvira.library.firebase.RemoteConfigHelper;
import com.zenvira.library.helpers.TMAnalytics;
import com.zenvira.library.settings.PreferenceStore;
import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.common.MarketLoginData;
import com.zenvira.whitenoise.common.SoundInfo;
import com.zenvira.whitenoise.common.SoundScene;
import com.zenvira.whitenoise.library.R;
import com.zenvira.whitenoise.library.SoundInfoUtils;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Holds one tracking session at a time; callers must pair startTracking with stopTracking for the
 * session to be recorded.
 */
public class StatsEngine {
	public static final String TAG = "StatsEngine";
	
	/**
	 * Compile-time switches; with these values both analytics and server uploads run, and the
	 * four-hour upload wait applies.
	 */
	private static final boolean ENABLE_MARKET_SYNC = true;
	private static final boolean ENABLE_ANALYTICS_SYNC = true;
	private static final boolean MARKET_SYNC_DEBUG = false;
	/**
	 * Tracking levels are compared with >=, so each level includes everything recorded by the
	 * levels below it.
	 */
	public static final int LEVEL_NONE = 0;
	public static final int LEVEL_BASIC = 1;
	public static final int LEVEL_FULL = 2;
			
	/**
	 * Starts at LEVEL_NONE, so stopTracking stores nothing until setTrackingLevel raises it.
	 */
	private int _trackingLevel = LEVEL_NONE;
	private StatsClient _statsClient;
	private Context _appContext;
	/**
	 * Non-null exactly while a session is being timed; isTracking relies on this.
	 */
	private Timer _timer;
	private final Object _timerLock = new Object();
	/**
	 * Written by the Timer thread and read by the caller's thread, hence volatile; it grows in
	 * whole-minute steps only.
	 */
	private volatile long _runningTime;
	private SoundScene _trackedScene;
	
	public StatsEngine(Context context) {
		if(context == null) {
			throw new IllegalArgumentException("Context must not be null.");
		}

		// Keeps the application context so a long-lived engine does not hold on to an Activity.
		_appContext = context.getApplicationContext();		
		_statsClient = new StatsClient();
		
		// Make sure the database is opened as soon as we create the stats engine.
		WhiteNoiseDatabase database = WhiteNoiseDatabase.sharedInstance();
		if(database.isOpen() == false) {
			database.open(context);
		}
	}
	
	private boolean isTracking() {
		return _timer != null;
	}
	
	/**
	 * Minimum gap between upload attempts; with MARKET_SYNC_DEBUG false this is 4 hours, or
	 * 14,400,000 ms.
	 */
	private long timeToWaitForUpload() {
		long millis = 0;
		
		if(MARKET_SYNC_DEBUG) {
			millis = TimeUnit.SECONDS.toMillis(60L);
		}
		else {
			millis = TimeUnit.HOURS.toMillis(4);
		}
		
		return millis;
	}
	
	/**
	 * Builds a dotted analytics key from the engine's active list plus each sound label,
	 * lowercased with spaces turned into underscores; for example the active list "mixes" with one
	 * sound labelled "Heavy Rain" gives "mix.heavy_rain".
	 */
	private String createTrackingName(SoundScene scene) {
		if(scene == null) return null;
		
		WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(_appContext);
		
		// Any active list other than the four known ones keeps the prefix "unknown".
		String location = "unknown";
		if(engine.getActiveList().equalsIgnoreCase("favorites")) {
			location = "favorite";
		}
		else if(engine.getActiveList().equalsIgnoreCase("mixes")) {
			location = "mix";
		}
		else if(engine.getActiveList().equalsIgnoreCase("sounds")) {
			location = "sound";
		}
		else if(engine.getActiveList().equalsIgnoreCase("playlist")) {
			location = "playlist";
		}
		
		StringBuilder builder = new StringBuilder();
		builder.append(location);
		
		// Sorts a copy by SoundInfo's natural ordering, so the same set of sounds yields the same
		// key whatever order the scene lists them in.
		ArrayList<SoundInfo> sounds = new ArrayList<SoundInfo>(scene.getAllSounds());
		Collections.sort(sounds);
		
		for(SoundInfo sound : sounds) {
			String label = sound.getLabel().toLowerCase().replace(" ", "_");
			builder.append(".");
			builder.append(label);
		}
		
		return builder.toString();
	}
	
	/**
	 * Null values and keys that fail to serialize are left out with a log entry instead of
	 * aborting the whole payload; a null map yields an empty string, which the caller treats as
	 * failure.
	 */
	private String buildUploadJSON(Map<String,Long> data) {
		if(data == null) return "";
		
		JSONObject json = new JSONObject();
		
		for(String key : data.keySet()) {
			try {
				Object value = data.get(key);
				if(value != null) {
					json.put(key, value);
				}
			} catch(Exception e) {
				Log.e(TAG, "Failed to serialize JSON: " + e.getMessage());
			}
		}
		
		return json.toString();
	}
	
	/**
	 * Returns false without logging when the scene is missing, the session is under one minute, or
	 * no key could be built.
	 */
	private boolean sendToAnalytics(SoundScene scene, long minutes) {
		if(ENABLE_ANALYTICS_SYNC == false) return false;
		if(scene == null || minutes <= 0) return false;
		
		String sceneString = createTrackingName(scene);
		if(sceneString == null || sceneString.length() == 0) {
			return false;
		}
		
		Bundle params = new Bundle();
		params.putString("scene", sceneString);
		params.putLong("time", minutes);
		
		TMAnalytics.logEvent("playSound", params);
		
		return true;
	}
	
	/**
	 * Posts pending upload minutes only when remote config allows it, a URL is configured, at
	 * least timeToWaitForUpload has passed since the stored "stats_upload" stamp, and there is
	 * data. It returns true once a post has been started, not when the post succeeds.
	 */
	private boolean postToMarketIfNeeded() {
		if(ENABLE_MARKET_SYNC == false) return false;
		
		RemoteConfigHelper helper = RemoteConfigHelper.sharedInstance(_appContext);
		if(helper.boolForKey("stats_disabled", false)) {
			return false;
		}
		
		final String url = helper.stringForKey("stats_url", "");
		if(url.length() == 0) {
			Log.w(TAG, "No stats url configured in RemoteConfig.");
			return false;
		}
		
		// Retrieve the last time we tried to upload to our server.
		PreferenceStore store = PreferenceStore.defaultStore(_appContext);
		long lastUpload = store.getLong("stats_upload", 0);		
	
		// If enough time hasn't passed do not run upload.
		long now = System.currentTimeMillis();
		// A stamp of 0 (never uploaded) always passes; a stamp taken at 10:00 blocks any attempt
		// until 14:00.
		if((now - lastUpload) < timeToWaitForUpload()) {
			return false;
		}
		
		// Seconds since the epoch; the same value goes into the checksum and the {{time}}
		// placeholder, so the two match.
		long time = now / 1000;
           
		// Retrieve all play stats that need to be uploaded to our
		// whitenoise server.
		final Map<String,Long> uploadMap = WhiteNoiseDatabase.sharedInstance().getUploadStats();
   
		// If there's no stats to upload, don't try to upload anything.
		if(uploadMap != null && uploadMap.isEmpty()) {
			// A null map passes this check but makes buildUploadJSON return an empty string, which
			// stops the upload below.
			return false;
		}
		
		// Convert upload data map to json.
		String jsonString = buildUploadJSON(uploadMap);
		if(jsonString.length() == 0) {
			// Failed to create valid upload json. Return false.
			return false;
		}
		
		// Calculate checksum.
		String rawString = String.format(Locale.US, "EXAMPLECO%d%s", time, jsonString);
		// The checksum is the upper-cased MD5 of a fixed prefix, the timestamp and the exact JSON
		// body being posted.
		String rawHash = Utils.getMD5Hash(rawString);
		String checksum = rawHash.toUpperCase();
		
		MarketLoginData loginData = MarketLoginData.sharedInstance(_appContext);
		
		String appName = Utils.getAppName(_appContext).replace(" ", "");
		String appVersion = Utils.getAppVersion(_appContext);
		String appUid = loginData.getString("userId");
		String sdkVersion = Build.VERSION.RELEASE;
		
		// Replace params in url.
		String uploadUrl = url.replace("{{time}}", String.valueOf(time));
		uploadUrl = uploadUrl.replace("{{checksum}}", checksum);
		uploadUrl = uploadUrl.replace("{{user}}", appUid);
		uploadUrl = uploadUrl.replace("{{app}}", appName);
		uploadUrl = uploadUrl.replace("{{ver}}", appVersion);
		uploadUrl = uploadUrl.replace("{{os}}", "android");
		uploadUrl = uploadUrl.replace("{{osver}}", sdkVersion);
		
		// The post runs asynchronously; only on success are the uploaded minutes cleared in the
		// database, using the same map that was sent.
		_statsClient.postStatsUrl(uploadUrl, jsonString, new StatsClient.StatsPostListener() {
			@Override
			public void onStatsPostFailed(StatsClient.StatsClientError e) {
				Log.e(TAG, "Stats client post failed. Status: " + e.statusCode() + " Error: " + e.message());
			}

			@Override
			public void onStatsPostSuccess(boolean isUpdated) {
				Log.d(TAG, "Stats client post success. Added cleared upload minutes for " + WhiteNoiseDatabase.sharedInstance().clearUploadMinutes(uploadMap) + " row(s).");
			}
		});
		
		// Update the last time we tried to upload.
		store.putLong("stats_upload", now);
		
		// The stamp is written before the post finishes, so a failed post also waits for the next
		// four-hour window.
		return true;
	}
	
	private void showRatingIfForeground(WhiteNoiseStats.StatsItem stat) {
	}
	
	private void reset() {
		
		_runningTime = 0;
		_trackedScene = null;
	}
	
	/**
	 * Minutes a session must last before its stat is offered for rating; also used in the database
	 * query below.
	 */
	public static int timeRequiredForRating() {
		return 15;
	}
	
	/**
	 * Picks the newest stat with no rating and at least timeRequiredForRating total minutes, then
	 * hands it to the two-argument overload.
	 */
	public static boolean showStatRatingDialog(Activity activity) {
		// Look up the newest stat that still needs a rating.
		WhiteNoiseStats.StatsItem stat = WhiteNoiseDatabase.sharedInstance().getNewestEvent(String.format(Locale.US, "rating = 0 AND total >= %d", timeRequiredForRating()));
		if(stat == null) {
			Log.i(TAG, "Could not find a stat that needs rating.");
			return false;
		}
		
		return showStatRatingDialog(activity, stat);
	}
	
	public static boolean showStatRatingDialog(Activity activity, WhiteNoiseStats.StatsItem stat) {
		return false;
	}
	
	public static void shareListeningStats(Context context) {
		shareListeningStats(context, null);
	}
	
	/**
	 * With a null stat it shares the all-time total (getTotalMinutes with an empty id) and no
	 * date; with a stat it shares that session's minutes and start time. Any exception is logged
	 * and not rethrown.
	 */
	public static void shareListeningStats(Context context, WhiteNoiseStats.StatsItem stat) {
		try {
			long minutes = 0;
			String date = "";
			String time = "";
		
			if(stat == null) {
				minutes = WhiteNoiseDatabase.sharedInstance().getTotalMinutes("");			
				time = Utils.getTimeShortDescription(context, minutes, false).toLowerCase();
			}
			else {
				minutes = stat.minutes;
				time = Utils.getTimeShortDescription(context, minutes, false).toLowerCase();
				
				// Format the start date/time of the stat.
				DateFormat format = SimpleDateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
				// Stat dates are stored as SQL date strings and are turned back into a Date for
				// locale formatting.
				Date startDate = WhiteNoiseDatabase.getDateFromSqlDate(stat.date);
				date = format.format(startDate);
			}
			
			String message = "";
			// The date is set only in the stat branch, so stat is non-null whenever this template
			// is used.
			if(time.length() > 0 && date.length() > 0) {
				message = String.format(Locale.getDefault(), context.getString(R.string.share_stats_message_with_date_time), stat.name, date, time);
			}
			else if(time.length() > 0) {
				message = String.format(Locale.getDefault(), context.getString(R.string.share_stats_message_with_time), time);
			}
			else {
				message = context.getString(R.string.share_stats_message);
			}
					
			String websiteUrl = Utils.getAppSharingUrl(context);
			if(websiteUrl != null && websiteUrl.length() > 0) {
				message = message + String.format(Locale.getDefault(), " %s", websiteUrl);
			}
			
			String title = Utils.getAppName(context);
			
			Intent intent = new Intent();
            intent.setAction(android.content.Intent.ACTION_SEND);
            intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);	            
            intent.setType("text/plain");

            TMAnalytics.logEvent("social", "share_message", "stats");
            
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_to)));
		} catch(Exception e) {
			Log.e(TAG, "Failed to share listening stats: " + e.getMessage());
		}
	}
	
	public void setTrackingLevel(int level) {
		_trackingLevel = level;
	}		
	
	/**
	 * Fills identity and display fields only and leaves counters and dates to the caller; a null
	 * scene returns an empty item. Flag 1 marks market or stock sounds.
	 */
	public WhiteNoiseStats.StatsItem createPlayStat(SoundScene scene) {
		WhiteNoiseStats.StatsItem stat = new WhiteNoiseStats.StatsItem();
		if(scene == null) return stat;
		
		stat.id = scene.getUUID();
		stat.type = scene.getContentType();
		stat.name = scene.isMix() ? scene.getLabel() : scene.getTitle();
		stat.color = SoundInfoUtils.getTintColorForScene(_appContext, scene);
		
		if(SoundInfoUtils.isMarketSound(scene) || SoundInfoUtils.isStockSound(_appContext, scene)) {
			stat.addFlag(1);
		}
		
		return stat;
	}
	
	
	/**
	 * Stopping first records any running session before the new scene replaces it; a null scene
	 * just ends tracking.
	 */
	public void startTracking(SoundScene scene) {
		stopTracking();
		
		_trackedScene = scene;
		if(_trackedScene != null) {
			startTimer();
		}
	}
	
	public void stopTracking() {
		if(isTracking() == false) return;
		
		stopTimer();
		
		if(_trackedScene == null) {
			Log.e(TAG, "Failed to record null scene.");
			return;
		}
		
		long millis = _runningTime;
		// Truncates to whole minutes; since the timer only adds full minutes this is exact, e.g. 3
		// ticks give 180,000 ms and 3 minutes.
		long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
		
		if(_trackingLevel >= LEVEL_BASIC) {
			WhiteNoiseStats.StatsItem stat = createPlayStat(_trackedScene);
			stat.updated = WhiteNoiseDatabase.getNowSqlDateString();
			
			// The play is counted here, but the stat is saved only inside the minutes >= 1 branch,
			// so sessions shorter than a minute are not stored.
			stat.plays += 1;
			
			if(minutes >= 1) {
				stat.total += minutes;
				
				// Only market or stock sounds add upload minutes, matching the flag set in
				// createPlayStat.
				if(SoundInfoUtils.isMarketSound(_trackedScene) || SoundInfoUtils.isStockSound(_appContext, _trackedScene)) {
					stat.upload += minutes;
				}
				
				if(_trackingLevel >= LEVEL_FULL) {
					// Compute the start date/time of the play session.
					Calendar cal = Calendar.getInstance(); 
					// The start is estimated by subtracting the played minutes from now; a
					// 45-minute session stopped at 22:30 gets 21:45.
					cal.add(Calendar.MINUTE, (int)-minutes);
					
					Date startDate = cal.getTime();
					stat.date = startDate != null ? WhiteNoiseDatabase.getSqlDateFromDate(startDate) : WhiteNoiseDatabase.getNowSqlDateString();
					stat.minutes = minutes;
				}
					
				if(stat.valid() == true) {
					// Successfully got stat, try saving it to the database now.
					if(WhiteNoiseDatabase.sharedInstance().putStat(stat) == true) {
						Log.d(TAG, String.format(Locale.US, "Recorded stat %s with tracking level: %d", stat.describe(), _trackingLevel));
						
						// Reporting runs only after the database accepted the stat.
						sendToAnalytics(_trackedScene, minutes);
						postToMarketIfNeeded();
												
						// If the stat record wasn't long enough don't try showing a rating dialog.
						if(minutes >= timeRequiredForRating()) {
							// Listened long enough to merit a rating, try to show.
							showRatingIfForeground(stat);
						}
					}
				}
			}
		}
		
		// Clears the elapsed time and scene so the next startTracking counts from zero.
		reset();
	}	
	
	/**
	 * Whole minutes shown as seconds: 120 after two timer ticks, and 0 during the first minute.
	 */
	public long getPlayTimeSeconds() {
		return TimeUnit.MILLISECONDS.toSeconds(_runningTime);
	}
	
	/**
	 * Reads the stored total for the scene's UUID, so a session still running is not included.
	 */
	public long getPlayTimeMinutes(SoundScene scene) {
		if(scene == null) {
			return 0;
		}
		
		String id = scene.getUUID();
		return WhiteNoiseDatabase.sharedInstance().getTotalMinutes(id);
	}
	
	public String getPlayTimeDescription(SoundScene scene) {
		String description = "";
		if(scene != null) {
			long playtime = getPlayTimeMinutes(scene);
			description = Utils.getTimeDescription(_appContext, playtime, true);
		}
		
		return description;
	}		
	
	/**
	 * The first tick fires one minute after start, so _runningTime counts completed minutes only.
	 */
	private void startTimer() {
		if(isTracking()) {
			Log.d(TAG, "Tracking timer is already running.");
			return;
		}
		
		// Set period to one minute.
		final long updatePeriod = TimeUnit.MINUTES.toMillis(1);
		Log.d(TAG, "Starting tracking timer with update period: " + updatePeriod + " ms");
		
		// Creation and cancel share _timerLock so a stop cannot interleave with a timer being set
		// up.
		synchronized(_timerLock) {
			_timer = new Timer();		
		
			_timer.schedule(new TimerTask() {
				@Override
				public void run() {				
					_runningTime += updatePeriod;
				}				
			}, updatePeriod, updatePeriod);			
		}
	}
	
	private void stopTimer() {
		Log.d(TAG, "Stopping tracking timer.");
		
		synchronized(_timerLock) {
			if(_timer != null) {
				_timer.cancel();
				_timer = null;
			}
		}
	}
	
	/**
	 * Moves per-key minute counts from the "stats" preference store into StatsItems, carries the
	 * "stats.upload" stamp to the default store as "stats_upload", then clears the old store. A
	 * sound can have up to three keys: its id, id_market and id_upload.
	 */
	public void upgrade() {
		// First retrieve whole store to see if we have old
		// stats data.
		PreferenceStore store = PreferenceStore.withName(_appContext, "stats");
		Map<String,?> map = store.getAll();
		// Walks a copy of the key set so entries can be removed during the loop.
		ArrayList<String> keysWithoutPostfix = new ArrayList<String>(map.keySet());
		
		// Convert every old stats key into a database stat item.
		ArrayList<WhiteNoiseStats.StatsItem> stats = new ArrayList<WhiteNoiseStats.StatsItem>();
				
		for(int i = 0; i < keysWithoutPostfix.size(); i++) {
			try {
				String key = keysWithoutPostfix.get(i);
				
				if(key.equals("stats.upload")) {
					long upload = store.getLong(key, 0);
					Log.d(TAG, "Moving stats.upload to app PreferenceStore.");
					PreferenceStore.defaultStore(_appContext).putLong("stats_upload", upload);
					
					keysWithoutPostfix.remove(key);
					// Steps back so the entry that shifts into this index after the removal is not
					// skipped.
					i--;
				}
				else {
					// Strips the suffixes so "rain_market", "rain_upload" and "rain" all map to
					// the base id "rain".
					key = key.replace("_market", "");
					key = key.replace("_upload", "");
					
					long uploadMinutes = store.getLong(key + "_upload", 0);
					long totalMinutes = store.getLong(key, 0);
					// Estimates plays as eight-hour blocks: 1000 minutes gives 1000/60 = 16, then
					// 16/8 = 2 plays; anything under 480 minutes gives 0 and is raised to 1.
					long numberOfPlays = totalMinutes / 60 / 8;
					if(numberOfPlays == 0) numberOfPlays = 1;
					
					WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(_appContext);
					SoundScene scene = engine.findSoundSceneWithId(key);
					WhiteNoiseStats.StatsItem stat = createPlayStat(scene);
					
					stat.id = key;
					stat.plays = numberOfPlays;
					stat.total = totalMinutes;
					stat.upload = uploadMinutes;
					stat.updated = WhiteNoiseDatabase.getNowSqlDateString();
					
					if(stat.valid() == false) {
						Log.w(TAG, "Skipping stat with id: " + key + ". Failed to create valid stat.");
					}
					else {
						Log.d(TAG, String.format(Locale.US, "Moving stat with key: %s minutes: %d upload: %d to database.", key, totalMinutes, uploadMinutes));
						stats.add(stat);
						// Removes all three forms of the id so the sibling keys are not converted
						// again.
						keysWithoutPostfix.remove(key);
						keysWithoutPostfix.remove(key + "_market");
						keysWithoutPostfix.remove(key + "_upload");
						i--;
					}
				}				
			} catch(Exception e) {
				Log.e(TAG, "Failed to upgrade stat: " + e.getMessage());
			}
		}
		
		// Remove all old keys from the store.
		store.clear();
		
		// Save the converted stats to the database now.
		if(stats.size()  > 0) {
			// Saved in one batch; the old keys, including any skipped as invalid, are already
			// cleared by this point.
			WhiteNoiseDatabase.sharedInstance().putStats(stats);
		}
	}
	
}
