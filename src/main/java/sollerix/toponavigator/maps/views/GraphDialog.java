/*
 * Shows a ChartView of the given point series in a dialog of 95% of the display in each direction,
 * so a 1080x1920 display gives a 1026x1824 window. The type spinner's index is passed with the
 * series and the lock flag to chart.setData, so picking a type reloads the chart. When lockType is
 * set, the spinner is disabled. A click on the close button dismisses the dialog.
 */
package sollerix.toponavigator.maps.views;

import sollerix.toponavigator.maps.R;
import sollerix.toponavigator.maps.data.PointStyle;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.Spinner;

public class GraphDialog extends Dialog implements View.OnClickListener{
	
	public Context context;
	public GraphDialog(Context context, PointStyle[] series, boolean lockType)
	{
		// The public view fields stay null until onCreate looks them up.
		super(context, R.style.full_screen_dialog);
		this.context = context;
		this.series = series;
		this.lockType = lockType;
	}
	
	public ImageButton closeButton;
	public ChartView chart;
	public Spinner typeSpinner;
	PointStyle[] series;
	public boolean lockType;
	
	public void onClick(View v)
	{
		switch (v.getId())
		{
	        default:
	          // Every id falls to default, so any view given this listener dismisses the dialog.
	          dismiss();
		}		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
 
	    setContentView(R.layout.chartview);

        // get display metrics
	    DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
	 
	    // get the width
	    int displayWidth = displayMetrics.widthPixels;
	 
	    // get the height
	    int displayHeight = displayMetrics.heightPixels;
	 
	    // calculate the dialog width
	    int dialogWindowWidth = (int) (displayWidth * 0.95f);
	 
	    // calculate the dialog height
	    int dialogWindowHeight = (int) (displayHeight * 0.95f);
	 
	    // set the dialog layout, make it a little smaller than the parent layout
		getWindow().setLayout( dialogWindowWidth, dialogWindowHeight);
		
		closeButton = (ImageButton) findViewById(R.id.closeGraph);
		
		chart = (ChartView) findViewById(R.id.chart);
		
	    typeSpinner = (Spinner) findViewById(R.id.spinnerGraphType);
	    // The chart is filled only through the listener below, which receives this index as the
	    // graph type.
	    typeSpinner.setSelection(0);
	    typeSpinner.setEnabled(!lockType);
	    typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// position is the spinner index and is used as the graph type.
				chart.setData(series, lockType, position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	    
		closeButton.setOnClickListener(this);
	}
}
