/*
 * Checks the event scheduler, the timer file formats and the text of timer events under
 * Robolectric, with the main looper's virtual clock standing in for waiting. Each test builds its
 * own scheduler or events. The countdown test steps the clock a few seconds at a time and reads
 * the state reported after each step. The clock test computes alarm times from the wall clock, so
 * its expected waits are ranges rather than exact values. Persistence is checked as a save and
 * load round trip, as a Parcel round trip and as a parse of a hand-written XML timer list.
 */
package com.zenvira.whitenoise.library;

import com.zenvira.AppTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TimersTest extends AppTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Runs everything due on the main looper within the given number of virtual seconds; the
     * timing assertions only hold because the scheduler's callbacks are delivered there.
     */
    private static void advance(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void countdownReportsEachStateAtItsTime() {
        EventScheduler scheduler = new EventScheduler(context);
        List<String> seen = new ArrayList<>();
        // Only the state names are recorded, in order, so each check reads the latest entry or
        // counts how often a name appears.
        scheduler.addEventSchedulerListener((event, state) -> seen.add(EventScheduler.getStringForEventState(state)));
        // The arguments are a 10-second countdown, the description, tag 1, a 3-second pre-alert
        // and a 2-second post-alert, giving PRE_FIRE at 7 s, FIRED at 10 s, POST_FIRE at 11 s and
        // DONE at 12 s.
        Event event = new Event(10, "Stop", 1, 3, 2);
        scheduler.addEvent(event);
        // idle() runs pending work without moving the clock, so the only report so far is the one
        // made when the event was added.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("IDLE"), seen);
        assertTrue(event.isRunning());

        // At 6 s the pre-alert is still 1 s away; the next step reaches 7 s = 10 - 3.
        advance(6);
        assertFalse(seen.contains("PRE_FIRE"));
        advance(1);
        assertEquals("PRE_FIRE", seen.get(seen.size() - 1));
        assertFalse(event.hasTriggered());
        advance(3);
        assertEquals("FIRED", seen.get(seen.size() - 1));
        assertTrue(event.hasTriggered());
        // At 11 s the post-alert window has begun; one more second reaches 12 s = 10 + 2, where
        // the event ends and leaves the scheduler.
        advance(1);
        assertEquals("POST_FIRE", seen.get(seen.size() - 1));
        advance(1);
        assertEquals("DONE", seen.get(seen.size() - 1));
        assertFalse(scheduler.hasEvent(event));
        // FIRED must have been reported exactly once over the whole run.
        assertEquals(1, seen.stream().filter("FIRED"::equals).count());

        // Once the event is DONE, further time must bring no more reports.
        int reports = seen.size();
        advance(5);
        assertEquals(reports, seen.size());
    }

    @Test
    public void clockEventFiresAtItsTimeOfDay() {
        EventScheduler scheduler = new EventScheduler(context);
        Calendar soon = Calendar.getInstance();
        // The alarm is set by hour and minute only, so an alarm two minutes ahead fires in 60 to
        // 120 seconds, depending on how far into the current minute the test starts.
        soon.add(Calendar.MINUTE, 2);
        // a post-alert longer than the wait keeps it listed however late in its minute this starts
        Event later = new Event(soon.get(Calendar.HOUR_OF_DAY), soon.get(Calendar.MINUTE), "Alarm", 1, 0, 300);
        Calendar past = Calendar.getInstance();
        past.add(Calendar.MINUTE, -1);
        // This alarm's minute has already passed today, so it rolls over to the next day and its
        // wait exceeds 23 hours.
        Event tomorrow = new Event(past.get(Calendar.HOUR_OF_DAY), past.get(Calendar.MINUTE), "Alarm", 1, 0, 60);
        scheduler.addEvent(later);
        scheduler.addEvent(tomorrow);

        assertTrue(later.getTimeLeftToFire() >= 60 && later.getTimeLeftToFire() <= 120);
        assertTrue(tomorrow.getTimeLeftToFire() > 23 * 3600);
        assertEquals(later, scheduler.getNextEventWithActive(true));

        // 121 seconds is past the longest possible wait of 120 seconds, so the near alarm must
        // have fired.
        advance(121);
        assertTrue(later.hasTriggered());
        assertFalse(tomorrow.hasTriggered());
        assertEquals(tomorrow, scheduler.getNextEventWithActive(false));
        // Both events remain tagged 1 and listed: the fired alarm is still inside its 300-second
        // post-alert, and the other has not fired yet.
        assertEquals(2, scheduler.getEventsWithTag(1).size());
        // destroy() must leave the scheduler with no events.
        scheduler.destroy();
        assertFalse(scheduler.hasEvents());
    }

    @Test
    public void timersPersistWithExtrasAndLegacyXmlParses() throws Exception {
        // A clock event for 7:30, with tag 1, a 30-second pre-alert and a 3600-second post-alert;
        // its extras carry one int value and one string value.
        Event alarm = new Event(7, 30, "Wake", 1, 30, 3600);
        alarm.getEventExtras().put("action", 3);
        alarm.getEventExtras().put("soundId", "rain");
        Event stop = new Event(2700, "Stop", 1, 60, 0);
        ArrayList<Event> events = new ArrayList<>(List.of(alarm, stop));
        assertTrue(TimerParser.savePropertyList(context, "timers.plist", events));

        ArrayList<Event> loaded = TimerParser.loadPropertyList(context, "timers.plist");
        // Comparing the whole lists depends on Event equality; the checks that follow read
        // individual fields back.
        assertEquals(events, loaded);
        assertEquals(3, loaded.get(0).getEventExtras().objectForKey("action").toJavaObject());
        assertEquals("rain", loaded.get(0).getEventExtras().objectForKey("soundId").toString());
        assertEquals(30, loaded.get(0).getPreAlert());
        assertEquals(2700, loaded.get(1).getCountdown());
        // A file that does not exist loads as an empty list, not as null or an error.
        assertEquals(0, TimerParser.loadPropertyList(context, "missing.plist").size());

        // it also travels in intents
        Parcel parcel = Parcel.obtain();
        alarm.writeToParcel(parcel, 0);
        // Rewinding to position 0 is required; without it, the read would start after the written
        // data.
        parcel.setDataPosition(0);
        Event copy = Event.CREATOR.createFromParcel(parcel);
        assertEquals(alarm, copy);
        assertEquals("rain", copy.getEventExtras().objectForKey("soundId").toString());

        try (FileOutputStream out = context.openFileOutput("timers.xml", Context.MODE_PRIVATE)) {
            // In the legacy XML format every field is an attribute and extras are child elements,
            // so the extra's value comes back as the string "1" rather than an int.
            out.write(("<timers><timer name=\"Nap\" tag=\"1\" countdown=\"1200\" preAlert=\"10\" postAlert=\"0\">"
                    + "<extra key=\"action\" value=\"1\"/></timer></timers>").getBytes("UTF-8"));
        }
        ArrayList<Event> legacy = TimerParser.parseTimerList(context, "timers.xml");
        assertEquals(1, legacy.size());
        assertEquals(1200, legacy.get(0).getCountdown());
        assertEquals(10, legacy.get(0).getPreAlert());
        assertEquals("Nap", legacy.get(0).getDescription());
        assertEquals("1", legacy.get(0).getEventExtras().objectForKey("action").toString());
    }

    @Test
    public void eventTextIn12And24HourFormWithOverride() {
        Event alarm = new Event(20, 5, "Wake", 1, 0, 0);
        // 20:05 shows as 8:05 PM in 12-hour form and unchanged in 24-hour form; the short
        // description is the description followed by the time.
        assertEquals("8:05 PM", alarm.getTimeDescription(false));
        assertEquals("20:05", alarm.getTimeDescription(true));
        assertEquals("Wake 8:05 PM", alarm.getShortDescription(false));
        // Hour 0 shows as 12 AM in 12-hour form.
        assertEquals("12:00 AM", new Event(0, 0, "Midnight", 1, 0, 0).getTimeDescription(false));
        // A countdown is shown as a duration: 5400 s is 1 h 30 min, which gives "1:30:00".
        assertEquals("1:30:00", new Event(5400, "Stop", 1, 0, 0).getTimeDescription(true));

        // While an override is set, it replaces both the short description and the description;
        // setting it to null brings back "description time".
        alarm.setDescriptionOverride("Snooze until 20:05");
        assertEquals("Snooze until 20:05", alarm.getShortDescription(true));
        assertEquals("Snooze until 20:05", alarm.getDescription());
        alarm.setDescriptionOverride(null);
        assertEquals("Wake 20:05", alarm.getShortDescription(true));
    }
}
