/*
 * ImageView with its own enabled and checked flags. They pick custom drawable states for the
 * background and swap the image on enable changes. Disabling always clears checked, and checked
 * can only be set while enabled.
 */
package sollerix.toponavigator.maps.views;

import sollerix.toponavigator.maps.R;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class StateButton extends ImageView
{
    private int enabledResId;
	private int disabledResId;
	private int checkedResId;

	private boolean enabled = true;
    private boolean checked = false;
    private static final int[] disabledState = {R.attr.state_button_disabled};
    private static final int[] checkedState = {R.attr.state_button_checked};

    public StateButton(Context context)
	{
		super(context);
		initBackground();
	}

	public StateButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initBackground();
	}
	
	public StateButton(Context context, AttributeSet attrs, int defStyle)
	{
	    super(context, attrs, defStyle);
		initBackground();
	}

	@SuppressLint("NewApi")
    public StateButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        initBackground();
    }
	
	/**
	 * The layout editor gets a plain translucent color instead of the drawable resource.
	 */
	private void initBackground()
	{
		if(super.isInEditMode())
			super.setBackgroundColor(0x55000000);
		else
			super.setBackgroundResource(R.drawable.state_button_background);
	}
	
	/**
	 * A zero id for the disabled or checked image falls back to the enabled one. The ids only take
	 * effect at the next setEnabled call, and the checked id is not applied anywhere here.
	 */
	public void setImages(int enabled, int disabled, int checked)
	{
        if(disabled == 0) disabled = enabled;
        if(checked == 0) checked = enabled;
        enabledResId = enabled;
        disabledResId = disabled;
        checkedResId = checked;
	}
	
	public boolean getChecked()
	{
		return checked;
	}

	public boolean getEnabled()
	{
		return enabled;
	}
	
	/**
	 * Asks for one extra slot so there is room to merge either the checked state or the disabled
	 * state, but never both.
	 */
	@Override
    public int[] onCreateDrawableState(int extraSpace) 
    {
        int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if(enabled)
        {
        	if(checked)
    			mergeDrawableStates(drawableState, checkedState);
        }
        else
        {
        	mergeDrawableStates(drawableState, disabledState);
        }

        return drawableState;
    }

	/**
	 * A disabled button returns false without calling the click listener, because the flag lives
	 * only in this class.
	 */
	@Override
    public boolean performClick() 
	{
		if(!enabled) return false;
		return super.performClick();
    }
	
    public void setChecked(boolean value)
    {
    	checked = enabled ? value : false;
    	refreshDrawableState();
    }
    
    /**
     * Stores the flag in this class's own field without calling the superclass setter, then
     * reapplies the drawable state.
     */
    @Override
    public void setEnabled(boolean value)
    {
    	enabled = value;
    	if(!value)
    	{
    		checked = false;
    		
    		if(disabledResId != 0) 
    			super.setImageResource(disabledResId);
    	}
    	else
    	{
    		if(enabledResId != 0) 
    			super.setImageResource(enabledResId);
    	}
    	refreshDrawableState();
    }

}
