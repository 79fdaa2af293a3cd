/*
 * Keeps every persistent field in the wrapped plist dictionary. Fire time, running and triggered
 * live only in fields, which EventScheduler sets through schedule, setTriggered and unschedule.
 * schedule turns the countdown, or the next clock time, into an elapsed-realtime fire time, and
 * the time-left getters measure against it. Identity is the uid alone, so equals, hashCode and
 * list lookups match copies of the same timer. Parceling writes the dictionary as XML plus the
 * three runtime fields, and CREATOR reads them back in that order.
 */
package com.zenvira.whitenoise.library;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.zenvira.whitenoise.common.DictionaryObject;

import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;

/**
 * A timer: a countdown in seconds, or a clock time (hour, minute; countdown <= 0), with a name, a
 * tag, a pre-alert and a post-alert in seconds and extras. Its dictionary holds uid, name, tag,
 * countdown, hour, minute, preAlert, postAlert, extras, schedule, snooze and descriptionOverride.
 * Once scheduled it fires at a time on SystemClock's elapsed-realtime clock.
 */
public class Event extends DictionaryObject implements Parcelable, Comparable<Event> {
    private long mFireTime;
    private boolean mRunning;
    private boolean mTriggered;

    public Event(NSDictionary dictionary) {
        super(dictionary);
        // Every event gets a uid here, because equals, hashCode and the scheduler's list lookups
        // all rely on it. A uid already in the dictionary is kept, so a reloaded timer stays equal
        // to its earlier copy.
        if (getStringForKey("uid") == null) {
            mDictionary.put("uid", UUID.randomUUID().toString());
        }
        // Extras that are missing or not a dictionary are replaced, so getEventExtras can always
        // cast and callers can put entries into it.
        if (!(mDictionary.objectForKey("extras") instanceof NSDictionary)) {
            mDictionary.put("extras", new NSDictionary());
        }
    }

    private Event(String name, int tag, int preAlert, int postAlert) {
        this(new NSDictionary());
        mDictionary.put("name", name != null ? name : "");
        mDictionary.put("tag", tag);
        mDictionary.put("preAlert", preAlert);
        mDictionary.put("postAlert", postAlert);
        mDictionary.put("schedule", false);
    }

    /** A countdown of countdownSec seconds. */
    public Event(int countdownSec, String name, int tag, int preAlert, int postAlert) {
        this(name, tag, preAlert, postAlert);
        mDictionary.put("countdown", countdownSec);
    }

    /** A clock time, the next time the clock shows hour:minute. */
    public Event(int hour, int minute, String name, int tag, int preAlert, int postAlert) {
        this(name, tag, preAlert, postAlert);
        // A countdown of 0 is what marks a clock-time event: schedule, getTimeDescription and
        // sortKey all branch on countdown <= 0.
        mDictionary.put("countdown", 0);
        mDictionary.put("hour", hour);
        mDictionary.put("minute", minute);
    }

    public NSDictionary getEventExtras() {
        return (NSDictionary) mDictionary.objectForKey("extras");
    }

    public String getUUID() {
        return getStringForKey("uid");
    }

    public int getTag() {
        return getIntForKey("tag", 0);
    }

    public int getCountdown() {
        return getIntForKey("countdown", 0);
    }

    public int getPreAlert() {
        return getIntForKey("preAlert", 0);
    }

    public int getPostAlert() {
        return getIntForKey("postAlert", 0);
    }

    public boolean shouldAddToScheduler() {
        return getBoolForKey("schedule", false);
    }

    public void setAddToScheduler(boolean add) {
        mDictionary.put("schedule", add);
    }

    public boolean isSnoozeEvent() {
        return getBoolForKey("snooze", false);
    }

    public void setSnoozeEvent(boolean snooze) {
        mDictionary.put("snooze", snooze);
    }

    /** Replaces the description and short description; null removes it. */
    public void setDescriptionOverride(String description) {
        if (description == null) {
            mDictionary.remove("descriptionOverride");
        } else {
            mDictionary.put("descriptionOverride", description);
        }
    }

    // ---- scheduling, used by EventScheduler ----

    /** Milliseconds from now until the clock next shows hour:minute (tomorrow once it passed). */
    private long millisUntilClockTime() {
        Calendar now = Calendar.getInstance();
        Calendar fire = (Calendar) now.clone();
        fire.set(Calendar.HOUR_OF_DAY, getIntForKey("hour", 0));
        fire.set(Calendar.MINUTE, getIntForKey("minute", 0));
        fire.set(Calendar.SECOND, 0);
        fire.set(Calendar.MILLISECOND, 0);
        // Example: at 22:00 with hour 7 and minute 0, today's 07:00 has passed, so a day is added
        // and the result is 9 hours in milliseconds. A time equal to now, to the millisecond, also
        // moves to tomorrow.
        if (!fire.after(now)) {
            fire.add(Calendar.DAY_OF_YEAR, 1);
        }
        return fire.getTimeInMillis() - now.getTimeInMillis();
    }

