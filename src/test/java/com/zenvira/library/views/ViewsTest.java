/*
 * Tests the carousel, the generator control and the seek-bar preference. The carousel tests build
 * a RecyclerView with a CarouselLayoutManager over a five-item adapter and lay it out by hand.
 * They advance the main looper to let scrolls and selection settle, then check which item sits at
 * the centre and how transformations styled it. The generator test drives the control's buttons
 * and seek bar and watches its listener events. The preference test builds a preference from
 * compiled XML attributes, binds its view and checks that progress changes are stored.
 */
package com.zenvira.library.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvira.AppTest;
import com.zenvira.library.R;
import com.zenvira.library.views.carousel.CarouselAdapter;
import com.zenvira.library.views.carousel.CarouselLayoutManager;
import com.zenvira.library.views.carousel.ColorSelectedItemTransformation;
import com.zenvira.library.views.carousel.ScaleCenterItemTransformation;
import com.zenvira.library.views.carousel.ScaleSelectedItemTransformation;
import com.zenvira.whitenoise.generator.GeneratorControlView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest extends AppTest {
    /**
     * A live activity gives the views a context and a window to be placed in.
     */
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    /**
     * Passing true makes the adapter present far more positions than its five items, as the first
     * test checks with getItemCount, so adapter positions map back to items modulo 5.
     */
    static class Cards extends CarouselAdapter<RecyclerView.ViewHolder> {
        Cards() {
            super(true);
        }

        @Override
        public int getSourceItemCount() {
            return 5;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ImageView view = new ImageView(parent.getContext());
            // Each card is a fixed 100 × 100 image, so a carousel 500 wide shows five, and its
            // centre at x 250 falls inside one card.
            view.setLayoutParams(new RecyclerView.LayoutParams(100, 100));
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }
    }

    /**
     * A down and an up at the same point 10 ms apart, which the RecyclerView handles as a tap.
     */
    private static void tap(RecyclerView view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void carouselSelectsCentresAndTransformsItems() {
        RecyclerView recycler = new RecyclerView(activity);
        activity.setContentView(recycler, new FrameLayout.LayoutParams(500, 100));
        CarouselLayoutManager manager = new CarouselLayoutManager(activity, RecyclerView.HORIZONTAL, false);
        Cards adapter = new Cards();
        manager.setCarouselAdapter(adapter);
        manager.setScrollSelectionEnabled(true);
        recycler.setLayoutManager(manager);
        recycler.setAdapter(adapter);
        // The added transformations restyle the selected item, here scaling it by 1.5 and tinting
        // it red.
        manager.addCarouselItemTransformation(new ScaleSelectedItemTransformation(1.5f));
        manager.addCarouselItemTransformation(new ColorSelectedItemTransformation(Color.RED));
        List<Integer> selected = new ArrayList<>();
        List<Integer> clicked = new ArrayList<>();
        manager.setOnCarouselItemSelectionChangedListener((m, position) -> selected.add(position));
        manager.setOnCarouselItemClickedListener((m, position) -> {
            clicked.add(position);
            return false;
        });
        // Measuring and laying out by hand gives the carousel its 500 × 100 size without waiting
        // for the window's layout pass.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 500, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The adapter exposes over a thousand positions for five items.
        assertTrue(adapter.getItemCount() > 1000);

        // Asks for item 3; a fresh layout and a settled looper bring it to the centre and report
        // it to the selection listener.
        manager.setSelectedPosition(3, false, true);
        recycler.requestLayout();
        recycler.layout(0, 0, 500, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(3, manager.getSelectedPosition());
        assertEquals(Integer.valueOf(3), selected.get(selected.size() - 1));
        // The view under x 250 is the centre item, and its adapter position modulo 5 gives its
        // item index.
        View centre = recycler.findChildViewUnder(250, 50);
        assertEquals(3, recycler.getChildAdapterPosition(centre) % 5);
        assertEquals(1.5f, centre.getScaleX(), 0.01f);
        // The colour transformation sets a colour filter on the selected ImageView.
        assertNotNull(((ImageView) centre).getColorFilter());

        // x 360 lies in the card right of centre, spanning 300 to 400, which is item 4; the click
        // listener sees 4, and the selection moves there even though the listener returns false.
        tap(recycler, 360, 50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Integer.valueOf(4), clicked.get(clicked.size() - 1));
        assertEquals(4, manager.getSelectedPosition());

        // a scroll that settles on another item styles that item as the selection
        recycler.smoothScrollBy(100, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View next = recycler.findChildViewUnder(250, 50);
        assertEquals(manager.getSelectedPosition(), recycler.getChildAdapterPosition(next) % 5);
        assertEquals(1.5f, next.getScaleX(), 0.01f);

        // the centre scale falls with distance across the whole range: 200 wide at x 0 in 1000
        View card = new View(activity);
        card.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        RecyclerView wide = new RecyclerView(activity);
        wide.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        // The card's centre is at 100 and the parent's at 500, a distance of 400; the expected
        // scale is 1.0 − 0.1 × 400 / 700, about 0.943.
        new ScaleCenterItemTransformation(0.9f, 1.0f).onTransform(wide, card, 0);
        assertEquals(1.0f - 0.1f * 400 / 700, card.getScaleX(), 0.001f);
    }

    @Test
    public void tapSelectionCarouselBelowAHeaderLoadsInOnePass() {
        // The carousel sits under a 200 px header, so its top is 200 once laid out.
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.addView(new View(activity), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 200));
        RecyclerView recycler = new RecyclerView(activity);
        column.addView(recycler, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
        CarouselLayoutManager manager = new CarouselLayoutManager(activity, RecyclerView.HORIZONTAL, false);
        Cards adapter = new Cards();
        manager.setCarouselAdapter(adapter);
        recycler.setLayoutManager(manager);
        recycler.setAdapter(adapter);
        int[] loaded = new int[1];
        manager.setOnCarouselLoadedListener(m -> loaded[0]++);
        activity.setContentView(column);
        // a bounded run: a carousel that never finds its centre lays out again and again
        for (int i = 0; i < 100 && loaded[0] == 0; i++) {
            // Runs one queued task per round, stopping as soon as the loaded listener fires.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(200, recycler.getTop());
        // The carousel reports loaded exactly once.
        assertEquals(1, loaded[0]);

        // the starting offset brings the first whole item's centre to the carousel's left edge
        View first = manager.findViewByPosition(manager.findFirstCompletelyVisibleItemPosition());
        // Position before the starting offset is applied.
        float left = first.getX();
        manager.scrollToStartingOffset();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // For example, an item at x 50 with width 100 has its centre at 100; it moves left by 100,
        // to x −50, so its centre lands at 0. The tolerance of 0.5 allows for the rounding.
        assertEquals(left - Math.round(left + first.getWidth() / 2f), first.getX(), 0.5f);
    }

    @Test
    public void generatorControlStepsWithinItsRange() throws Exception {
        // Built in code with no attributes, so it uses its default range.
        GeneratorControlView control = new GeneratorControlView(activity, null);
        // values run from 20 to 22050 Hz
        control.setStepInterval(10);
        control.setCurrentValue(22050);
        // Idling runs any updates posted by setCurrentValue before the listener is attached.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> events = new ArrayList<>();
        control.setOnValueChangeListener(new GeneratorControlView.ValueChangeListener() {
            public void onValueChanged(GeneratorControlView view, int value, boolean fromUser) {
                events.add("value " + value);
            }

            public void onEditStart(GeneratorControlView view) {
                events.add("start");
            }

            public void onEditEnd(GeneratorControlView view) {
                events.add("end");
            }
        });
        // At the top value of 22050, plus leaves the value unchanged.
        control.findViewById(R.id.plusButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(22050, control.getCurrentValue());
        // Minus steps down by 10, to 22040.
        control.findViewById(R.id.minusButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(22040, control.getCurrentValue());
        // the edit ends 300 ms (real time) after the last click
        for (int i = 0; i < 100 && !events.contains("end"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A user edit is bracketed: start, then the value change, then end.
        assertTrue(events.toString(), events.indexOf("start") < events.indexOf("value 22040"));
        assertTrue(events.toString(), events.indexOf("value 22040") < events.indexOf("end"));
        // Values below 20 are clamped to 20.
        control.setCurrentValue(5);
        assertEquals(20, control.getCurrentValue());

        SeekBar bar = control.findViewById(R.id.seekBar);
        // On the linear scale, progress 3 gives 50, which matches 20 plus three steps of 10.
        control.onProgressChanged(bar, 3, true);
        assertEquals(50, control.getCurrentValue());
        control.setUseExponentialScale(true);
        control.onProgressChanged(bar, 225, true);
        // On the exponential scale, progress 225 gives 70.
        assertEquals(70, control.getCurrentValue());
    }

    private static AttributeSet declared() throws Exception {
        // The XML in the packaged test resources is in compiled binary form, so it is parsed with
        // the platform's hidden XmlBlock, reached through reflection.
        try (ZipFile zip = new ZipFile("target/test-res.ap_")) {
            byte[] xml = zip.getInputStream(zip.getEntry("res/xml/seek_bar_preference.xml")).readAllBytes();
            Class<?> block = Class.forName("android.content.res.XmlBlock");
            Constructor<?> create = block.getDeclaredConstructor(byte[].class);
            create.setAccessible(true);
            Method newParser = block.getDeclaredMethod("newParser");
            newParser.setAccessible(true);
            XmlResourceParser parser = (XmlResourceParser) newParser.invoke(create.newInstance(xml));
            // Advances to the first start tag so the attribute set reads the preference element's
            // own attributes.
            while (parser.next() != XmlPullParser.START_TAG) {
            }
            return Xml.asAttributeSet(parser);
        }
    }

    @Test
    public void seekBarPreferencePersistsSteppedValuesWithUnits() throws Exception {
        // The preference takes its settings from the declared attributes, including the
        // sound_volume key, the range and the units checked below.
        SeekBarPreference preference = new SeekBarPreference(activity, declared());
        // PreferenceManager's constructor is hidden, so reflection creates one to supply a screen
        // the preference can join.
        Constructor<PreferenceManager> create = PreferenceManager.class.getDeclaredConstructor(android.content.Context.class);
        create.setAccessible(true);
        PreferenceScreen screen = create.newInstance(activity).createPreferenceScreen(activity);
        screen.addPreference(preference);
        preference.setPrefValue(30);
        // Binding the view shows the current value, 30.
        View view = preference.getView(null, new FrameLayout(activity));
        assertEquals("30", ((TextView) view.findViewById(R.id.seekBarPrefValue)).getText().toString());

        ViewGroup container = view.findViewById(R.id.seekBarPrefBarContainer);
        SeekBar bar = (SeekBar) container.getChildAt(0);
        // The seek bar has 40 steps, and units text shows on both sides of it.
        assertEquals(40, bar.getMax());
        assertEquals("~", ((TextView) view.findViewById(R.id.seekBarPrefUnitsLeft)).getText().toString());
        assertEquals("%", ((TextView) view.findViewById(R.id.seekBarPrefUnitsRight)).getText().toString());

        // Progress 13 is stored as 25 in the default preferences and shown at once.
        preference.onProgressChanged(bar, 13, true);
        assertEquals(25, PreferenceManager.getDefaultSharedPreferences(activity).getInt("sound_volume", 0));
        assertEquals("25", ((TextView) view.findViewById(R.id.seekBarPrefValue)).getText().toString());
        // Binding leaves the seek bar inside its container.
        assertSame(container, bar.getParent());
    }
}
