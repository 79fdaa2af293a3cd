/*
 * An integer preference edited with a SeekBar, showing the value between optional left and right
 * unit labels. The range, units and step interval come from XML attributes. The bar runs from 0 to
 * max minus min, and each value is stored as min plus the progress. One SeekBar instance is kept
 * across rebinds and moved into each newly bound container. Drags are snapped to the interval,
 * offered to the change listener and then persisted, and notifyChanged runs when the drag ends.
 */
package com.zenvira.library.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenvira.library.Log;
import com.zenvira.library.R;

public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {
	
    private final String TAG = getClass().getName();

    private static final String ANDROIDNS = "http://schemas.android.com/apk/res/android";
    private static final String TMSOFTNS = "http://zenvira.com";
    /**
     * Used by onGetDefaultValue when the default attribute yields no integer.
     */
    private static final int DEFAULT_VALUE = 50;
    
    private SeekBar mSeekBar;
    private TextView mStatusText;
    
    private int mMinValue = 0;
    private int mMaxValue = 100;
    private int mInterval = 1;
    /**
     * Held in preference units rather than bar progress; the bar is set to this value minus
     * mMinValue.
     */
    private int mCurrentValue;
    
    private String mUnitsLeft = "";
    private String mUnitsRight = "";
    private int mTitleTextColor = Color.BLACK;

    private ViewGroup mParentLayout;
    
    public SeekBarPreference(Context context, AttributeSet attrs){
        super(context,attrs);  
        initPreference(context, attrs);
    }
 
    public SeekBarPreference(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        initPreference(context, attrs);
    }
    
    /**
     * Returns defaultValue when the attribute is absent. This lets unitsRight fall back to units
     * and then to an empty label.
     */
    private String getAttributeStringValue(AttributeSet attrs, String namespace, String name, String defaultValue) {
        String value = attrs.getAttributeValue(namespace, name);
        if(value == null)
            value = defaultValue;
        return value;
    }
 
    private void initPreference(Context context, AttributeSet attrs){
        setValuesFromXml(attrs);
        // setValuesFromXml must run first so the span is known. The bar is built from the same
        // attribute set, and its max is the span: for example, min 10 and max 60 give a bar from 0
        // to 50.
        mSeekBar = new SeekBar(context, attrs);
        mSeekBar.setMax(mMaxValue - mMinValue);
        mSeekBar.setOnSeekBarChangeListener(this);
    }
     
    private void setValuesFromXml(AttributeSet attrs){
        // max comes from the android namespace, while min, the units and the interval come from
        // the custom namespace.
        mMaxValue = attrs.getAttributeIntValue(ANDROIDNS, "max", 100);
        mMinValue = attrs.getAttributeIntValue(TMSOFTNS, "min", 0);
        
        mUnitsLeft = getAttributeStringValue(attrs, TMSOFTNS, "unitsLeft", "");
        mUnitsRight = getAttributeStringValue(attrs, TMSOFTNS, "unitsRight", getAttributeStringValue(attrs, TMSOFTNS, "units", ""));
        
        try {
            // A non-numeric interval is logged and the step stays at 1.
            String newInterval = attrs.getAttributeValue(TMSOFTNS, "interval");
            if (newInterval != null)
                mInterval = Integer.parseInt(newInterval);
        } catch(Exception e) {
            Log.logException(TAG, "Invalid interval value", e);
        }
    }
     
    @Override 
    public void onBindView(View view) {  
        super.onBindView(view);
        try {
            // A view can have only one parent, so the bar is removed from the container it was
            // last bound to. The new container is then emptied and the bar added. When the same
            // container is bound again, nothing moves.
            ViewParent oldContainer = mSeekBar.getParent();
            ViewGroup newContainer = view.findViewById(R.id.seekBarPrefBarContainer);
            
            if (oldContainer != newContainer) {
                // remove the seekbar from the old view
                if (oldContainer != null) {
                    ((ViewGroup) oldContainer).removeView(mSeekBar);
                }
                // remove the existing seekbar (there may not be one) and add ours 
                newContainer.removeAllViews();
                newContainer.addView(mSeekBar, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        } catch (Exception ex) {
            Log.e(TAG, "Error binding view: " + ex.toString());
        }
        
        // Pushes the stored value and unit labels into the newly bound views.
        updateView(view);
   }
    
    @Override 
    protected View onCreateView(ViewGroup parent) { 
        super.onCreateView(parent);
        
        try {
            LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);      
            // The inflated layout is kept so setTitleTextColor can recolour the title later. If
            // inflation fails, the previous layout, or null, is returned.
            mParentLayout = (ViewGroup) layoutInflater .inflate(R.layout.seek_bar_preference, parent, false);
            setTitleTextColor(mTitleTextColor);
        } catch (Exception ex) {
            Log.logException(TAG, "Error creating seek bar preference", ex);
        }
        
        return mParentLayout;
    }
 
    @Override
    protected Object onGetDefaultValue(TypedArray ta, int index) {
        return ta.getInt(index, DEFAULT_VALUE);
    }
     
    @Override
    public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
        
        // The progress is offset by min and snapped to the nearest multiple of the interval. For
        // example, with min 10, interval 5 and progress 23, realValue 33 divided by 5 is 6.6,
        // which rounds to 7 and gives 35. After an accepted change the bar keeps its raw position;
        // only the stored and shown value is snapped.
        int realValue = mMinValue + value;
        int newValue = realValue;
        if (realValue > mMaxValue)
            newValue = mMaxValue;
        else if (realValue < mMinValue)
            newValue = mMinValue;
        else if (mInterval != 1 && realValue % mInterval != 0)
            newValue = Math.round(((float)realValue)/mInterval)*mInterval;
 
        // When the listener rejects the value, the bar moves back to the stored value and nothing
        // is persisted.
        if(!callChangeListener(newValue)) {
            seek.setProgress(mCurrentValue - mMinValue); // change rejected, revert to the previous value
            return; 
        }
   
        // change accepted, store it
        mCurrentValue = newValue;
        // Before the view is bound there is no status text; updateView shows the value then.
        if (mStatusText != null) mStatusText.setText(String.valueOf(newValue));
        persistInt(newValue);
    }
 
    @Override
    public void onStartTrackingTouch(SeekBar seek) {}
 
    @Override
    public void onStopTrackingTouch(SeekBar seek) {
        // Seekbar progress has been changed and we should notify this change
        notifyChanged();
    }
    
    @Override
   protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // When restoring, the persisted value is used, falling back to the current field.
        // Otherwise the default is persisted, and a default that is not an Integer is logged and
        // replaced by 0.
        if(restoreValue) {
            mCurrentValue = this.getPersistedInt(mCurrentValue);
        }
        else {
            int temp = 0;
            try {
                temp = (Integer)defaultValue;
            }
            catch(Exception ex) {
                Log.e(TAG, "Invalid default value: " + defaultValue.toString());
            }
           persistInt(temp);
           mCurrentValue = temp;
        }
   }
     
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mSeekBar.setEnabled(enabled);
    }
    
    /**
     * Clamps the value to the min..max range without snapping it to the interval; for example, 120
     * with a max of 100 becomes 100. It then moves the bar, persists the value and notifies
     * listeners.
     */
    public void setPrefValue(int value) {
        if (value > mMaxValue)
            value = mMaxValue;
        else if (value < mMinValue)
            value = mMinValue;
        
        mCurrentValue = value;
        mSeekBar.setProgress(value - mMinValue);
        persistInt(mCurrentValue);
        notifyChanged();
    }
     
    /**
     * The colour is remembered so that onCreateView applies it to layouts inflated later.
     */
    public void setTitleTextColor(int color) {
        
        mTitleTextColor = color;
        
        if (mParentLayout != null) {
            TextView tv = mParentLayout.findViewById(android.R.id.title);
            if (tv != null) {
                tv.setTextColor(mTitleTextColor);
            }
        }
    }
    
    /**
     * If a view id is missing, the exception is logged and the remaining steps are skipped.
     */
    protected void updateView(View view) {
        
        try {
            mStatusText = view.findViewById(R.id.seekBarPrefValue);
            mStatusText.setText(String.valueOf(mCurrentValue));
            // Gives the value label a minimum width of 30 pixels.
            mStatusText.setMinimumWidth(30);
            mSeekBar.setProgress(mCurrentValue - mMinValue);
            
            TextView unitsRight = view.findViewById(R.id.seekBarPrefUnitsRight);
            unitsRight.setText(mUnitsRight);
            
            TextView unitsLeft = view.findViewById(R.id.seekBarPrefUnitsLeft);
            unitsLeft.setText(mUnitsLeft);
        } catch (Exception ex) {
            Log.logException(TAG, "Error updating seek bar preference", ex);
        }
        
    }
}
