/*
 * ListView meant to sit inside another scrolling container. Unless given an exact height, it
 * measures itself to fit at most its first four rows. While a finger is moving on a list of more
 * than four rows, onTouch scrolls it down one pixel and onScroll scrolls it back up one pixel.
 */
package sollerix.toponavigator.maps.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class NestedListView extends ListView implements View.OnTouchListener, AbsListView.OnScrollListener
{
	private int lastAction = -1;
	
	public NestedListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOnScrollListener(this);
		setOnTouchListener(this);
	}
	
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int calculatedHeight = 0;

        // For AT_MOST or UNSPECIFIED heights, each of the first four rows is built and measured
        // with this view's own specs. One divider per measured row is added, and the total is
        // capped by the AT_MOST limit. An empty or missing adapter gives a height of 0.
        if (heightMode != MeasureSpec.EXACTLY)
        {
        	ListAdapter adapter = getAdapter();

        	if(adapter != null && !adapter.isEmpty())
        	{
	            int listCount = adapter.getCount();
	            for (int i = 0; i < listCount && i < 4; i++) 
	            {
	                View pView = adapter.getView(i, null, this);
	                pView.measure(widthMeasureSpec, heightMeasureSpec);
	                calculatedHeight += pView.getMeasuredHeight();
	            }
	
	            calculatedHeight += (Math.min(listCount, 4) * getDividerHeight());
        	}

            if (heightMode == MeasureSpec.AT_MOST) 
            {
                if (calculatedHeight > heightSize)
                    calculatedHeight = heightSize;
            }
        }
        else
        	calculatedHeight = getMeasuredHeight();

        setMeasuredDimension(getMeasuredWidth(), calculatedHeight);
    }

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount)
	{
		if(getAdapter() != null
		&& (getAdapter().getCount() > 4)
		&& lastAction == MotionEvent.ACTION_MOVE)
		{
			scrollBy(0, -1);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
	}

	/**
	 * Returns false, so the list's own touch handling still runs after lastAction is recorded.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
        lastAction = event.getAction();
        if(getAdapter() != null
        && (getAdapter().getCount() > 4)
        && lastAction == MotionEvent.ACTION_MOVE)
        {
	        scrollBy(0, 1);
	    }
		return false;
	}
}
