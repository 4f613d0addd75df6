/*
 * Preference whose value is picked with a single SeekBar, created once from the XML attributes and
 * moved into each new view the preference list binds. The bar's progress runs from 0 to max - min
 * and is shifted by min to give the value, which onProgressChanged rounds to the interval, clamps,
 * offers to the change listener, then stores and persists. updateViews and onBindView keep the
 * value text, units and bar position in step.
 */
package sollerix.toponavigator.maps;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

public class SeekBarPreferenceCustom extends Preference implements 
	OnSeekBarChangeListener {

	private final String tag = this.getClass().getName();
	private SeekBar seekBar;
	private TextView valueText;
	/**
	 * Defaults used when the XML leaves min, max or interval unset; value is set by
	 * onSetInitialValue.
	 */
	private int max = 100, min = 0, interval = 1, value;
	private String unitsLeft = "";
	private String unitsRight = "";
	
	public SeekBarPreferenceCustom(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		initPreference(context, attrs);
	}
	
	public SeekBarPreferenceCustom(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initPreference(context, attrs);
	}

	// Get string attribute value
	private String getStringAttribute(AttributeSet attrs, String namespace, String name, String defaultValue) {
		String str = attrs.getAttributeValue(namespace, name);
		if (str != null) {
			return str;
		}
		else {
			return defaultValue;
		}
	}
	
	/**
	 * Attributes must be read first because the bar's range depends on max and min.
	 */
	private void initPreference(Context context, AttributeSet attrs) {
		// Init defaults/read attributes
		readAttributes(attrs);
		
		// Create seek bar
		seekBar = new SeekBar(context, attrs);
		// Progress is stored relative to min: min 10 and max 50 give progress 0 to 40.
		seekBar.setMax(max - min);
		seekBar.setOnSeekBarChangeListener(this);
	}
	
	// Read preference attributes
	private void readAttributes(AttributeSet attrs) {
		// Read android namespace attributes
		String aNamespace = "http://schemas.android.com/apk/res/android";
		max = attrs.getAttributeIntValue(aNamespace, "max", 100);
		// Read plugin attributes
		String nameSpace = "http://maps.toponavigator.sollerix";
		min = attrs.getAttributeIntValue(nameSpace, "min", 0);
		unitsLeft = getStringAttribute(attrs, nameSpace, "unitsLeft", "");
		// unitsRight falls back to the plain units attribute, then to the empty string.
		unitsRight = getStringAttribute(attrs, nameSpace, "unitsRight",
			getStringAttribute(attrs, nameSpace, "units", ""));
		try {
			String newInterval = attrs.getAttributeValue(nameSpace, "interval");
			// A non-numeric interval is logged and the interval stays 1.
			if (newInterval != null)
				interval = Integer.parseInt(newInterval);			
		}
		catch(Exception e) {
			Log.e(tag, "Invalid interval value", e);			
		}
	}
	
	// Update value text display
	protected void updateViews(View view) {
		try {
			RelativeLayout layout = (RelativeLayout)view;			
			valueText = (TextView)layout.findViewById(R.id.seekBarPrefValue);
			valueText.setText(String.valueOf(value));
			valueText.setMinimumWidth(30);
			// Converts the stored value back to progress by subtracting min.
			seekBar.setProgress(value - min);
			
			// Set units displays
			TextView unitsRightText = (TextView)layout.findViewById(R.id.seekBarPrefUnitsRight);
			unitsRightText.setText(unitsRight);			
			TextView unitsLeftText = (TextView)layout.findViewById(R.id.seekBarPrefUnitsLeft);
			unitsLeftText.setText(unitsLeft);			
		}
		catch(Exception e)
		{
			Log.e(tag, "Error updating seek bar preference", e);
		}
	}

	/**
	 * The same SeekBar is moved from its old parent, if any, into this view's container, because a
	 * view can have only one parent.
	 */
	@Override
	public void onBindView(View view) {
		super.onBindView(view);
		
		// Move our seek bar to the new view we've been given
		try
		{
			ViewParent oldContainer = seekBar.getParent();
			ViewGroup newContainer = (ViewGroup)view.findViewById(R.id.seekBarPrefBarContainer);
			
			if (oldContainer != newContainer) {
				// Remove seek bar from old view
				if (oldContainer != null) {
					((ViewGroup)oldContainer).removeView(seekBar);
				}
				// Remove any existing seek bars from new view
				newContainer.removeAllViews();
				// Add seek bar to new view
				newContainer.addView(seekBar, ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			}
		}
		catch(Exception ex) {
			Log.e(tag, "Error binding view: " + ex.toString());
		}
				
		// Runs even when moving the bar failed, so the text still shows the current value.
		updateViews(view);
	}
	
	// Create seek bar view
	@Override
	protected View onCreateView(ViewGroup parent) {
		RelativeLayout layout = null;
		
		try {
			LayoutInflater mInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layout = (RelativeLayout)mInflater.inflate(R.layout.seek_bar_preference, parent, false);
		}
		catch(Exception e) {
			Log.e(tag, "Error creating seek bar preference", e);
		}
		
		return layout;
	}

	@Override
	protected Object onGetDefaultValue(TypedArray ta, int index) {
		// Used when the XML default is present but not an integer attribute; 50 is the fallback.
		int defaultValue = ta.getInt(index, 50);
		return defaultValue;
	}

	// Set value of text display
	@Override
	public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
		// Rounds to the nearest multiple of interval, not to min plus a multiple: min 0 and
		// interval 5 turn 12 into round(2.4) * 5 = 10, and 13 into 15.
		int newValue = value + min;
		
		// Round to nearest interval value, then clamp to range
		if (interval != 1 && newValue % interval != 0)
			newValue = Math.round(((float)newValue)/interval)*interval;
		if (newValue > max)
			newValue = max;
		else if (newValue < min)
			newValue = min;
		
		// Change rejected, revert to the previous value
		if(!callChangeListener(newValue)){ 
			// Resetting the progress calls this method again with the old value, which passes the
			// listener and is stored as before.
			seek.setProgress(this.value - min); 
			return; 
		}
		
		// Change accepted, store it
		this.value = newValue;
		valueText.setText(String.valueOf(newValue));
		persistInt(newValue);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// The current value is the fallback when nothing is persisted.
		if(restoreValue) {
			value = getPersistedInt(value);
		}
		else {
			int temp = 0;
			try {
				// A default that is not an Integer is logged and 0 is stored instead.
				temp = (Integer)defaultValue;
			}
			catch(Exception ex) {
				Log.e(tag, "Invalid default value: " + defaultValue.toString());
			}
			
			persistInt(temp);			
			this.value = temp;
		}
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seek) {}

	@Override
	public void onStopTrackingTouch(SeekBar seek) { notifyChanged(); }
}
