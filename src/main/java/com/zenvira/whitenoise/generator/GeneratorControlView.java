/*
 * Compound slider control that lets the user pick an integer value, such as a frequency shown with
 * the "%d Hz" format, by dragging a SeekBar or tapping plus and minus buttons. Both input paths
 * end in setValue, which clamps the value, posts onValueChanged through a Handler and redraws
 * every child in updateViews. Edits are bracketed by onEditStart and onEditEnd. A drag brackets
 * them by touch start and stop, while a burst of button clicks opens with the first click and
 * closes 300 ms after the last one via a Timer. With the exponential scale on, the SeekBar
 * position and the value are mapped through an exponential curve and its logarithmic inverse.
 */
package com.zenvira.whitenoise.generator;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenvira.library.utils.Utils;
import com.zenvira.whitenoise.library.R;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class GeneratorControlView extends FrameLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener
{
    /**
     * Callbacks are always posted through the view's Handler, not called on the caller's stack.
     * fromUser is true for button and drag changes, and false for setCurrentValue and for the
     * initial report when a listener is set.
     */
    public interface ValueChangeListener {
        void onValueChanged(GeneratorControlView view, int value, boolean fromUser);
        void onEditStart(GeneratorControlView view);
        void onEditEnd(GeneratorControlView view);
    }
    
    private Handler mHandler;
    
    /**
     * True from the first button click of a burst until notifyEditEnd; while it is set, further
     * clicks send no new onEditStart. It is read and written under the view's lock.
     */
    private boolean mPendingChange;
    /**
     * Timer for the current button burst; each click replaces it, and cancelTimer nulls it.
     */
    private Timer mCommitTimer;
    
    private ValueChangeListener mListener;
    
    /**
     * Hard outer bounds that clampValue applies after the min/max range; updateViews also checks
     * them when deciding whether the plus and minus buttons stay enabled.
     */
    private int mAbsoluteMin = 0;
    private int mAbsoluteMax = 22050;
    
    /**
     * Value range shown by the control; the SeekBar spans (mMaxValue - mMinValue) / mStepInterval
     * positions, which is 22030 with the defaults.
     */
    private int mMinValue = 20;
    private int mMaxValue = 22050;
    private int mCurrentValue = 100;
    private int mStepInterval = 1;
    
    private String mLabelText = "Label";
    /**
     * String.format pattern applied to the current value with Locale.US, or shown as plain text
     * when mUseStaticValueLabel is set.
     */
    private String mValueTextFormat = "%d Hz";
    
    private boolean mUseStaticValueLabel = false;
    
    private boolean mUseExponentialScale = false;
    /**
     * Curve steepness used by progressToValue and valueToProgress; a larger value gives more of
     * the bar to the low end of the range.
     */
    private float mExponentialCurve = 5.9f;
    
    private boolean mEnabled = true;
    private ColorFilter mSeekBarColorFilter = null;
    
    /**
     * Recoloured copies of the SeekBar's drawables, made on the first applyColorFilter call that
     * has a filter.
     */
    private Drawable mThumb;
    private Drawable mProgressDrawable;
    
    private boolean mShowIncrementButtons = true;
    private boolean mShowColorLabels = false;
    
    private SeekBar mSeekBar;
    private ImageButton mPlusButton;
    private ImageButton mMinusButton;
    private TextView mValueView;
    private TextView mLabelView;
    
    private ViewGroup mColorLabelGroup;
    
    public GeneratorControlView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        
        initViews(context);
    }
    
    /**
     * Clamps first to the min/max range and then to the absolute bounds, so the narrower of the
     * two wins; with the defaults, 30000 becomes 22050 and 5 becomes 20.
     */
    private int clampValue(int newValue)
    {
        final int value;
        if(newValue > mMaxValue)
        {
            value = mMaxValue;
        }
        else if(newValue < mMinValue)
        {
            value = mMinValue;
        }
        else
        {
            value = newValue;
        }
        
        if(value > mAbsoluteMax)
        {
            return mAbsoluteMax;
        }
        else if(value < mAbsoluteMin)
        {
            return mAbsoluteMin;
        }
        
        return value;
    }
    
    /**
     * Maps a linear slider position, already in value units between mMinValue and mMaxValue, onto
     * the exponential curve. With the defaults (20 to 22050, curve 5.9), the midpoint 11035 gives
     * normalized 0.5 and result (e^2.95 - 1) / (e^5.9 - 1) ≈ 0.0497, so a value of about 1116;
     * both ends map to themselves.
     */
    private int progressToValue(float progress)
    {
        double normalized = (progress - mMinValue) / (mMaxValue - mMinValue);
        double result = (Math.exp(mExponentialCurve * normalized) - 1.0) / (Math.exp(mExponentialCurve) - 1.0);
        return mMinValue + (int) Math.round(result * (mMaxValue - mMinValue));
    }
    
    /**
     * Inverse of progressToValue: log(1 + n * (e^c - 1)) / c turns a value back into a linear
     * position in the same value units, so about 1116 returns to about 11035.
     */
    private int valueToProgress(float value)
    {
        double normalized = (value - mMinValue) / (mMaxValue - mMinValue);
        double result = Math.log(1.0 + normalized * (Math.exp(mExponentialCurve) - 1.0)) / mExponentialCurve;
        return mMinValue + (int) Math.round(result * (mMaxValue - mMinValue));
        
    }
    
    private void initViews(Context context)
    {
        // The no-argument Handler binds to the Looper of the thread that constructs the view, and
        // every listener callback is posted through it.
        mHandler = new Handler();
        
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.generator_control_view, this, true);
        
        mSeekBar = findViewById(R.id.seekBar);
        if(mSeekBar != null)
        {
            mSeekBar.setMax((mMaxValue - mMinValue) / mStepInterval);
            mSeekBar.setOnSeekBarChangeListener(this);
        }
        
        mPlusButton = findViewById(R.id.plusButton);
        if(mPlusButton != null)
        {
            mPlusButton.setOnClickListener(this);
        }
        
        mMinusButton = findViewById(R.id.minusButton);
        if(mMinusButton != null)
        {
            mMinusButton.setOnClickListener(this);
        }
        
        mValueView = findViewById(R.id.valueLabel);
        mLabelView = findViewById(R.id.label);
        
        mColorLabelGroup = findViewById(R.id.colorLabelGroup);
        
        // Pushes the default field values into the freshly inflated children.
        updateViews();
    }
    
    
    private void notifyEditStart()
    {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if(mListener != null)
                {
                    mListener.onEditStart(GeneratorControlView.this);
                }
            }
        });
    }
    
    /**
     * Synchronized because the commit timer calls it from its own thread, while onClick may run at
     * the same time on the UI thread.
     */
    private synchronized void notifyEditEnd()
    {
        // Cancels any pending button commit so onEditEnd is not sent a second time by the timer,
        // and ends the button burst so the next click starts a new edit.
        cancelTimer();
        mPendingChange = false;
        
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if(mListener != null)
                {
                    mListener.onEditEnd(GeneratorControlView.this);
                }
            }
        });
    }
    
    private void notifyValueChanged(final boolean fromUser)
    {
        // The runnable reads mCurrentValue when it runs, not when it is posted, so several quick
        // changes can each be reported with the latest value.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if(mListener != null)
                {
                    mListener.onValueChanged(GeneratorControlView.this, mCurrentValue, fromUser);
                }
            }
        });
    }
    
    private void setButtonEnabled(ImageButton button, boolean enabled)
    {
        if(button != null)
        {
            button.setEnabled(enabled);
            // Disabled buttons are also dimmed to half opacity.
            button.setAlpha(enabled ? 1.0f : 0.5f);
        }
    }
    
    /**
     * Every call clamps, stores, notifies and redraws, even when the resulting value equals the
     * old one.
     */
    private void setValue(int newValue, boolean fromUser)
    {
        final int value = clampValue(newValue);
        
        mCurrentValue = value;
        notifyValueChanged(fromUser);
        updateViews();
        
    }
    
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void applyColorFilter(SeekBar seekBar, ColorFilter colorFilter)
    {
        // The filter goes on copies of the thumb and progress drawables. The copies are made once
        // and kept in mThumb/mProgressDrawable; a null filter clears them. Below Lollipop the
        // SeekBar is left untouched.
        if(seekBar != null && (colorFilter != null || mThumb != null) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // Copies are made only when both native drawables exist; otherwise no filter is
            // applied, and the next call tries again.
            if(mThumb == null || mProgressDrawable == null)
            {
                Drawable nativeThumb = seekBar.getThumb();
                Drawable nativeProgressDrawable = seekBar.getProgressDrawable();
                if(nativeThumb != null && nativeProgressDrawable != null)
                {
                    mThumb = Utils.mutableCopy(nativeThumb);
                    mProgressDrawable = Utils.mutableCopy(nativeProgressDrawable);
                    seekBar.setThumb(mThumb);
                    seekBar.setProgressDrawable(mProgressDrawable);
                }
            }
            
            if(mThumb != null && mProgressDrawable != null)
            {
                mThumb.setColorFilter(colorFilter);
                mProgressDrawable.setColorFilter(colorFilter);
            }
            
        }
    }
    
    /**
     * Each click restarts a 300 ms timer, so onEditEnd fires once, 300 ms after the last click.
     * The task runs on the Timer's thread, under the view's lock as onClick and notifyEditEnd
     * are, and notifyEditEnd posts the callback back through mHandler. A task whose timer a later
     * click has already replaced does nothing.
     */
    private void scheduleDelayedCommit()
    {
        cancelTimer();
        
        // A cancelled java.util.Timer cannot schedule again, so each click gets a fresh Timer with
        // its own thread.
        final Timer timer = new Timer();
        mCommitTimer = timer;
        mCommitTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized(GeneratorControlView.this)
                {
                    if(mPendingChange && mCommitTimer == timer)
                    {
                        GeneratorControlView.this.notifyEditEnd();
                    }
                }
            }
        }, 300);
    }
    
    private void cancelTimer()
    {
        if(mCommitTimer != null)
        {
            // Timer.cancel drops tasks not yet started but does not stop one already running, so
            // the task also checks that its timer is still current.
            mCommitTimer.cancel();
            mCommitTimer = null;
        }
    }
    
    private void updateViews()
    {
        int value = getCurrentValue();
        
        if(mSeekBar != null)
        {
            // The range is recomputed on every redraw because setStepInterval can change it; the
            // interval must be non-zero for this division.
            mSeekBar.setMax((mMaxValue - mMinValue) / mStepInterval);
            
            float v;
            if(mUseExponentialScale)
            {
                v = valueToProgress(mCurrentValue);
            }
            else
            {
                v = mCurrentValue;
            }
            
            // Linear example: value 100, min 20 and step 1 give position 80. Exponential example:
            // a value of about 1116 maps back to about 11035, so position about 11015 of 22030.
            int newProgress = ((int)v - mMinValue) / mStepInterval;
            // A setProgress from code reaches onProgressChanged with fromUser false, which is
            // ignored, so moving the bar here never feeds back into setValue.
            if(newProgress != mSeekBar.getProgress())
            {
                mSeekBar.setProgress(newProgress);
            }
            
            applyColorFilter(mSeekBar, mSeekBarColorFilter);
            mSeekBar.setEnabled(mEnabled);
        }
        if(mValueView != null)
        {
            if(!mUseStaticValueLabel)
            {
                // With the default "%d Hz", a value of 100 shows as "100 Hz"; Locale.US keeps the
                // digits ASCII whatever the device locale is.
                String strValue = String.format(Locale.US, mValueTextFormat, value);
                mValueView.setText(strValue);
            }
            else
            {
                mValueView.setText(mValueTextFormat);
            }
            
        }
        
        if(mLabelView != null)
        {
            mLabelView.setText(mLabelText);
        }
        
        if(mColorLabelGroup != null)
        {
            mColorLabelGroup.setVisibility(mShowColorLabels ? VISIBLE : GONE);
        }
        
        // Each button is enabled only while the control is enabled and the value can still move in
        // that button's direction within both the range and the absolute bounds.
        setButtonEnabled(mPlusButton, mEnabled && mCurrentValue < mMaxValue && mCurrentValue < mAbsoluteMax);
        setButtonEnabled(mMinusButton, mEnabled && mCurrentValue > mMinValue && mCurrentValue > mAbsoluteMin);
    }
    
    public int getCurrentValue() {
        return mCurrentValue;
    }
    
    /**
     * On the exponential scale this returns the linear bar position in value units rather than the
     * value, for example about 11035 for a value of about 1116.
     */
    public int getNormalizedValue()
    {
        if(mUseExponentialScale)
        {
            return valueToProgress(mCurrentValue);
        }
        
        return mCurrentValue;
    }
    
    @Override
    public synchronized void onClick(View v)
    {
        // Only the first click of a burst opens an edit; mPendingChange stays set until the
        // delayed commit or the end of a drag calls notifyEditEnd.
        if(!mPendingChange)
        {
            notifyEditStart();
            mPendingChange = true;
        }
        
        int id = v.getId();
        if(id == R.id.plusButton)
        {
            // Steps by one interval, capped at mMaxValue; setValue then also applies the absolute
            // bounds.
            setValue(Math.min(mCurrentValue + mStepInterval, mMaxValue), true);
        }
        else if(id == R.id.minusButton)
        {
            setValue(Math.max(mCurrentValue - mStepInterval, mMinValue), true);
        }
        
        // Runs after every click, pushing onEditEnd to 300 ms after the latest one.
        scheduleDelayedCommit();
    }
    
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        if(fromUser)
        {
            // The bar position is first turned into value units; on the exponential scale,
            // progressToValue then bends that linear value.
            int v = mMinValue + (progress * mStepInterval);
            if(mUseExponentialScale)
            {
                v = progressToValue(v);
            }
            // snap down to a multiple of the step interval
            v = (v / mStepInterval) * mStepInterval;
            // Example with min 25 and step 10: bar position 5 gives 75, which snaps to 70, and
            // clampValue keeps it because it lies inside the range.
            setValue(v, true);
        }
    }
    
    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
        // A drag opens an edit directly without setting mPendingChange, so a click during a drag
        // still sends its own onEditStart.
        notifyEditStart();
    }
    
    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
        // Ending a drag also cancels any pending button commit.
        notifyEditEnd();
    }
    
    public void setCurrentValue(int value) {
        // Programmatic changes are reported with fromUser false and neither open nor close an
        // edit.
        setValue(value, false);
    }
    
    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        // Kept separately so updateViews can enable the SeekBar and the buttons from it.
        mEnabled = enabled;
        updateViews();
    }
    
    public void setExponentialCurve(float curve)
    {
        mExponentialCurve = curve;
        updateViews();
    }
    
    public void setLabelText(String text)
    {
        mLabelText = text;
        updateViews();
    }
    
    public void setOnValueChangeListener(ValueChangeListener listener)
    {
        mListener = listener;
        // Posts the current value at once, so a new listener learns the initial state without
        // waiting for a change.
        notifyValueChanged(false);
    }
    
    public void setSeekBarColorFilter(ColorFilter colorFilter)
    {
        mSeekBarColorFilter = colorFilter;
        updateViews();
    }
    
    public void setShowColorLabels(boolean showColorLabels)
    {
        mShowColorLabels = showColorLabels;
        updateViews();
    }
    
    public void setShowIncrementButtons(boolean show)
    {
        mShowIncrementButtons = show;
        if(mPlusButton != null && mMinusButton != null)
        {
            // INVISIBLE keeps the buttons' space in the layout; nothing changes unless both
            // buttons were found after inflation.
            int vis = mShowIncrementButtons ? VISIBLE : INVISIBLE;
            mPlusButton.setVisibility(vis);
            mMinusButton.setVisibility(vis);
        }
    }
    
    public void setStepInterval(int interval)
    {
        mStepInterval = interval;
        updateViews();
    }
    
    public void setUseExponentialScale(boolean enabled)
    {
        // Switching scales redraws at once, moving the bar to the position of the current value
        // under the new mapping.
        mUseExponentialScale = enabled;
        updateViews();
    }
    
    public void setUseStaticValueLabel(boolean enabled)
    {
        mUseStaticValueLabel = enabled;
        updateViews();
    }
    
    public void setValueTextFormat(String format)
    {
        mValueTextFormat = format;
        updateViews();
    }

}
