/*
 * Shows the stored tracks in a list where each row can be checked, shown or hidden on the map,
 * edited, or zoomed to. Header buttons and an options menu act on the tracks as a group:
 * properties, import, export, check or uncheck all, delete and tile download. onResume calls
 * reloadTracks to build a fresh TrackAdapter, checking every track except those saved as unchecked
 * in Preferences; onPause and each menu selection save the unchecked ids again. Export runs on a
 * worker thread through static fields, and a static Handler then reports the result on the UI.
 */
package sollerix.toponavigator.maps;

import sollerix.toponavigator.maps.data.ExportWriter;
import sollerix.toponavigator.maps.data.ExportWriter.ExportDocument;
import sollerix.toponavigator.maps.data.ExportWriter.ExportPlacemark;
import sollerix.toponavigator.maps.data.TrackDatabase;
import sollerix.toponavigator.maps.data.PlaceRecord;
import sollerix.toponavigator.maps.data.PointStyle;
import sollerix.toponavigator.maps.data.Track;
import sollerix.toponavigator.maps.views.ChartView;
import sollerix.toponavigator.maps.views.MapView;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;

/**
 * Tracks Manager
 *
 */
@SuppressLint("SimpleDateFormat")
public class TracksManager extends Activity 
{
	/**
	 * Stays null until reloadTracks finds at least one track, and is set back to null when none
	 * exist, so every user tests it first.
	 */
	TrackAdapter adapter = null;
	ListView listView = null;
	/**
	 * Root of the inflated track_list_head layout, used as the content view; the list and all
	 * header buttons are found inside it.
	 */
	View headerView = null;
	public TextView headerText;
	public ImageButton checkToggle, visibleToggle, chartButton;
	/**
	 * Flipped by the visible toggle, set by setAllChecked, and set by reloadTracks to true when at
	 * least one track is checked; onPrepareOptionsMenu uses it to show either menu item 3 or item
	 * 4.
	 */
	public boolean allVisible = false;
	private ProgressDialog progressDialog;
	/**
	 * Track indexes filled by collectSelectedIds: the checked tracks, or every track when none is
	 * checked. It is null until the first call, and export, properties, delete and tile download
	 * all read it.
	 */
	int[] selectedIds = null;

	/**
	 * Set in onCreate; the adapter's listeners and the static export-result code reach the
	 * activity through it.
	 */
	static TracksManager current=null;
	// a public way to get the associated instance of this class
	public static TracksManager getCurrent() {return current;}

	/**
	 * Tracks adapter
	 * 
	 */
	private static class TrackAdapter extends ArrayAdapter 
	{		
		/**
		 * Number of selected rows; the row check listener adjusts it by one, and several activity
		 * methods recount it from the tracks. The data-set observer reads it to show the chart
		 * button only when it is above zero.
		 */
		public int checkedCount = 0;
		private View.OnClickListener visibleClickListener = new View.OnClickListener() 
		{	
			public void onClick(View v) 
			{
				// getPositionForView on the row (the button's parent) gives the adapter position;
				// getTrack turns an unknown position such as -1 into null, so the click is
				// ignored.
				int pos = listView.getPositionForView((View)v.getParent());
				PointStyle track = getTrack(pos);
				if(track != null)
				{
					track.visible = !track.visible;
					// The new visibility is stored at once, so it survives reloadTracks rebuilding
					// the adapter.
					TrackDatabase.getInstance().setTrackVisible(track.index, track.visible);
					notifyDataSetChanged();
				}
				
			}
		};		
		private View.OnClickListener checkClickListener = new View.OnClickListener() 
		{	
			public void onClick(View v) 
			{
				int pos = listView.getPositionForView((View)v.getParent());
				PointStyle track = getTrack(pos);
				if(track != null)
				{
					// The count is adjusted from the state before the flip: a selected row going
					// unselected lowers it by one, an unselected one raises it.
					if(track.selected) checkedCount--; else checkedCount++;
					track.selected = !track.selected;
					notifyDataSetChanged();
				}
			}
		};

		private View.OnClickListener editClickListener = new View.OnClickListener() 
		{	
			public void onClick(View v) 
			{
				int pos = listView.getPositionForView((View)v.getParent());
				final PointStyle track = getTrack(pos);
				if(track != null)
				{
					// The row holds only the style record; the full Track is loaded by index for
					// the dialog, and a missing track means no dialog opens.
					Track trk = TrackDatabase.getInstance().loadTrack(track.index);
					if(trk != null)
					{
						TrackPropertiesDialog dlg = new TrackPropertiesDialog();
						dlg.setTrack(trk, track, false);
					    dlg.setSaveListener(
					    	new View.OnClickListener() 
					    	{	
					    		public void onClick(View v) 
					    		{
					    			// The dialog hands back the edited style as the tag of the
					    			// clicked view; it is saved, the map is flagged for redraw and
					    			// the rows are redrawn.
					    			PointStyle pt = (PointStyle)v.getTag();
					    			TrackDatabase.getInstance().updateTrack(pt);
					    			MapView.getInstance().redraw = true;
					    			notifyDataSetChanged();
					    		}
					    	}
					    );
						dlg.show(TracksManager.getCurrent(), track, false);
					}
				}
			}
		};

