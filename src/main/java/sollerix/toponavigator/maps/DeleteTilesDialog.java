/*
 * Lets the user pick a zoom range from 1 to 21 and a set of map types, then deletes the matching
 * tile folders. Although it extends Activity, it works through the Context passed to its
 * constructor: showDialog builds the picker, and the Delete button calls deleteTiles. Two seek
 * bars are linked so that min stays at or below max. Deletion runs on a worker thread behind a
 * cancellable spinner, and the volatile cancelled flag is shared between that thread and the UI
 * thread.
 */
package sollerix.toponavigator.maps;

import sollerix.toponavigator.maps.data.TrackDatabase;
import sollerix.toponavigator.maps.views.MultiSpinner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("DefaultLocale")
public class DeleteTilesDialog extends Activity implements MultiSpinner.OnSelectionChangedListener {


	
	/**
	 * Used for the dialog builder, the inflater, the progress dialog and the folder-name array, so
	 * it must be able to host dialogs.
	 */
	private final Context context;
	/**
	 * Written by cancel on the UI thread and read by the worker loop, so volatile is needed for
	 * the worker to see the change.
	 */
	private volatile boolean cancelled = false;
	
	public DeleteTilesDialog(Context context) {
		this.context = context;
	}

	/**
	 * Callers pass progress plus one, so labels show zoom levels from 1 to 21.
	 */
	private void setZoomLabels(TextView minTV, int minZoom, TextView maxTV, int maxZoom) {
	    String minStr = App.getContext().getString(R.string.select_zoom_from) + " " + String.valueOf(minZoom);
	    String maxStr = App.getContext().getString(R.string.select_zoom_to) + " " + String.valueOf(maxZoom);
	    minTV.setText(minStr);
	    maxTV.setText(maxStr);
	}
	
	private void cancel() {
		cancelled  = true;
	}
	
	/**
	 * Shows the dialog.
	 */
	public void showDialog() {
	    AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
	    View view = inflater.inflate(R.layout.delete_tiles, null);

	    TextView minZoomMinValueText = (TextView) view.findViewById(R.id.MinZoom_max);
	    TextView maxZoomMinValueText = (TextView) view.findViewById(R.id.MaxZoom_max);
	    // Fixed end labels for both bars: progress 0 to 20 plus one gives 1 to 21.
	    minZoomMinValueText.setText("1");
	    maxZoomMinValueText.setText("21");
	    

	    TextView minZoomMaxValueText = (TextView) view.findViewById(R.id.MinZoom_min);
	    TextView maxZoomMaxValueText = (TextView) view.findViewById(R.id.MaxZoom_min);
	    minZoomMaxValueText.setText("1");
	    maxZoomMaxValueText.setText("21");

	    final SeekBar minZoomBar = (SeekBar) view.findViewById(R.id.ZoomToDownload_min);
	    final SeekBar maxZoomBar = (SeekBar) view.findViewById(R.id.ZoomToDownload_max);
	    maxZoomBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.progressstyle_green));
	    minZoomBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.progressstyle_blue));
	    // The bars start at the widest range: min at level 1 and max at level 21.
	    minZoomBar.setMax(20);
	    minZoomBar.setProgress(0);
	    maxZoomBar.setMax(20);
	    maxZoomBar.setProgress(20);
    
		List<String> items = new ArrayList<String>();
		String all = App.getContext().getString(R.string.all_map_types);

		String[] mapTypeNames = App.getContext().getResources().getStringArray(R.array.MapTypesNames);
		boolean[] checked = new boolean[mapTypeNames.length];
		for (int i = 0; i < mapTypeNames.length; i++) {
	    	items.add(mapTypeNames[i]);
	    	// Only the current map type starts checked. For example, if getMapType returns 2, only
	    	// the third entry is ticked.
	    	checked[i] =  i==Preferences.getMapType();
	    }

		final MultiSpinner spinner = (MultiSpinner) view.findViewById(R.id.multi_spinner);
	    // This class is the selection listener, but its callback is empty; the choices are read
	    // once through getChecked when Delete is pressed.
	    spinner.setItems(items,all, R.string.select_All, R.string.deSelect_All, this, checked);

	    final ImageButton plusMinButton = (ImageButton) view.findViewById(R.id.button_plus_min);
	    final ImageButton minusMinButton = (ImageButton) view.findViewById(R.id.button_minus_min);
	    final ImageButton plusMaxButton = (ImageButton) view.findViewById(R.id.button_plus_max);
	    final ImageButton minusMaxButton = (ImageButton) view.findViewById(R.id.button_minus_max);
	    
	    final TextView minZoomtx = (TextView) view.findViewById(R.id.ZoomToDownload_min_label);
	    final TextView maxZoomtx = (TextView) view.findViewById(R.id.ZoomToDownload_max_label);
	    
	    setZoomLabels(minZoomtx, minZoomBar.getProgress()+1, maxZoomtx, maxZoomBar.getProgress()+1);
	    
	    // minimum level seekbar
	    minZoomBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

	    	@Override
	    	public void onStopTrackingTouch(SeekBar seekBar) {
	    	}

	    	@Override
	    	public void onStartTrackingTouch(SeekBar seekBar) {
	    	}

	    	@Override
	    	public void onProgressChanged(SeekBar seekBar, int progress,
	    			boolean fromUser) {

	    		// the minimum zoom should be always <= then the max zoom level
	    		if(progress > maxZoomBar.getProgress()){
	    			// Pushes max up to keep min at or below it. For example, a step of min from 5
	    			// to 6 while max is 5 moves max to 6, and max's own listener then sees no
	    			// conflict.
	    			maxZoomBar.incrementProgressBy(1);
	    		}
	    				    		
	    		setZoomLabels(minZoomtx, minZoomBar.getProgress()+1, maxZoomtx, maxZoomBar.getProgress()+1);
	    	}
	    });

	    // maximum level seekbar
	    maxZoomBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

	    	@Override
	    	public void onStopTrackingTouch(SeekBar seekBar) {
	    	}

	    	@Override
	    	public void onStartTrackingTouch(SeekBar seekBar) {
	    	}

	    	@Override
	    	public void onProgressChanged(SeekBar seekBar, int progress,
	    			boolean fromUser) {

	    		// the maximum zoom should be always >= then the min zoom level
	    		if(progress < minZoomBar.getProgress()){
	    			// The mirror rule: a step of max from 5 to 4 while min is 5 moves min down to
	    			// 4.
	    			minZoomBar.incrementProgressBy(-1);
	    		}
	    		
	    		setZoomLabels(minZoomtx, minZoomBar.getProgress()+1, maxZoomtx, maxZoomBar.getProgress()+1);
		}
	    });
	    
	    // plus min zoom
	    plusMinButton.setOnClickListener(new View.OnClickListener() {

	    	@Override
	    	public void onClick(View v) {
	    		// incrementProgressBy clamps to the range 0 to 20 and fires onProgressChanged, so
	    		// the buttons go through the same linking and label update as dragging.
	    		minZoomBar.incrementProgressBy(1);
	    	}
	    });

	    // minus min zoom button
	    minusMinButton.setOnClickListener(new View.OnClickListener() {

	    	@Override
	    	public void onClick(View v) {
	    		minZoomBar.incrementProgressBy(-1);
	    	}
	    });

	    // plus max zoom
	    plusMaxButton.setOnClickListener(new View.OnClickListener() {

	    	@Override
	    	public void onClick(View v) {
	    		maxZoomBar.incrementProgressBy(1);
	    	}
	    });

	    // minus max zoom button
	    minusMaxButton.setOnClickListener(new View.OnClickListener() {

	    	@Override
	    	public void onClick(View v) {
	    		maxZoomBar.incrementProgressBy(-1);
	    	}
	    });
	    
	    builder.setPositiveButton(R.string.Delete, new DialogInterface.OnClickListener() {
	    	@Override
	    	public void onClick(DialogInterface dialog, int which) {
	    		dialog.dismiss();
	    		// Converts bar positions to 1-based zoom levels before deleting.
	    		deleteTiles(minZoomBar.getProgress() + 1, maxZoomBar.getProgress() + 1, spinner.getChecked());
	    	}

	    });
	    
	    // A null listener means Cancel only closes the dialog.
	    builder.setNegativeButton(R.string.label_cancel, null);
	    
	    Dialog dialog = builder.setView(view).create();

	    // the dialog wraps its content in width and 
	    // fills the screen in height

	    WindowManager.LayoutParams params = new WindowManager.LayoutParams();
	    // Copies the existing window attributes so that, once applied after show, only width and
	    // height change.
	    params.copyFrom(dialog.getWindow().getAttributes());
	    params.width = WindowManager.LayoutParams.WRAP_CONTENT;
	    params.height = WindowManager.LayoutParams.MATCH_PARENT;

	    dialog.show();
	    dialog.getWindow().setAttributes(params);
	  }

