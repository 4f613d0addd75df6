/*
 * Full-screen dialog where the user picks a map type from a spinner and saves the choice to the
 * default shared preferences when OK is pressed. Each spinner selection runs selectMapType, which
 * shows that type's description and reads its zoom range and directory name from resource arrays
 * at the same index. It then rebuilds the storage table with one row per zoom level whose cache
 * scan found something, and a total row at the end. The widgets are looked up in onCreate, so
 * selectMapType relies on onCreate having run first.
 */
package sollerix.toponavigator.maps.views;

import sollerix.toponavigator.maps.App;
import sollerix.toponavigator.maps.Preferences;
import sollerix.toponavigator.maps.R;
import sollerix.toponavigator.maps.data.TrackDatabase;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

public class MapTypeDialog extends Dialog {

	/** The context */
	public Context context = null;

	/** Min and max zoom levels */
	int minZoom = 0, maxZoom = 0;

	/** Dialog widgets */
	public Spinner mapTypeSpinner;
	public TextView descriptionView;
	public Button okButton, cancelButton;
	public TableLayout tableStorage;
	
	/** The currently selected map type */
	public int selectedType;
	
	
	public MapTypeDialog(Context c) {
		super(c, R.style.full_screen_dialog);
		context = c;
	}

	/**
	 * All three resource arrays are read at index n, so they must have the same order and length
	 * as the spinner entries.
	 */
	private void selectMapType(int n)
	{
		selectedType = n;

		String[] texts = context.getResources().getStringArray(R.array.MapTypeDescriptions);
		descriptionView.setText(texts[n]);

		String[] zoomLevels = App.getContext().getResources().getStringArray(R.array.MapTypesZoomLimits);
		// Each entry holds "min,max", e.g. "5,17" gives minZoom 5 and maxZoom 17; a missing comma
		// or non-number throws here.
		String[] levels = zoomLevels[n].split(",");
		
		minZoom = Integer.parseInt(levels[0]);
		maxZoom = Integer.parseInt(levels[1]);
		
		String[] dirNames = App.getContext().getResources().getStringArray(R.array.MapTypesDirNames);
		String dirName = dirNames[n];
		
		// p counts the data rows added so far and drives the alternating row colours; totStats
		// adds up qStats over those rows.
		int p=0;
		long[] qStats = new long[]{0,0};
		long[] totStats = new long[]{0,0};
		
		int N = tableStorage.getChildCount();
		// Keeps the first child row and drops every row left from an earlier selection, so
		// switching types does not pile up rows.
		if (N > 1) tableStorage.removeViews(1, N-1);
			
		for (int z=minZoom; z<=maxZoom; z++) {

			String dir = TrackDatabase.getZoomDir(n, z, dirName);
			int q = TrackDatabase.scanCache(dir, qStats);

			// A zoom level gets a row only when the scan returns a positive result and its first
			// count is above zero; other levels are skipped and do not advance p.
			if (q>0) {
				
				if (qStats[0] > 0) {

					addStorageRow(z, p, qStats, false);

					totStats[0] += qStats[0];
					totStats[1] += qStats[1];
					
					p++;
				}
			}
    	}

    	// Do not forget to add the total
		if (p > 0) {
		
			// The total row is added only when at least one zoom row exists, and it takes the next
			// row number.
			addStorageRow(-1, p, totStats, true);
		}
		
		// An empty table is made invisible, not gone, so it still keeps its space in the layout.
		tableStorage.setVisibility(p == 0 ? View.INVISIBLE : View.VISIBLE);  
	}
	
	/**
	 * Builds one row of three cells: the zoom level (or the total label), then stats[0], then
	 * stats[1] divided by 1024. Odd row numbers are dark grey with white text and even ones light
	 * grey with black text.
	 */
	private void addStorageRow(int z, int rowNo, long[] stats, boolean totalRow)
	{
		TableRow row = new TableRow(context);
		row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		
		TextView txt = new TextView(context);
		if (totalRow) {
			txt.setText(context.getString(R.string.maptype_table_total));
			txt.setBackgroundColor(0x00000000);
			txt.setTextColor(0xFFFFFFFF);
		}else {
			txt.setText(String.valueOf(z));
			txt.setBackgroundColor(rowNo % 2 != 0 ? 0xFF808080 : 0xFFB4B4B4);
			txt.setTextColor(rowNo % 2 != 0 ? 0xFFFFFFFF : 0xFF000000);
		}
		
		txt.setGravity(Gravity.CENTER);
		row.addView(txt);

		for (int k=0; k<2; k++) {
			
			txt = new TextView(context);
			// The division is integer division on a long, so 5000 shows as 4 and anything under
			// 1024 shows as 0.
			txt.setText(String.valueOf(k==0 ? stats[k] : Math.round(stats[k]/1024)));
			
			if (totalRow) {
				txt.setBackgroundColor(0x00000000);
				txt.setTextColor(0xFFFFFFFF);
			}else {
				txt.setBackgroundColor(rowNo % 2 != 0 ? 0xFF808080 : 0xFFB4B4B4);
				txt.setTextColor(rowNo % 2 != 0 ? 0xFFFFFFFF : 0xFF000000);
			}
			
			txt.setGravity(Gravity.CENTER);
			row.addView(txt);
		}
		
		tableStorage.addView(row, new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
	}
	
	@Override
	protected void onCreate(Bundle b)
	{
		super.onCreate(b);
		
		// Must come before setContentView, because Android rejects window features that are
		// requested after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.select_maptype);
		
		DisplayMetrics met = context.getResources().getDisplayMetrics();
		int w = met.widthPixels;
		int h = met.heightPixels;
		// For example, a 1080x1920 display gives a 972x1824 dialog.
		getWindow().setLayout((int)(0.9f*w), (int)(0.95f*h));
		
		okButton = (Button)findViewById(R.id.buttonOK);
		okButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The type is stored as a string, and commit writes it synchronously before the
				// dialog closes.
				SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
				prefs.putString("mapType", String.valueOf(selectedType));
				prefs.commit();
				
				dismiss();
			}
		});
		
		cancelButton = (Button)findViewById(R.id.buttonCancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		descriptionView = (TextView)findViewById(R.id.textViewDesc);
		descriptionView.setMovementMethod(new ScrollingMovementMethod());
		tableStorage = (TableLayout)findViewById(R.id.tableStorage);
		tableStorage.setGravity(Gravity.CENTER_HORIZONTAL);
		
        // These starting values are replaced as soon as selectMapType runs for a selection.
        minZoom = Preferences.getMinZoom();
        maxZoom = Preferences.getMaxZoom();

        mapTypeSpinner = (Spinner)findViewById(R.id.spinnerMapType);
        mapTypeSpinner.setSelection(Preferences.getMapType());
        
        mapTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				
				selectMapType(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
        });
	}
}
