/*
 * Side panel fragment that hosts four chart tabs (speed, altitude, pdop, slope) in a
 * FragmentTabHost, plus a tool bar with reset, collapse and two panel-width buttons. Each location
 * update first goes to the tab classes' static updateFromLocation methods. Then every tab fragment
 * currently found by its tag gets updateLocation through TabPage. The selected tab index is kept
 * in step with the host so its indicator can be coloured. formatDuration and addSample are static
 * helpers for the tab pages.
 */
package sollerix.toponavigator.maps.views;

import sollerix.toponavigator.maps.MapActivity;
import sollerix.toponavigator.maps.Preferences;
import sollerix.toponavigator.maps.R;

import android.annotation.SuppressLint;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TabHost;

public class RecordingTabsFragment extends Fragment {
	
	// Supported width changes
	final float[] widthFactors = new float[] { 0.25f, 0.33f };

	// Selected tab colors for each tab
	public static final int[] selectedTabColors = new int[]{
		0xCCFF0000, 
		0xCC008000, 
		0xCC0000FF, 
		0xCCFF7F27,
	    0xCC808080,
	};		

	// Tab colors for each tab
	public static final int[] tabColors = new int[]{
		0xFFFF0000, 
		0xFF00FF00, 
		0xFF0000FF, 
		0xFFFF7F27,
	    0xFF808080,
	};		

	// The tag used to activate the tabs
	private final String[] tabTags = {"speed","alt","pdop","inclination","gps"};
	
	// The currently selected tab
	private int selectedTab = 0;

	TabPage callback = null;

	// The tool bar buttons (reset, collapse, etc...)
	ImageButton resetButton;
	ImageButton collapseButton;
	ImageButton[] widthButtons = new ImageButton[2];	
	
	// The tabs component
	private FragmentTabHost tabHost;
   
    /** Creates new instance of the fragment  */
    public static RecordingTabsFragment newInstance(int width) {
    	
    	RecordingTabsFragment rf = new RecordingTabsFragment();
    	// Set before the view exists; onCreateView reads it to size the tab indicators.
    	rf.tabWidth = width;
        return rf;
    }

    // Side panel width, split among the tabs
    int tabWidth = 0;
    
    /** Called by Android to create the fragment UI */
    @Override
    public View onCreateView(LayoutInflater i, ViewGroup c, Bundle b) 
    {
    	// With no container there is nothing to attach to, so no view is created.
    	if (c==null) return null;

    	View v = i.inflate(R.layout.tabs_recording, c, false);
        
    	tabHost = (FragmentTabHost)v.findViewById(android.R.id.tabhost);
    
		// The panel width is split evenly over the four tabs, e.g. 800 px gives 200 px per
		// indicator.
		int w = tabWidth / 4;

        // Prepare and add the tabs
    	tabHost.setup(getActivity(), getActivity().getSupportFragmentManager(), R.id.realtabcontent);
        
        TabHost.TabSpec speedSpec = tabHost.newTabSpec(tabTags[0]);
        speedSpec.setIndicator(createTabIndicator(R.drawable.speed_avg, tabHost, w));
        tabHost.addTab(speedSpec, SpeedFragment.class, b);

        TabHost.TabSpec altitudeSpec = tabHost.newTabSpec(tabTags[1]);
        altitudeSpec.setIndicator(createTabIndicator(R.drawable.graphs_alt_current_value, tabHost, w));
        tabHost.addTab(altitudeSpec, AltitudeFragment.class, b);

        TabHost.TabSpec pdopSpec = tabHost.newTabSpec(tabTags[2]);
        pdopSpec.setIndicator(createTabIndicator(R.drawable.graphs_pdop_current_value, tabHost, w));
        tabHost.addTab(pdopSpec, PdopFragment.class, b);

        TabHost.TabSpec slopeSpec = tabHost.newTabSpec(tabTags[3]);
        slopeSpec.setIndicator(createTabIndicator(R.drawable.graphs_slope_current_value, tabHost, w));
        tabHost.addTab(slopeSpec, SlopeFragment.class, b);

        // Highlights the first tab before any saved tab is restored; the change listener below is
        // only attached afterwards.
        selectedTab = 0;
        highlightTab(selectedTab);

        if (b != null) {
	        tabHost.setCurrentTabByTag(b.getString("tab"));
	    }
        
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener(){
			@Override
			public void onTabChanged(String tabId) {
				// Maps the tag back to its index and repaints only when the selection really
				// changed.
				for (int i=0; i<tabTags.length;i++) {
					if (tabTags[i].equals(tabId)) {
						if (selectedTab!=i) {
							selectedTab=i;
							highlightTab(selectedTab);
						}
						break;
					}
				}
			}
        });
        
        


        // Consumes every touch on the panel so it does not fall through to the views beneath.
        v.setOnTouchListener(new View.OnTouchListener() {
			
        	@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
        });

        resetButton = (ImageButton)v.findViewById(R.id.buttonReset);

        resetButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The current tab's fragment must implement TabPage or the cast fails.
				Fragment tab = getActivity().getSupportFragmentManager().findFragmentByTag(tabHost.getCurrentTabTag());
				if (tab!=null) {
					((TabPage)tab).reset();
				}				
			}
        });        

        collapseButton = (ImageButton)v.findViewById(R.id.buttonCollapse);
        
        collapseButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((MapActivity)getActivity()).toggleSidePanel(false);
			}
        });        

        widthButtons[0] = (ImageButton)v.findViewById(R.id.buttonSetWidth_4);
        
        widthButtons[0].setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				selectWidth(0);
			}
        });

        widthButtons[1] = (ImageButton)v.findViewById(R.id.buttonSetWidth_3);
        
        widthButtons[1].setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				selectWidth(1);
			}
        });
        
        // Hides the button whose factor equals the stored width, so only the other choice can be
        // pressed.
        updateWidthButtons();
        
        return v;
    }
    
    /** Hide the button of the current width */
    void updateWidthButtons()
    {
    	// Compares floats exactly, so the stored value must be the very same float as a
    	// widthFactors entry to hide a button.
    	float f = Preferences.getChartsWidthPrc();
    	for (int i=0; i<2; i++)
    		widthButtons[i].setVisibility(widthFactors[i] == f ? View.GONE : View.VISIBLE);  
    }
    
    /** Called when the side panels width changes */
    public void setTabWidth(int w) {
    	// Stored even before the view exists, so a later onCreateView uses the new width; existing
    	// indicators are resized to w/4 each.
    	tabWidth = w;
    	if (tabHost!=null) {
    		int t = w / 4;
    		for (int i=0; i<tabHost.getTabWidget().getChildCount(); i++) {
    			View v = tabHost.getTabWidget().getChildAt(i);
    			ViewGroup.LayoutParams p = v.getLayoutParams();
    			p.width = t;
    			v.setLayoutParams(p);
    		}
    	}
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    }
    
    public void onLocationChanged(Location loc) {
    	
    	// The static updates run even when the fragment is not attached, so each chart keeps
    	// collecting data.
    	SpeedFragment.updateFromLocation(loc);
		AltitudeFragment.updateFromLocation(loc);
		PdopFragment.updateFromLocation(loc);
		SlopeFragment.updateFromLocation(loc);
		
    	FragmentManager m=null;
    	
    	// getActivity is null once the fragment is detached; the exception is swallowed and m
    	// stays null, which skips the per-tab updates.
    	try{
    		m = getActivity().getSupportFragmentManager();
    	} catch (Exception ex) {
    		
    	}

    	if (m != null) {
        	for (int i=0; i<tabTags.length; i++) {
				Fragment tab = m.findFragmentByTag(tabTags[i]);
				if (tab!=null) {
					((TabPage)tab).updateLocation();
				}
        	}    		
	    }
    }
    
    void highlightTab(int n) {
    	
    	for (int i=0; i<tabHost.getTabWidget().getChildCount(); i++) {
    		// The selected tab gets its own colour from selectedTabColors and every other tab is
    		// drawn in translucent black.
    		tabHost.getTabWidget().getChildAt(i).setBackgroundColor(i==n ? selectedTabColors[i] : 0xCC000000);
    	}
    }
    
    @Override
    public void onSaveInstanceState(Bundle b) {
    	// Read back in onCreateView to reopen the same tab after recreation.
    	b.putString("tab", tabHost.getCurrentTabTag());
    	super.onSaveInstanceState(b);
    }
    
    /** Create the tab indicator */
    private View createTabIndicator(int id, ViewGroup p, int w) {
    	
    	View v = getActivity().getLayoutInflater().inflate(R.layout.tab_indicator, p, false);
    	ImageView im = (ImageView)v.findViewById(R.id.imageIndicator);
    	im.setImageDrawable(getActivity().getResources().getDrawable(id));
    	
    	// Only a minimum width is set here; setTabWidth later sets the layout width directly.
    	v.setMinimumWidth(w);
    	
    	return v;
    }

    /** Change the side panels width */
    void selectWidth(int i) {

    	((MapActivity)getActivity()).setSidePanelWidth(true, widthFactors[i]);		

    	// Hides the button just pressed and shows the other one.
    	for (int j=0; j<2; j++)
    		widthButtons[j].setVisibility(j==i ? View.GONE : View.VISIBLE);  
    }
    
    /** Reset all tabs content */
    public void resetTabs()
    {
    	// Only tabs whose fragments exist are reset; the others are skipped.
    	FragmentManager fm = getActivity().getSupportFragmentManager();

    	for (int i=0; i<tabTags.length; i++) {
			Fragment tab = fm.findFragmentByTag(tabTags[i]);
			if (tab!=null) {
				((TabPage)tab).reset();
			}
    	}
    }    
    
    @SuppressLint("DefaultLocale")
	public static String formatDuration(long dur)
	{
		// Example: 3725 gives s=5, then dur=3720, m=62%60=2, h=(3720-120)/3600=1, so "1:02:05"; 75
		// gives "01:15"; 9 gives "00:09".
		int s = (int)(dur % 60);
		dur -= s;
		int m = (int)((dur / 60) % 60); 
		int h = (int)((dur - m*60) / 3600);
		
		if (h>0) return String.format("%d:%02d:%02d", h, m, s); 
		if (m>0) return String.format("%02d:%02d", m, s);
		return String.format("00:%02d", s);
	}
    
	/**
	 * Adds a point to arrays that hold up to 100 samples and returns the new count. Below 100 it
	 * appends; at 100 it shifts everything left by one, dropping the oldest, and writes the new
	 * point last. Both arrays must hold at least 100 entries.
	 */
	public static int addSample(float[] x, float[] y, float newX, float newY, int N)
	{
		if (N < 100) {
			x[N] = newX;
			y[N] = newY;
			N++;
    	}else {
    		for (int i=1; i<N; i++) {
    			x[i-1]=x[i];
    			y[i-1]=y[i];
    		}
    		x[N-1] = newX;
    		y[N-1] = newY;
    	}
		return N;
	}    
}