public void deleteTiles(final int minLevel, final int maxLevel, final boolean[] selected) {

	// Reset so that an abort from an earlier run does not stop this one.
	this.cancelled = false;

	final int total = (maxLevel - minLevel); 
		
	final ProgressDialog p = new ProgressDialog(context);
	p.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	p.setMessage(context.getString(R.string.deleting_tiles));
	// The abort button and back-key cancel both only set the flag. A folder deletion already in
	// progress finishes, and the loops stop at their next check.
	p.setCancelable(true);
	p.setCanceledOnTouchOutside(false);
	p.setButton(App.getContext().getResources().getString(R.string.mnu_DnldTiles_abortButton), new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			DeleteTilesDialog.this.cancel();
		}
	});
	p.setOnCancelListener(new  DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			DeleteTilesDialog.this.cancel();
		}
	});
	
	Runnable action = new Runnable() {

		@Override
		public void run() {
			        try {
		        	    String[] mapTypeDirs = context.getResources().getStringArray(R.array.MapTypesDirNames);
		     			// Indices in selected line up with MapTypesDirNames. For example, selected
		     			// [true, false] with levels 3 to 5 removes the zoom folders 3, 4 and 5 of
		     			// the first type only.
		     			for (int i = 0; (i < selected.length) && !DeleteTilesDialog.this.cancelled ; i++) {
		     				if (selected[i]) {
		     					for (int level = minLevel; (level <= maxLevel) && !DeleteTilesDialog.this.cancelled ; level++) {
		     		     			String subDir = TrackDatabase.getFolderZoomDir(mapTypeDirs[i], level);
		     		     			MapActivity.deleteRecursive(new File(subDir));
		     					}
         					}
		     			}
			        } catch (Exception e) {
			        }
			        // Reached after the loops finish, after a cancel, or after any exception, so
			        // the spinner is closed in all three cases.
			        p.dismiss();
				}
			};
		
			new Thread(action, "Downloading tiles").start();
		
			p.show();
	}

	/**
	 * Left empty; the selection is read only when Delete is pressed.
	 */
	@Override
	public void onSelectionChanged(boolean[] selected) {
	}

}
