/*
 * The same seek-bar preference built from the light layout; only view creation differs, and the
 * binding, storage and range logic are inherited.
 */
package com.zenvira.library.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenvira.library.Log;
import com.zenvira.library.R;

public class SeekBarPreferenceLight extends SeekBarPreference {
	
    private final String TAG = SeekBarPreferenceLight.class.getName();

	public SeekBarPreferenceLight(Context context, AttributeSet attrs){
        super(context,attrs);
    }
 
    public SeekBarPreferenceLight(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }
    
    @Override 
    protected View onCreateView(ViewGroup parent) { 
        // The base call still runs and keeps its own inflated layout for title colouring. The view
        // returned here is the light layout, or null if inflation fails.
        super.onCreateView(parent);
        ViewGroup retValue = null;
        
        try {
            LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);      
            retValue = (ViewGroup) layoutInflater .inflate(R.layout.seek_bar_preference_light, parent, false);
        } catch (Exception ex) {
            Log.logException(TAG, "Error creating seek bar preference", ex);
        }
        
        return retValue;
    }

}