    void schedule() {
        // Example: a countdown of 90 gives a 90000 ms delay, while a clock event waits until its
        // next hour:minute. Each call restarts the timer from now and clears the triggered flag.
        long delay = getCountdown() > 0 ? getCountdown() * 1000L : millisUntilClockTime();
        mFireTime = SystemClock.elapsedRealtime() + delay;
        mRunning = true;
        mTriggered = false;
    }

    void unschedule() {
        mRunning = false;
    }

    void setTriggered() {
        mTriggered = true;
    }

    long getFireTime() {
        return mFireTime;
    }

    public boolean isRunning() {
        return mRunning;
    }

    public boolean hasTriggered() {
        return mTriggered;
    }

    /** Seconds until it fires; negative after firing. */
    public int getTimeLeftToFire() {
        // floorDiv rounds toward negative infinity, so 500 ms past the fire time gives -1 rather
        // than 0, and a result of 0 means firing is still less than a second away.
        return (int) Math.floorDiv(mFireTime - SystemClock.elapsedRealtime(), 1000L);
    }

    /** Seconds until the pre-alert starts. */
    public int getTimeLeftToPreFire() {
        return getTimeLeftToFire() - getPreAlert();
    }

    /** Seconds until the post-alert ends. */
    public int getTimeLeftToComplete() {
        return getTimeLeftToFire() + getPostAlert();
    }

    // ---- text ----

    public String getDescription() {
        String override = getStringForKey("descriptionOverride");
        return override != null ? override : getStringForKey("name");
    }

    /** The clock time ("8:05 AM" or "08:05"), or the countdown left ("1:30:00", "4:59"). */
    public String getTimeDescription(boolean is24h) {
        if (getCountdown() <= 0) {
            int hour = getIntForKey("hour", 0);
            int minute = getIntForKey("minute", 0);
            if (is24h) {
                return String.format(Locale.US, "%02d:%02d", hour, minute);
            }
            // Example: hour 0 shows as 12 AM, hour 12 as 12 PM, and hour 13 with minute 5 as "1:05
            // PM".
            int hour12 = hour % 12 == 0 ? 12 : hour % 12;
            return String.format(Locale.US, "%d:%02d %s", hour12, minute, hour < 12 ? "AM" : "PM");
        }
        // A running countdown shows the time left, clamped at 0 once past its fire time; one that
        // isn't running shows its full length. Example: 5400 seconds gives "1:30:00" and 299 gives
        // "4:59".
        int seconds = mRunning ? Math.max(0, getTimeLeftToFire()) : getCountdown();
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /** "name time", or the description override. */
    public String getShortDescription(boolean is24h) {
        String override = getStringForKey("descriptionOverride");
        return override != null ? override : getStringForKey("name") + " " + getTimeDescription(is24h);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Event && getUUID().equals(((Event) other).getUUID());
    }

    @Override
    public int hashCode() {
        return getUUID().hashCode();
    }

    /** Clock times first, by time of day, then countdowns, shortest first. */
    @Override
    public int compareTo(Event other) {
        return Long.compare(sortKey(), other.sortKey());
    }

    private long sortKey() {
        if (getCountdown() <= 0) {
            // Subtracting a full day makes every clock-time key negative while countdown keys stay
            // positive, so clock times sort first. Example: 8:05 gives 485 - 1440 = -955, and a
            // countdown of 300 gives 300.
            return getIntForKey("hour", 0) * 60L + getIntForKey("minute", 0) - 24 * 60;
        }
        return getCountdown();
    }

    @Override
    public String toString() {
        return getDescription() + " (" + getUUID() + ")";
    }

    // ---- Parcelable ----

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in createFromParcel.
        dest.writeString(mDictionary.toXMLPropertyList());
        dest.writeLong(mFireTime);
        dest.writeInt(mRunning ? 1 : 0);
        dest.writeInt(mTriggered ? 1 : 0);
    }

    private static NSDictionary parse(String xml) {
        try {
            NSObject root = PropertyListParser.parse(xml.getBytes("UTF-8"));
            return root instanceof NSDictionary ? (NSDictionary) root : null;
        } catch (Exception e) {
            // Any parse failure, or a root that is not a dictionary, yields null, which
            // createFromParcel then passes to the dictionary constructor.
            return null;
        }
    }

    public static final Creator<Event> CREATOR = new Creator<Event>() {
        @Override
        public Event createFromParcel(Parcel source) {
            Event event = new Event(parse(source.readString()));
            event.mFireTime = source.readLong();
            event.mRunning = source.readInt() != 0;
            event.mTriggered = source.readInt() != 0;
            return event;
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };
}
