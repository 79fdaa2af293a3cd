/*
 * Holds the scheduled events and drives them through their states in updateEvents. Both the
 * self-reposting mUpdate runnable, once a second, and the backup broadcast reach updateEvents.
 * addEvent schedules an event and starts the timer, and the timer stops by itself once the list
 * empties. After every change the single backup alarm is reset to the earliest untriggered fire
 * time, or cancelled when none is left. Listeners are told on whatever thread calls updateEvents.
 */
package com.zenvira.whitenoise.library;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.zenvira.library.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs scheduled events on the main looper, once a second while the update timer runs, and tells
 * its listeners each state: 4 idle (before the pre-alert), 0 pre-fire (inside the pre-alert),
 * 1 fired (once), 2 post-fire (inside the post-alert), 3 done (once; the event is then removed).
 * An alarm backs up the next firing with the service's BACKUP_EVENT broadcast while the
 * device sleeps.
 */
public class EventScheduler {
    private static final String TAG = "EventScheduler";
    private static final long UPDATE_INTERVAL = 1000;
    // WhiteNoiseService.WhiteNoiseReceiver.ACTION_BACKUP_EVENT_FIRED, which calls updateEvents
    private static final String ACTION_BACKUP_EVENT = "com.zenvira.whitenoise.service.BACKUP_EVENT";

    public interface EventSchedulerListener {
        void eventSchedulerUpdated(Event event, int state);
    }

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final ArrayList<Event> mEvents = new ArrayList<>();
    private final ArrayList<EventSchedulerListener> mListeners = new ArrayList<>();
    private boolean mTimerRunning;

    private final Runnable mUpdate = new Runnable() {
        @Override
        public void run() {
            updateEvents();
            // The runnable reposts itself only while the timer flag is set and events remain.
            // Otherwise it clears the flag, so startUpdateTimer can post it again later.
            if (mTimerRunning && !mEvents.isEmpty()) {
                mHandler.postDelayed(this, UPDATE_INTERVAL);
            } else {
                mTimerRunning = false;
            }
        }
    };

    public EventScheduler(Context context) {
        // The application context is preferred, with a fallback to the given context when it is
        // null.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static String getStringForEventState(int state) {
        switch (state) {
            case 0: return "PRE_FIRE";
            case 1: return "FIRED";
            case 2: return "POST_FIRE";
            case 3: return "DONE";
            case 4: return "IDLE";
            default: return "UNKNOWN";
        }
    }

    public void addEventSchedulerListener(EventSchedulerListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeEventSchedulerListener(EventSchedulerListener listener) {
        mListeners.remove(listener);
    }

    /** Schedules the event from now and starts the update timer. */
    public void addEvent(Event event) {
        // Events are equal by uid, so removing first replaces an earlier copy instead of adding a
        // duplicate, and re-adding an event restarts it from now.
        mEvents.remove(event);
        event.schedule();
        mEvents.add(event);
        Log.d(TAG, "Scheduled " + event + " to fire in " + event.getTimeLeftToFire() + " s");
        updateBackupAlarm();
        startUpdateTimer();
    }

    public void removeEvent(Event event) {
        int index = mEvents.indexOf(event);
        if (index >= 0) {
            // The stored instance and the one passed in may be different objects with the same
            // uid, so both are unscheduled.
            mEvents.remove(index).unschedule();
            event.unschedule();
        }
        updateBackupAlarm();
    }

    public void removeAllEvents() {
        for (Event event : mEvents) {
            event.unschedule();
        }
        mEvents.clear();
        updateBackupAlarm();
    }

    public void removeAllEventsWithTag(int tag) {
        for (Event event : getEventsWithTag(tag)) {
            removeEvent(event);
        }
    }

    public boolean hasEvent(Event event) {
        return mEvents.contains(event);
    }

    public boolean hasEvents() {
        return !mEvents.isEmpty();
    }

    /** A copy: callers may reschedule while they iterate. */
    public List<Event> getEventsWithTag(int tag) {
        List<Event> events = new ArrayList<>();
        for (Event event : mEvents) {
            if (event.getTag() == tag) {
                events.add(event);
            }
        }
        return events;
    }

    /** The event that fires next; with includeActive, fired events still in their post-alert count too. */
    public Event getNextEventWithActive(boolean includeActive) {
        Event next = null;
        for (Event event : mEvents) {
            if (event.hasTriggered() && !includeActive) {
                continue;
            }
            // Only a strictly earlier time wins, so on equal fire times the event added first is
            // kept.
            if (next == null || event.getFireTime() < next.getFireTime()) {
                next = event;
            }
        }
        return next;
    }

    public void startUpdateTimer() {
        if (!mTimerRunning && !mEvents.isEmpty()) {
            mTimerRunning = true;
            mHandler.post(mUpdate);
        }
    }

    public void stopUpdateTimer() {
        mTimerRunning = false;
        mHandler.removeCallbacks(mUpdate);
    }

    /** Works out each event's state now and tells the listeners. */
    public void updateEvents() {
        long now = SystemClock.elapsedRealtime();
        for (Event event : new ArrayList<>(mEvents)) {
            // Listener callbacks may remove events during this pass, so the loop walks a copy and
            // skips events already gone.
            if (!mEvents.contains(event)) {
                continue;
            }
            long left = event.getFireTime() - now;
            int state;
            if (!event.hasTriggered()) {
                // Example with a 10 s pre-alert and a 30 s post-alert: 15 s left is idle, 5 s left
                // is pre-fire, and at or past the fire time it fires once. From then on it is
                // post-fire until 30 s past the fire time, then the next tick reports done and
                // drops it. With a post-alert of 0, the tick after firing already reports done.
                if (left > event.getPreAlert() * 1000L) {
                    state = 4;
                } else if (left > 0) {
                    state = 0;
                } else {
                    event.setTriggered();
                    state = 1;
                }
            } else if (left + event.getPostAlert() * 1000L > 0) {
                state = 2;
            } else {
                mEvents.remove(event);
                event.unschedule();
                state = 3;
            }
            for (EventSchedulerListener listener : new ArrayList<>(mListeners)) {
                listener.eventSchedulerUpdated(event, state);
            }
        }
        updateBackupAlarm();
    }

    private PendingIntent backupIntent() {
        Intent intent = new Intent(ACTION_BACKUP_EVENT).setPackage(mContext.getPackageName());
        // The same action, package and request code give the same PendingIntent each time, so
        // setting an alarm replaces the one before it and cancel removes it.
        return PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void updateBackupAlarm() {
        AlarmManager alarms = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        if (alarms == null) {
            return;
        }
        Event next = getNextEventWithActive(false);
        if (next == null) {
            alarms.cancel(backupIntent());
        } else {
            // The fire time comes from elapsedRealtime, so the alarm uses the matching
            // elapsed-realtime clock and wakes the device.
            alarms.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, next.getFireTime(), backupIntent());
        }
    }

    public void destroy() {
        stopUpdateTimer();
        removeAllEvents();
        mListeners.clear();
    }
}