		private View.OnClickListener locateClickListener = new View.OnClickListener() 
		{	
			public void onClick(View v) 
			{
				int pos = listView.getPositionForView((View)v.getParent());
				PointStyle pt = getTrack(pos);
				if(pt != null)
				{
					// The manager is closed and the map view is zoomed to the track's bounds and
					// flagged for redraw, so the map shows the chosen track.
					TracksManager.getCurrent().finish();
					Track trk = TrackDatabase.getInstance().loadTrack(pt.index);
					if(trk !=null)
					{
						MapView.getInstance().zoomToArea(trk.getMicroBounds());
						MapView.getInstance().redraw = true;
					}
				}
				
			}
		};		
		

		/**
		 * Same array that is given to the ArrayAdapter superclass; the activity's header listeners
		 * read and change its elements directly.
		 */
		protected PointStyle[] tracks=null;
		protected int layoutId=0;
		protected Context context;
		protected ListView listView;
		
		/**
		 * The context must be a TracksManager whose listView is already set in onCreate, because
		 * the cast and getListView depend on both.
		 */
		public TrackAdapter(Context context, int layoutId, PointStyle[] tracks) 
		{
			super(context, layoutId, tracks);
			TracksManager tm = (TracksManager)context;
			this.tracks = tracks;
			this.layoutId = layoutId;
			this.context = context;		
			this.listView = tm.getListView();
		}

		public PointStyle getTrack(int ind)
		{
			// Any index below 0 or at or past the array length returns null instead of throwing.
			return (ind < 0 || ind >= tracks.length) ? null : tracks[ind]; 
		}
		
		@Override
		public Object getItem(int ind)
		{
			return getTrack(ind);
		}
		

		/**
		 * Uses the view-holder pattern: a row is inflated and its listeners attached only the
		 * first time, then each call binds the current track's state into the cached child views.
		 */
		@SuppressLint("NewApi")
		@Override
		public View getView(int position, View recycledView, ViewGroup parent) 
		{
			View view = recycledView;
			
			// re-assign details in the data to the cell
			ViewHolder viewHolder = null;
			if(view == null)	// need to create it from a layout
			{
				LayoutInflater inflater = ((Activity)context).getLayoutInflater();
				view = inflater.inflate(layoutId, parent, false);  
				
				viewHolder = new ViewHolder();
				viewHolder.checkButton = (ImageButton) view.findViewById(R.id.trackList_track_btn_Check);
				viewHolder.visibleButton = (ImageButton) view.findViewById(R.id.trackList_track_btn_Visible);
				viewHolder.description = (TextView) view.findViewById(R.id.trackList_desc);
				
				viewHolder.checkButton.setOnClickListener(checkClickListener);
				viewHolder.visibleButton.setOnClickListener(visibleClickListener);
				viewHolder.description.setOnClickListener(editClickListener);

				// Locate and line buttons are found after the first three and get their own
				// listeners; the line preview and its two neighbour buttons all open the edit
				// dialog.
				viewHolder.locateButton = (ImageButton) view.findViewById(R.id.trackList_track_btn_locate);
				viewHolder.locateButton.setOnClickListener(locateClickListener);
				
				viewHolder.lineButton = (ImageButton) view.findViewById(R.id.trackList_track_btn_line);
				viewHolder.lineButton.setOnClickListener(editClickListener);
				ImageButton imButton = (ImageButton) view.findViewById(R.id.trackList_track_btn_line1);
				imButton.setOnClickListener(editClickListener);
				imButton = (ImageButton) view.findViewById(R.id.trackList_track_btn_line2);
				imButton.setOnClickListener(editClickListener);
				
				view.setTag(viewHolder);
			}  
			else	// just re-use the cell
			{
				viewHolder = (ViewHolder) view.getTag();
			}  

			// Get details about this data item (a track)
			PointStyle track = tracks[position];

			//Set image, description etc
			viewHolder.visibleButton.setImageDrawable(context.getResources().getDrawable(track.visible ? R.drawable.visible : R.drawable.invisible));
			viewHolder.checkButton.setImageDrawable(context.getResources().getDrawable(track.selected ? R.drawable.checked : R.drawable.unchecked));
			viewHolder.description.setText(track.label);
			// colorMode 0 paints the line preview in the track's single color; any other mode
			// shows the color_ramp drawable.
			if(track.colorMode == 0)
				viewHolder.lineButton.setBackgroundColor(track.color);
			else
				viewHolder.lineButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.color_ramp));
			// The preview's height is the track's size in pixels; requestLayout is needed for the
			// changed layout params to take effect.
			viewHolder.lineButton.getLayoutParams().height = track.size;
			viewHolder.lineButton.requestLayout();

			// A disabled track greys out its check, visible and description controls; the locate
			// and line buttons stay clickable.
			viewHolder.checkButton.setEnabled(track.enabled);
			viewHolder.visibleButton.setEnabled(track.enabled);
			viewHolder.description.setEnabled(track.enabled);
			
			return view;
		}

		/**
		 * Static cache of references to the child views within a list item.
		 */
		protected static class ViewHolder 
		{
			public TextView description;
			public ImageButton checkButton;
			public ImageButton visibleButton;
			public ImageButton locateButton;
			public ImageButton lineButton;
		}
	}	
	
	/**
	 * Opens the options menu from the header menu button and ignores any exception thrown by
	 * openOptionsMenu.
	 */
	public void showOptionsMenu()
	{
		try 
		{
            super.openOptionsMenu();
		}
        catch(Exception e) 
        {
        }        
	}

	
    /**
     * Starts a KMZ export (mode 2) named after the current time as 14 digits, yyyyMMddHHmmss; the
     * seconds are multiplied by 1000 because SimpleDateFormat formats milliseconds. It uses
     * selectedIds as last collected.
     */
    private View.OnClickListener kmzExportListener = new View.OnClickListener() 
    {
        public void onClick(View v) 
        {
        	final long timestamp = PlaceRecord.currentTimeSeconds();	// unix epoch time 
        	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

    		// timestamp is formatted as the default export name
        	String saveName  = sdf.format(timestamp * 1000L);
        	
        	exportMode = 2;
        	exportName = saveName;
        	runExport();
        }
    };

    
    /**
     * Same as the KMZ listener but sets mode 1, which runExport maps to KML.
     */
    private View.OnClickListener kmlExportListener = new View.OnClickListener() 
    {
        public void onClick(View v) 
        {
        	final long timestamp = PlaceRecord.currentTimeSeconds();	// unix epoch time 
        	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

    		// timestamp is formatted as the default export name
        	String saveName  = sdf.format(timestamp * 1000L);
        	
        	exportMode = 1;
        	exportName = saveName;
        	runExport();
        }
    };

    
    /**
     * Recounts the checked tracks and charts them, or every track when none is checked. For
     * example, five tracks with two checked give a two-element array in list order.
     */
    private View.OnClickListener chartListener = new View.OnClickListener() 
    {
        public void onClick(View v) 
        {
    		if(adapter != null)
    		{
    			adapter.checkedCount = 0;
    			for(int i=0; i<adapter.tracks.length; i++)
    			{
    				if(adapter.tracks[i].selected)
    					adapter.checkedCount++;
    			}
    			
    			PointStyle[] tracks = null;
    			int cnt = 0;
				if(adapter.checkedCount < 1)
				{
					tracks = new PointStyle[adapter.tracks.length];
					cnt = 0;
					for(int i=0; i<adapter.tracks.length; i++)
					{
						tracks[cnt] = adapter.tracks[i];
						cnt++;
					}
				}
				else
				{
					tracks = new PointStyle[adapter.checkedCount];
					cnt = 0;
					for(int i=0; i<adapter.tracks.length; i++)
					{
						if(adapter.tracks[i].selected)
						{
							tracks[cnt] = adapter.tracks[i];
							cnt++;
						}
					}
				}

				if(tracks != null && tracks.length > 0)
					ChartView.showChart(TracksManager.this, tracks, false);
    		}
        }
    };

    /**
     * Inverts each enabled track's check rather than setting them all; disabled tracks keep their
     * state. Afterwards checkedCount counts only enabled tracks that end up checked.
     */
    private View.OnClickListener checkToggleListener = new View.OnClickListener() 
    {
        public void onClick(View v) 
        {
    		if(adapter != null)
    		{
    			adapter.checkedCount = 0;
    			for(int i=0; i<adapter.tracks.length; i++)
    			{
					if(adapter.tracks[i].enabled)
					{
	    				adapter.tracks[i].selected = !adapter.tracks[i].selected;
	    				if(adapter.tracks[i].selected)
	    					adapter.checkedCount++;
					}
    			}
    			adapter.notifyDataSetChanged();
    			MapView.getInstance().redraw = true;
    		}
        }
    };

    /**
     * Flips allVisible once, then inverts and stores each enabled track's visibility separately,
     * so mixed states stay mixed.
     */
    private View.OnClickListener visibleToggleListener = new View.OnClickListener() 
    {
        public void onClick(View v) 
        {
    		if(adapter != null)
    		{
    			allVisible = !allVisible;
    			for(int i=0; i<adapter.tracks.length; i++)
    			{
    				if(adapter.tracks[i].enabled)
    				{
						adapter.tracks[i].visible = !adapter.tracks[i].visible;
						TrackDatabase.getInstance().setTrackVisible(adapter.tracks[i].index, adapter.tracks[i].visible);
    				}
    			}
    			adapter.notifyDataSetChanged();
    			MapView.getInstance().redraw = true;
    		}
        }
    };

    
	/**
	 * Called when the activity first created. 
	 */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);

		// The locale is applied before any layout is inflated so the header strings use it.
		LocalizedApp.applyLocale(this);

		// Assigned before the header buttons are wired, because their listeners and the adapter
		// reach the activity through getCurrent().
		current=this;

        // Get the header view, headerText and listView
		headerView = getLayoutInflater().inflate(R.layout.track_list_head, null);
		headerText = (TextView)headerView.findViewById(R.id.txtHeader);

		checkToggle = (ImageButton)headerView.findViewById(R.id.trackList_track_check_toggle);
		checkToggle.setOnClickListener(checkToggleListener);
		chartButton = (ImageButton)headerView.findViewById(R.id.trackList_alt_chart);
		chartButton.setOnClickListener(chartListener);
		visibleToggle = (ImageButton)headerView.findViewById(R.id.trackList_track_visible_toggle);
		visibleToggle.setOnClickListener(visibleToggleListener);
		
		// The list lives inside the header layout; it must be found here because TrackAdapter's
		// constructor reads it through getListView.
		listView = (ListView)headerView.findViewById(R.id.listViewItems);
		setContentView(headerView);

		ImageButton btnMenu = (ImageButton)headerView.findViewById(R.id.trackList_menu);
		btnMenu.setOnClickListener(new View.OnClickListener() 
		{
            public void onClick(View v) 
            {       
                showOptionsMenu();
            }
        });

    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) 
    {		
    	MenuInflater inflater = getMenuInflater();
    	// onPrepareOptionsMenu addresses these items by position, so their order in mnu_data
    	// matters.
    	inflater.inflate(R.menu.mnu_data, menu);
    	return true;
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item) 
    {
    	// Saves the unchecked ids and refreshes selectedIds before any action runs, so every menu
    	// case sees the current selection.
    	saveUncheckedIds();
    	collectSelectedIds();
		switch (item.getItemId()) 
    	{
    		case R.id.data_prop:
				showProperties();
    			return true;

    		case R.id.mnu_import:       			
                if(MapActivity.getInstance().chooseImportFile(this))
                {
                }
    			return true;
    			
    		case R.id.data_export:       			
    			
            	ExportDialog dlg = new ExportDialog();
            	
            	//Calculate default export file name
            	final long timestamp = PlaceRecord.currentTimeSeconds();	// unix epoch time 
            	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

        		// timestamp is formatted as the default export name
            	String saveName  = sdf.format(timestamp * 1000L);
			    dlg.setConfirmListener(
            	    		new View.OnClickListener() 
            	    		{
            	    			public void onClick(View v) 
            	    			{
            	    				// The dialog packs its options into one Integer tag: bit value
            	    				// 2 asks to send the file afterwards, and bits 8 to 15 hold
            	    				// the export mode. For example, 0x302 gives mode 3 (GPX) with
            	    				// sending on.
            	    				Integer opt = (Integer)v.getTag();
            	    				sendAfterExport = (opt & 2) == 2;

            	    				EditText fname = (EditText) v.findViewById(R.id.editTextFName);
            	    				// startExport collects the selected ids again before starting
            	    				// the worker.
            	    				startExport((opt>>8)&0xff, fname.getText().toString());
            	    			}
            	    		}
            	    	);
            	dlg.show(this, saveName);            			
    			return true;
    			
    		case R.id.data_set_check:
    		case R.id.data_set_uncheck:        			
    			// Both check and uncheck items share this case; the item id decides the direction.
    			setAllChecked(item.getItemId() == R.id.data_set_check);
    			return true;
    			
    		case R.id.data_delete:        			
    			confirmDelete();
    			return true;
    			
    		case R.id.mnu_download_tiles:        			
    			if(MapActivity.getInstance().isNetworkAvailable())
    			{
    				// Tiles are fetched for the tracks in selectedIds, which collectSelectedIds
    				// filled above.
    				DownloadTrackTilesDialog dlgTiles = new DownloadTrackTilesDialog(this, MapView.getInstance(), selectedIds, false);
    				dlgTiles.showDownloadDialog();
    	        }
    	        else
    	        {
    				Toast msg = Toast.makeText(App.getContext(), this.getString(R.string.Download_Not_available), Toast.LENGTH_LONG);
    				msg.setGravity(Gravity.CENTER, 0, 0);
    				msg.show();
    	        }
    			// Only this case falls through to the superclass; all others return true here.
    			break;
    	}
		return super.onOptionsItemSelected(item);
	}
    
    //----------------------------------------------------------------------
	// perform export processing
	
	private static int exportMode = 0;
	/**
	 * Export state is static and shared by the UI thread, the worker thread in runExport and the
	 * result Handler.
	 */
	private static String exportName = "";
	/**
	 * null after a write means success; showExportResult picks the OK or Failed text from it.
	 */
	private static String exportResult = null;
	private static String exportPath = null;
	private static boolean sendAfterExport = false;
	
	/**
	 * Any message shows the outcome of the last export; its content is ignored. Toasts and
	 * startActivity in showExportResult need the UI thread.
	 */
	private static Handler resultHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			showExportResult();
		}
	};
	
	private void exportTml(String saveName)
	{		
    	// For TML the path is recorded before the document is built; the KML, KMZ and GPX variants
    	// record it only after writing.
    	File f = TrackDatabase.getInstance().getTmlFile(saveName);
    	if(f != null)
    	{
    		exportPath = f.getAbsolutePath();
    		ExportDocument doc = buildExportBundle(saveName, selectedIds);
    		if(doc !=  null)
    		{
    			// Save to storage
    			exportResult = ExportWriter.exportTml(f, true, true, doc, App.getContext(), saveName);
    		}
    	}
	}
	

	private void exportKml(String saveName)
	{		
    	File f = TrackDatabase.getInstance().getKmlFile(saveName);
    	if(f != null)
    	{
    		// Builds the document only from the tracks whose indexes are in selectedIds; a null
    		// document means nothing is written.
    		ExportDocument doc = buildExportBundle(saveName, selectedIds);
    		if(doc !=  null)
    		{
    			// Save to storage
    			exportResult = ExportWriter.exportKml(f, doc, App.getContext(), saveName);
    			exportPath = f.getAbsolutePath();
    		}
    	}
	}

	private void exportKmz(String saveName)
	{        	
    	// KMZ asks the database for a KML file; ExportWriter.exportKmz writes the packaged form to
    	// it.
    	File f = TrackDatabase.getInstance().getKmlFile(saveName);
    	if(f != null)
    	{
    		ExportDocument doc = buildExportBundle(saveName, selectedIds);
    		if(doc !=  null)
    		{
    			// Save to storage
    			exportResult = ExportWriter.exportKmz(f, doc, App.getContext(), saveName);
    			exportPath = f.getAbsolutePath();
    		}
    	}
	}

	private void exportGpx(String saveName)
	{        	
    	// GPX output is written through exportGpx, which, unlike the others, takes no document
    	// name.
    	File f = TrackDatabase.getInstance().getGpxFile(saveName);
    	if(f != null)
    	{
    		ExportDocument doc = buildExportBundle(saveName, selectedIds);
    		if(doc !=  null)
    		{
    			// Save to storage
    			exportResult = ExportWriter.exportGpx(f, doc, App.getContext());
    			exportPath = f.getAbsolutePath();
    		}
    	}
	}
	
	/**
	 * Shows an indeterminate, non-cancelable progress dialog, then writes on a new thread so the
	 * UI stays responsive.
	 */
	private void runExport()
	{
		// call back when export recs are done
		Context context = TracksManager.getCurrent();
		progressDialog = 
			ProgressDialog.show(context, context.getString(R.string.exporting_title), context.getString(R.string.please_wait), true, false);

		new Thread()
		{	
	        public void run() 
	        {
	        	// Mode 0 is TML, 1 KML, 2 KMZ, 3 GPX; any other value writes nothing but still
	        	// reports a result.
	        	switch(exportMode)
	        	{
	        	case 0:
	        		exportTml(exportName);
	        		break;
	        	case 1:
	        		exportKml(exportName);
	        		break;
	        	case 2:
	        		exportKmz(exportName);
	        		break;
	        	case 3:
	        		exportGpx(exportName);
	        		break;
	        	default:
	        		break;
	        	}
	        	
				// Posting the message hands the outcome back to the Handler; the mode is then
				// reset to 0, the TML default.
				resultHandler.sendEmptyMessage(0);
				progressDialog.dismiss();
				exportMode = 0;
	        }
		}.start();
	}

	// called on the main thread
	private static void showExportResult()
	{
		// The toast shows the OK or Failed text followed by the export path on a new line.
		String msg = 
				(exportResult == null ?
						App.getContext().getString(R.string.export_OK) :
						App.getContext().getString(R.string.export_Failed)) 
				+ "\n" + exportPath;
		Toast toast = Toast.makeText(App.getContext(), msg, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
		
		// When the user asked to send, a share chooser is opened with the exported file as a file
		// URI stream and MIME type text/plain.
		if(sendAfterExport)
		{
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(exportPath)));
			intent.setType("text/plain");
			getCurrent().startActivity(
								Intent.createChooser(intent, getCurrent().getResources().getText(R.string.send_to)));
		}
	}

	
	/**
	 * Walks every stored track and keeps those whose index appears in ids, or all of them when ids
	 * is null. Each kept track is loaded, turned into a placemark with its timestamp as yyyy-MM-dd
	 * HH:mm:ss, and given the stored visibility. Returns null when the database has no tracks,
	 * otherwise a document whose list may still be empty.
	 */
	ExportDocument buildExportBundle(final String saveName, int[] ids)
	{
		ExportDocument bundle = null;
		
		PointStyle[] recs = TrackDatabase.getInstance().getTracks(false, true);
		
		int n = recs == null ? 0 : recs.length;
		if(n > 0)
		{
			bundle = new ExportDocument();
		
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			for(int i=0; i<n; i++)
			{
				boolean matched = ids == null;
				
				if(!matched)
				{
					// Linear search of ids for each record, so the work grows with tracks times
					// ids.
					for(int j=0; j<ids.length; j++)
					{
						if(ids[j] == recs[i].index)
						{
							matched = true;
							break;
						}
					}
				}
				
				if(matched)
				{
					Track t = TrackDatabase.getInstance().loadTrack(recs[i].index);
					if(t != null)
					{
						// Record timestamps are in seconds and are multiplied by 1000 for
						// SimpleDateFormat.
						String timeStamp = sdf.format(recs[i].timestamp * 1000L);
						ExportPlacemark place = t.toPlacemark(timeStamp);
						if(place != null)
						{
							place.visible = recs[i].visible;
							bundle.tracks.add(place);
						}
					}
				}
			}

			bundle.creator = "TopNavigator Android";
		}
		
		return bundle;
	}

	/**
	 * Entry from the export dialog; the ids are collected again before the static mode and name
	 * are set for the worker.
	 */
	public void startExport(int mode, String saveName)
	{
		collectSelectedIds();
		exportMode = mode;
		exportName = saveName;
		runExport();
	}

	
	//----------------------------------------------------------------------
	
	/**
	 * Reload the tracks from storage.
	 */
	public void reloadTracks()
	{
		// Every track starts checked; any whose index is in the saved unchecked list is cleared.
		// For example, tracks 3, 5 and 8 with [5] saved leave 3 and 8 checked, and checkedCount
		// becomes 2.
		PointStyle[] tracks = TrackDatabase.getInstance().getTracks(false, true);
		if(tracks != null)
		{
			int[] unselected = Preferences.getSelectionTracks();
			
			int cnt = tracks.length;
			// The header shows the total track count, not the checked count.
			headerText.setText(getString(R.string.tracks_list_heading) + " (" + String.valueOf(cnt) + ")");
			for(int i=0; i<cnt; i++)
			{
				tracks[i].selected = true;
				if(unselected != null)
				{
					for(int j=0; j<unselected.length; j++)
					{
						if(tracks[i].index == unselected[j])
						{
							tracks[i].selected = false;
							break;
						}
					}
				}
			}
			
	        // A new adapter is built on each reload, so row states are rebuilt from the database
	        // and Preferences.
	        adapter = new TrackAdapter(this, R.layout.track_list_item, tracks);
	        // The observer keeps the chart button in step with checkedCount each time the rows are
	        // notified.
	        adapter.registerDataSetObserver(new DataSetObserver(){

				@Override
				public void onChanged() {
		    		chartButton.setVisibility(adapter.checkedCount > 0 ? View.VISIBLE : View.GONE);
				}

				@Override
				public void onInvalidated() {
		    		chartButton.setVisibility(adapter.checkedCount > 0 ? View.VISIBLE : View.GONE);
				}
	        	
	        });
			adapter.checkedCount = 0;
			allVisible = false;
			for(int i=0; i<cnt; i++)
			{
				if(tracks[i].selected)
				{
					adapter.checkedCount++;
					allVisible = true;
				}
			}
			
    		chartButton.setVisibility(adapter.checkedCount > 0 ? View.VISIBLE : View.GONE);
			
	        // The adapter is attached only after the counts are set, so the first draw and the
	        // chart button agree.
	        getListView().setAdapter(adapter);	        
		}
		else
		{
	        // With no tracks the list is cleared, the last track record number is reset to 0 and
	        // adapter is set to null, which disables the menu actions that need it.
	        getListView().setAdapter(null);
			Preferences.setLastTrackRecNo(0);
			adapter = null;
			headerText.setText(getString(R.string.tracks_list_heading) +" (0)");
		}
		
	}

	public ListView getListView()
	{
		return listView;
	}

	//----------------------------------------------------------------------
	// Properties
	
	public void showProperties() 
	{
		// Requires an adapter and a non-empty selectedIds; the first selected id supplies both the
		// loaded Track and its row style shown in the dialog.
		if(adapter != null && selectedIds != null && selectedIds.length != 0)
		{
			final TrackAdapter trackAdapt = adapter;
			PointStyle singleTrackInfo=null;		
			for(int i=0; i<trackAdapt.tracks.length; i++)
			{
				if(trackAdapt.tracks[i].index == selectedIds[0]){singleTrackInfo=trackAdapt.tracks[i];break;}
			}
			Track selectedTrack = TrackDatabase.getInstance().loadTrack(selectedIds[0]); // Load first selected track.
			TrackPropertiesDialog trackDetails;

			// Show for multiple selected tracks ...
			if(selectedIds.length > 1)	// Multiple tracks were checked
			{		
				trackDetails = new TrackPropertiesDialog();
				trackDetails.setTrackIds(selectedIds);
				trackDetails.setTrack(selectedTrack, singleTrackInfo, false);
				trackDetails.setSaveListener(
					new View.OnClickListener() 
					{	
						public void onClick(View v) 
						{
							// Saving copies the dialog's color, size and color mode to every
							// checked track, or to all tracks when none is checked. The label is
							// copied only when it is not empty, then each track is stored.
							PointStyle chart = (PointStyle)v.getTag();
							
							for(int i=0; i<trackAdapt.tracks.length; i++)
							{
								if(trackAdapt.checkedCount == 0 || trackAdapt.tracks[i].selected)
								{
									trackAdapt.tracks[i].color = chart.color;
									trackAdapt.tracks[i].size = chart.size;
									trackAdapt.tracks[i].colorMode = chart.colorMode;
									if(chart.label.length() > 0)
										trackAdapt.tracks[i].label = chart.label;
									TrackDatabase.getInstance().updateTrack(trackAdapt.tracks[i]);
								}
							}
							MapView.getInstance().redraw = true;
							trackAdapt.notifyDataSetChanged();
						}
					}
			    );
				
				trackDetails.show(TracksManager.getCurrent(), null, false);
			}
			// ... or just a single selected track
			else
			{
				trackDetails = new TrackPropertiesDialog();
				trackDetails.setTrack(selectedTrack, singleTrackInfo, false);
				trackDetails.setSaveListener(
					    new View.OnClickListener() {	
					    public void onClick(View v) 
					    {
					    	// With one track the dialog's edited style is stored as returned.
					    	PointStyle pt = (PointStyle)v.getTag();
					    	TrackDatabase.getInstance().updateTrack(pt);
					    	MapView.getInstance().redraw = true;
					    	trackAdapt.notifyDataSetChanged();
					    }
					}
			    );
	
				trackDetails.show(TracksManager.getCurrent(), singleTrackInfo, false);
			}
		}
	}	

	//----------------------------------------------------------------------
	// Checked and un-checked management
	
	public void confirmDelete()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(TracksManager.getCurrent());

		if(adapter != null)
		{
			final TrackAdapter trackAdapt = adapter;
			// The wording depends on checkedCount: none or all checked uses the delete-all text,
			// one uses that track's label, and more uses the count.
			if(trackAdapt.checkedCount == 0 || trackAdapt.checkedCount == trackAdapt.tracks.length)
			{
				alert.setTitle(R.string.warn_track_delete_all_Title);			
				alert.setMessage(R.string.warn_track_delete_all_Message);
			}
			else if(trackAdapt.checkedCount == 1)
			{			
				String t="";
				for(int i=0; i<trackAdapt.tracks.length; i++)
				{
					if(trackAdapt.tracks[i].selected){t=trackAdapt.tracks[i].label;}
				}
				alert.setTitle(R.string.warn_track_delete_Title);
				alert.setMessage(String.format(getResources().getString(R.string.warn_track_delete_Message), t));
			}
			else
			{
				int n = trackAdapt.checkedCount;
				alert.setTitle(R.string.warn_track_delete_N_Title);			
				alert.setMessage(String.format(getResources().getString(R.string.warn_track_delete_N_Message), n));
			}

			alert.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					// Deletes the ids in selectedIds, which onOptionsItemSelected filled before
					// calling this, then reloads the list from the database.
					for(int i=0; i<selectedIds.length; i++)
					{				
						TrackDatabase.getInstance().deleteTrack(selectedIds[i], false);				
					}
					trackAdapt.notifyDataSetChanged();
					reloadTracks();
			    	MapView.getInstance().redraw = true;
				}
			});
	
			alert.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					// Canceled
				}
			});
			
			alert.show();
		}		
	}
	
    /**
     * Recounts the checked tracks and copies their indexes in list order; with none checked every
     * index is taken. For example, four tracks with the second checked give one id.
     */
    public void collectSelectedIds()
    {
		if(adapter != null)
		{
			adapter.checkedCount = 0;
			for(int i=0; i<adapter.tracks.length; i++)
			{
				if(adapter.tracks[i].selected)
					adapter.checkedCount++;
			}
			
			int cnt = 0;
			if(adapter.checkedCount < 1)
			{
				selectedIds = new int[adapter.tracks.length];
				cnt = 0;
				for(int i=0; i<adapter.tracks.length; i++)
				{					
					selectedIds[cnt] = adapter.tracks[i].index;
					cnt++;
				}
			}
			else
			{
				selectedIds = new int[adapter.checkedCount];
				cnt = 0;
				for(int i=0; i<adapter.tracks.length; i++)
				{
					if(adapter.tracks[i].selected)
					{
						selectedIds[cnt] = adapter.tracks[i].index;
						cnt++;
					}
				}
			}
		}
    }

    /**
     * Saves the indexes of unchecked tracks for reloadTracks to restore. With none checked every
     * index is saved; with all checked the list is null. For example, four tracks with one checked
     * save three ids.
     */
    public void saveUncheckedIds()
    {
		if(adapter != null)
		{
			int[] unchecked = null;
			int cnt = 0;
			int unchkCnt = adapter.tracks.length - adapter.checkedCount;
			if(unchkCnt >= 1)
			{
				unchecked = new int[unchkCnt];
				cnt = 0;
				for(int i=0; i<adapter.tracks.length; i++)
				{
					if(adapter.checkedCount == 0 ||
						!adapter.tracks[i].selected)
					{
						unchecked[cnt] = adapter.tracks[i].index;
						cnt++;
					}
				}
			}
			Preferences.saveSelectionTracks(unchecked);
		}
    }
    
	/**
	 * Sets every track, disabled ones included, and puts checkedCount at the full length or 0;
	 * allVisible follows the same flag.
	 */
	public void setAllChecked(boolean isCheck)
	{
		allVisible = isCheck;
		if(adapter != null)
		{
			for(int i=0; i<adapter.tracks.length; i++)
			{
				adapter.tracks[i].selected = isCheck;
			}
			adapter.checkedCount = isCheck ?  adapter.tracks.length : 0;
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override 
	public void onPause()
	{
		super.onPause();
		// Saves the selection so the next onResume, which rebuilds the adapter, restores it.
		saveUncheckedIds();
	}
	
	@Override 
	public void onResume()
	{
		super.onResume();
		reloadTracks();
	}
	
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) 
    {
    	// Menu items are addressed by position and need at least seven entries in mnu_data; most
    	// need an adapter, item 1 is always shown, and item 6 also needs a network connection.
    	boolean adapterExists = adapter != null;
    	boolean tracksExist = adapterExists && adapter.tracks != null && adapter.tracks.length > 0;
    	
    	menu.getItem(0).setTitle(getResources().getString(R.string.titleSaveTrack));
    	menu.getItem(0).setVisible(adapterExists);
    	menu.getItem(1).setVisible(true);
    	menu.getItem(2).setVisible(adapterExists);
    	// Items 3 and 4 are shown one at a time, chosen by allVisible, and only when tracks exist.
    	menu.getItem(3).setVisible(tracksExist && !allVisible);
    	menu.getItem(4).setVisible(tracksExist && allVisible);
    	menu.getItem(5).setVisible(adapterExists);
    	menu.getItem(6).setVisible(adapterExists && MapActivity.getInstance().isNetworkAvailable());
    	menu.getItem(6).setTitle(getResources().getString(R.string.data_getTrackTiles));
    	return true;
    }
}
