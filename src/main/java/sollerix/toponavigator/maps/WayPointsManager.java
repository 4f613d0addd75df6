/*
 * Lists the stored waypoints in an Android screen where each row can be selected, shown or hidden
 * on the map, edited, or tapped to center the map on it. The selection can then be exported,
 * shared or deleted. onResume rebuilds the list from TrackDatabase through refreshList, which
 * marks every point selected except the ids that storeHiddenIds saved in Preferences;
 * storeHiddenIds runs on onPause and before each menu action, so the selection survives leaving
 * the screen. Menu actions first call saveSelection, which fills selectedIds, and export and
 * delete then act on those ids. The adapter's listeners and the exporter reach the activity
 * through the static instance set in onCreate.
 */
package sollerix.toponavigator.maps;

import sollerix.toponavigator.maps.data.ExportWriter;
import sollerix.toponavigator.maps.data.PlaceRecord;
import sollerix.toponavigator.maps.data.TrackDatabase;
import sollerix.toponavigator.maps.data.Waypoint;
import sollerix.toponavigator.maps.projection.FileZipper;
import sollerix.toponavigator.maps.views.MapView;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

@SuppressLint("SimpleDateFormat")
public class WayPointsManager extends Activity {
	
	public ImageButton visibilityButton, toggleButton;
	public TextView headerText;
	
	/**
	 * Set in onCreate and read through getInstance by the row listeners, the edit dialog callback
	 * and the export code, so those only work after the activity has been created.
	 */
	static WayPointsManager instance = null;
	ListView listView = null;
	/**
	 * Null whenever the database has no points; every method that walks the items returns early in
	 * that case.
	 */
	WayPointAdapter adapter = null;
	View listHeader = null;
	public boolean optionFlag = false;
	public boolean anyChecked = false;
	
	public static WayPointsManager getInstance() {
		return instance;
	}
	
	/**
	 * Binds an array of waypoints to list rows and keeps checkedCount, the number of rows whose
	 * selected flag is set, in step with clicks on the check buttons.
	 */
	private static class WayPointAdapter extends ArrayAdapter {
		protected Waypoint[] items;
		protected Context context;
		protected int layoutResId;
		protected ListView listView;
		public int checkedCount = 0;
		
		/**
		 * The context must be the WayPointsManager itself, since it is cast to reach its list
		 * view; the listeners use that view to turn a tapped button back into a row position.
		 */
		public WayPointAdapter(Context context, int layoutResourceId, Waypoint[] items) {
			super(context, layoutResourceId, items);
			WayPointsManager wptMgr = (WayPointsManager) context;
			this.items = items;
			layoutResId = layoutResourceId;
			this.context = context;
			listView = wptMgr.getListView();
		}
		
		/**
		 * Returns null for any position outside the array, such as a negative value the list
		 * reports for a view it cannot place, so each listener can stop on null.
		 */
		public Waypoint getWaypoint(int i) {
			if (i<0 || i>=items.length) return null;
			return items[i];
		}
		
		/**
		 * Closes this screen and moves the map to the tapped point's latitude and longitude.
		 */
		private View.OnClickListener goToListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				View parent = (View) v.getParent();
				int position = listView.getPositionForView(parent);
				Waypoint trkPt = getWaypoint(position);
    			if (trkPt != null) {
    				WayPointsManager.getInstance().finish();
    				MapView.getInstance().moveTo(trkPt.getLatitude(), trkPt.getLongitude(), -1.0F);
    			}
			}
		};
		
		/**
		 * Flips whether the tapped point's label is shown and stores the new value in the database
		 * by the point's group id, so the change persists across refreshes.
		 */
		private View.OnClickListener visibilityClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				View parent = (View) v.getParent();
				int position = listView.getPositionForView(parent);
				WayPointAdapter adapter = WayPointAdapter.this;
				Waypoint tPt = adapter.getWaypoint(position);
				if (tPt == null) return;
				tPt.setShowLabel(! tPt.getShowLabel());
				TrackDatabase.getInstance().setPointVisible(tPt.getGroupId(), tPt.getShowLabel());
				adapter.notifyDataSetChanged();
			}
		};
		
		/**
		 * The count is changed before the flag is flipped: a selected row loses one and an
		 * unselected row gains one, so checkedCount keeps tracking the number of selected rows.
		 */
		private View.OnClickListener checkClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				View parent = (View) v.getParent();
				int position = listView.getPositionForView(parent);
				WayPointAdapter adapter = WayPointAdapter.this;
				Waypoint tPt = adapter.getWaypoint(position);
				if (tPt == null) return;
				if (tPt.getSelected()) adapter.checkedCount--;
				else adapter.checkedCount++;
				tPt.setSelected(!tPt.getSelected());
				adapter.notifyDataSetChanged();
			}
		};
		
		/**
		 * Opens the waypoint dialog on the tapped row. On save, the edited copy arrives as the tag
		 * of the clicked view, its fields are copied onto the row's own point and written to the
		 * database, and the whole list is rebuilt.
		 */
		private View.OnClickListener editClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				View parent = (View) v.getParent();
				int position = listView.getPositionForView(parent);
				WayPointAdapter adapter = WayPointAdapter.this;
				Waypoint tPt = adapter.getWaypoint(position);
				if (tPt == null) return;
				WayPointDialog wptDlg = new WayPointDialog();
				wptDlg.setSaveListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Waypoint wPt = (Waypoint) v.getTag();
						// While true, getView inflates a new row on every call instead of reusing
						// the old one, so rows show the edited data rather than old bindings.
						forceRebind = true;
						tPt.setDescription(wPt.getDescription());
						tPt.setLabel(wPt.getLabel());
						tPt.setIconType(wPt.getIconType());
						tPt.setAltitude(wPt.getAltitude());
						tPt.setLatitude(wPt.getLatitude());
						tPt.setLongitude(wPt.getLongitude());
						tPt.setCaption(wPt.getCaption());
						TrackDatabase.getInstance().updatePoint(tPt);
						WayPointsManager.getInstance().refreshList();
					}
				});
				wptDlg.showDialog(WayPointsManager.getInstance(), tPt);
			}
		};
		
		public boolean forceRebind = false;
		
		/**
		 * Caches a row's child views in the row's tag, so reused rows skip findViewById.
		 */
		protected static class ViewHolder {
			public ImageButton visibleButton, checkButton, imageButton;
			public TextView description;
		};
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// A new row is inflated and wired once; a reused row takes its holder from the tag.
			// The listeners find their item through the row's position at click time, not through
			// stored state.
			if (convertView == null || forceRebind) {
				LayoutInflater vi = ((Activity) context).getLayoutInflater();
				convertView = vi.inflate(layoutResId, parent, false);
				viewHolder = new ViewHolder(); 
				viewHolder.visibleButton = (ImageButton) convertView.findViewById(R.id.trackList_track_btn_Visible);
				viewHolder.visibleButton.setOnClickListener(visibilityClickListener);
				viewHolder.checkButton = (ImageButton) convertView.findViewById(R.id.trackList_track_btn_Check);
				viewHolder.checkButton.setOnClickListener(checkClickListener);
				viewHolder.description = (TextView) convertView.findViewById(R.id.trackList_desc);
				viewHolder.imageButton = (ImageButton) convertView.findViewById(R.id.trackList_track_btn_wptImage);
				viewHolder.description.setOnClickListener(editClickListener);
				viewHolder.imageButton.setOnClickListener(editClickListener);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			Waypoint tPt = items[position];
			Resources resource = context.getResources();
			// The stock icon is found by name: the icon type indexes the wptImages array, the base
			// name of that file is taken, and the name is looked up as a drawable in this package.
			String[] imageFiles = context.getResources().getStringArray(R.array.wptImages);
			int resourceId = resource.getIdentifier(MapActivity.fileBaseName(imageFiles[tPt.getIconType()]), "drawable", context.getPackageName());
			boolean isSet = false;
			// A point with a non-empty caption shows its own bitmap if getIcon returns one;
			// otherwise, or with an empty caption, the stock icon is used.
			if (tPt.getCaption().length() > 0) {
				Bitmap iBmp = tPt.getIcon();
				isSet = (iBmp != null);
				if (isSet) {
					viewHolder.imageButton.setImageBitmap(iBmp);
					viewHolder.imageButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				}
			}
			if (! isSet) viewHolder.imageButton.setImageDrawable(resource.getDrawable(resourceId));
			viewHolder.visibleButton.setImageDrawable(resource.getDrawable(tPt.getShowLabel() ? R.drawable.visible : R.drawable.invisible));
			viewHolder.checkButton.setImageDrawable(resource.getDrawable(tPt.getSelected() ? R.drawable.checked : R.drawable.unchecked));
			viewHolder.description.setText(tPt.getLabel());
			// Points with a negative group id can still have their visibility toggled, but they
			// cannot be selected, edited or opened in the dialog.
			final boolean isGeneric = tPt.getGroupId() < 0;
			viewHolder.description.setEnabled(! isGeneric);
			viewHolder.checkButton.setEnabled(! isGeneric);
			viewHolder.imageButton.setEnabled(! isGeneric);
			return convertView;
		}
		
		@Override
		public Object getItem(int i) {
			return getWaypoint(i);
		}
	}
	
	/**
	 * Inverts the selection of every point with a non-negative group id and recounts checkedCount
	 * from zero, leaving negative-id points untouched. For example, three points with one selected
	 * become two selected, giving a count of 2. The map is then flagged for redraw.
	 */
	private View.OnClickListener toggleCheckListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (adapter == null) return;
			adapter.checkedCount = 0;
			for (int i=0; i<adapter.items.length; i++) {
				if (adapter.items[i].getGroupId() < 0) continue;
				adapter.items[i].setSelected(! adapter.items[i].getSelected());
				if (adapter.items[i].getSelected())
					adapter.checkedCount++;
			}
			adapter.notifyDataSetChanged();
			MapView.getInstance().redraw = true;
		}
	};
	
	boolean shareAfterExport = false;
	
	/**
	 * Inverts label visibility for each point whose group id is zero or more, persists every
	 * change and flags the map for redraw.
	 */
	private View.OnClickListener visibilityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (adapter == null) return;
			for (int i=0; i<adapter.items.length; i++) {
				if (adapter.items[i].getGroupId()<=-1) continue;
				adapter.items[i].setShowLabel(! adapter.items[i].getShowLabel());
				TrackDatabase.getInstance().setPointVisible(adapter.items[i].getGroupId(), adapter.items[i].getShowLabel());
			}
			adapter.notifyDataSetChanged();
			MapView.getInstance().redraw = true;
		}
	};
	
	/**
	 * Builds the export document from the database's points rather than from the list; exportTo
	 * runs saveSelection first so the ids are current. A null selectedItemIds includes every
	 * point. Otherwise a point is kept only if a linear search finds its group id in the array.
	 * Returns null when the database has no points, and callers then write nothing.
	 */
	ExportWriter.ExportDocument buildWaypointData(String titl, int[] selectedItemIds) {
		TrackDatabase db = TrackDatabase.getInstance();
		ArrayList<Waypoint> points = db.getPoints(true);
		int waypoints = 0;
		if (points != null) {
			waypoints = points.size();
		}
		if (waypoints <= 0) return null;
		ExportWriter.ExportDocument doc = new ExportWriter.ExportDocument();
		String[] wayPointTypes = App.getContext().getResources().getStringArray(R.array.wptNames);
		for (int i=0; i<waypoints; i++) {
			Waypoint tPt = points.get(i);
			boolean doInsert = (selectedItemIds == null);
			if (! doInsert)
				for (int j = 0; j<selectedItemIds.length; j++) {
					if (selectedItemIds[j] == tPt.getGroupId()) {
						doInsert = true;
						break;
					}
				}
			if (! doInsert) continue;
			ExportWriter.ExportWaypoint wPt = new ExportWriter.ExportWaypoint();
    		wPt.name = tPt.getLabel();
    		wPt.description = tPt.getDescription();
    		wPt.elevation = tPt.getAltitude();
    		wPt.latitude = tPt.getLatitude();
    		wPt.longitude = tPt.getLongitude();
    		wPt.radius = tPt.getAccuracy();
    		wPt.speed = tPt.getSpeedKmh();
    		wPt.time = tPt.getTime();
    		wPt.visible = tPt.getShowLabel();
    		// An icon type outside the wptNames array throws here and is caught, which leaves the
    		// symbol unset for that point.
    		try {wPt.symbol = wayPointTypes[tPt.getIconType()];} catch (Exception e) {}
    		wPt.photoPath = tPt.getCaption();
    		doc.waypoints.add(wPt);
		}
		doc.creator = "TopNav6_Android";
	
		return doc;
	}
	
	/**
	 * Exceptions from opening the options menu are swallowed, so the menu button then does
	 * nothing.
	 */
	public void openMenu() {
		try {super.openOptionsMenu();}
		catch (Exception e) {/* --- ignore ---*/}
	}
	
	/**
	 * The export type selects the format: 0 goes through getTmlFile and exportTml, 1 and 2 through
	 * getKmlFile with exportKml or exportKmz, and 3 through getGpxFile with exportGpx; other
	 * values do nothing. Each case stops silently if no file or no data is available. Otherwise it
	 * shows a centered toast with the outcome and the path and, when shareAfterExport is set,
	 * offers the file through a send chooser.
	 */
	void exportWaypoints(int exportType, String fileName) {
		File shareFile;
		String exportResult;
		Toast errToast;
		Intent feedIntent;
		ExportWriter.ExportDocument doc;
		switch (exportType) {
		case 1:
			shareFile = TrackDatabase.getInstance().getKmlFile(fileName);
			if (shareFile == null) return;
    		doc = buildWaypointData(fileName, selectedIds);
    		if (doc == null) return;
    		exportResult = ExportWriter.exportKml(shareFile, doc, App.getContext(), fileName);
    		// The exporter returns null on success, so any non-null value is reported as a
    		// failure.
    		exportResult = (exportResult == null ? getString(R.string.export_OK) : getString(R.string.export_Failed)) + "\n" + shareFile.getAbsolutePath();
    		errToast = Toast.makeText(getInstance(), exportResult, Toast.LENGTH_LONG);
    		errToast.setGravity(Gravity.CENTER, 0, 0);
    		errToast.show();
    		if (shareAfterExport) {
    			feedIntent = new Intent();
        		feedIntent.setAction(Intent.ACTION_SEND);
        		feedIntent.putExtra(Intent.EXTRA_STREAM,  Uri.fromFile(new File(shareFile.getAbsolutePath()))); 
        		feedIntent.setType("text/plain");
        		getInstance().startActivity(Intent.createChooser(feedIntent, getInstance().getResources().getText(R.string.send_to)));
        	}
			break;
		case 2:
			shareFile = TrackDatabase.getInstance().getKmlFile(fileName);
			if (shareFile == null) return;
    		doc = buildWaypointData(fileName, selectedIds);
    		if (doc == null) return;
    		exportResult = ExportWriter.exportKmz(shareFile, doc, App.getContext(), fileName);
    		exportResult = (exportResult == null ? getString(R.string.export_OK) : getString(R.string.export_Failed)) + "\n" + shareFile.getAbsolutePath();
    		errToast = Toast.makeText(getInstance(), exportResult, Toast.LENGTH_LONG);
    		errToast.setGravity(Gravity.CENTER, 0, 0);
    		errToast.show();
    		if (shareAfterExport) {
    			feedIntent = new Intent();
        		feedIntent.setAction(Intent.ACTION_SEND);
        		feedIntent.putExtra(Intent.EXTRA_STREAM,  Uri.fromFile(new File(shareFile.getAbsolutePath()))); 
        		feedIntent.setType("text/plain");
        		getInstance().startActivity(Intent.createChooser(feedIntent, getInstance().getResources().getText(R.string.send_to)));
        	}
			break;
		case 0:
			shareFile = TrackDatabase.getInstance().getTmlFile(fileName);
			if (shareFile == null) return;
    		doc = buildWaypointData(fileName, selectedIds);
    		if (doc == null) return;
    		exportResult = ExportWriter.exportTml(shareFile, false, true, doc, App.getContext(), fileName);
    		exportResult = (exportResult == null ? getString(R.string.export_OK) : getString(R.string.export_Failed)) + "\n" + shareFile.getAbsolutePath();
    		errToast = Toast.makeText(getInstance(), exportResult, Toast.LENGTH_LONG);
    		errToast.setGravity(Gravity.CENTER, 0, 0);
    		errToast.show();
    		if (shareAfterExport) {
    			feedIntent = new Intent();
        		feedIntent.setAction(Intent.ACTION_SEND);
        		File tmlFile = new File(shareFile.getAbsolutePath());
        		// The photo folder sits beside the written file, under the name given by
        		// photoFolderName.
        		String pixPath = tmlFile.getParent() + "/" + ExportWriter.photoFolderName(tmlFile);
        		boolean useZip = false;
        		// share the file together with its picture folder as one zip, if there is such a folder
        		if ((new File(pixPath)).isDirectory()) {
        			// The zip name drops the last character of the folder path and appends .zip,
        			// so a path ending in "trip_pix/" gives "trip_pix.zip". If zipping does not
        			// succeed, the plain file is shared instead.
        			String zippedName = pixPath.substring(0, pixPath.length() - 1) + ".zip";
        			useZip = FileZipper.zipTwoPaths(tmlFile.getAbsolutePath(), pixPath, zippedName);
        			if (useZip)
        				feedIntent.putExtra(Intent.EXTRA_STREAM,  Uri.fromFile(new File(zippedName))); 
        		}
        		if (! useZip)
        			feedIntent.putExtra(Intent.EXTRA_STREAM,  Uri.fromFile(tmlFile)); 
        		feedIntent.setType("text/plain");
        		getInstance().startActivity(Intent.createChooser(feedIntent, getInstance().getResources().getText(R.string.send_to)));
        	}
			break;
		case 3:
			shareFile = TrackDatabase.getInstance().getGpxFile(fileName);
			if (shareFile == null) return;
    		doc = buildWaypointData(fileName, selectedIds);
    		if (doc == null) return;
    		exportResult = ExportWriter.exportGpx(shareFile, doc, App.getContext());
    		exportResult = (exportResult == null ? getString(R.string.export_OK) : getString(R.string.export_Failed)) + "\n" + shareFile.getAbsolutePath();
    		errToast = Toast.makeText(getInstance(), exportResult, Toast.LENGTH_LONG);
    		errToast.setGravity(Gravity.CENTER, 0, 0);
    		errToast.show();
    		if (shareAfterExport) {
    			feedIntent = new Intent();
        		feedIntent.setAction(Intent.ACTION_SEND);
        		feedIntent.putExtra(Intent.EXTRA_STREAM,  Uri.fromFile(new File(shareFile.getAbsolutePath()))); 
        		feedIntent.setType("text/plain");
        		getInstance().startActivity(Intent.createChooser(feedIntent, getInstance().getResources().getText(R.string.send_to)));
        	}
			break;
		}
	}
	
	/**
	 * Sets the shared anyChecked flag, which onPrepareOptionsMenu reads, even when there is no
	 * list. With a list, every item's flag is set and checkedCount becomes either the full length
	 * or zero.
	 */
	public void setAllChecked(boolean allChecked) {
		anyChecked = allChecked;
		if (adapter == null) return;
		for (int j = 0; j<adapter.items.length; j++) {
			adapter.items[j].setSelected(allChecked);
		}
		adapter.checkedCount = (allChecked ? adapter.items.length : 0);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * saveSelection runs first because the export reads selectedIds.
	 */
	public void exportTo(int exportType, String fileName) {
		saveSelection();
		exportWaypoints(exportType, fileName);
	}
	
	/**
	 * Database errors are swallowed and treated as an empty list, whose header then shows a count
	 * of zero.
	 */
	public void refreshList() {
		ArrayList<Waypoint> dbWayPoints = null;
		try {
			if (TrackDatabase.getInstance() != null)
				dbWayPoints = TrackDatabase.getInstance().getPoints(true);
		} catch (Exception e) {}
		int waypts = (dbWayPoints != null ? dbWayPoints.size() : 0);
		headerText.setText(getString(R.string.waypts_list_heading) + " (" + String.valueOf(waypts) + ")");
		if (waypts > 0) {
			try {
				Waypoint[] wayPoints = new Waypoint[waypts];
				
				// Every point starts selected. Any point whose group id is in the stored hidden
				// list is deselected and counted once, thanks to the break. With five points and
				// two matching hidden ids, checkedCount ends at three.
				int[] hiddenIds = Preferences.getSelectionWpt();
				int excludeCount = 0;
				for (int i=0; i<waypts; i++) {
					dbWayPoints.get(i).setSelected(true);
	    		    int id = dbWayPoints.get(i).getGroupId();
	    		    if (hiddenIds != null) 
	    		    	for (int h=0; h<hiddenIds.length; h++) {
	    		    		if (id != hiddenIds[h]) continue;
	    		    		dbWayPoints.get(i).setSelected(false);
	        		    	excludeCount++;
		    		    	break;
	    		    	}
				}
	    		// anyChecked becomes true if at least one point is still selected after the hidden
	    		// ids are applied.
	    		anyChecked = false;
				for (int i=0; i<waypts; i++) {
					wayPoints[i] = dbWayPoints.get(i);
	    		    if (wayPoints[i].getSelected()) anyChecked = true;
				}
				
				adapter = new WayPointAdapter(this, R.layout.waypt_mng_list_item, wayPoints);
				getListView().setAdapter(adapter);
				adapter.checkedCount = waypts - excludeCount;
			}
			catch (Exception e) {}
		} else {
			// With no points, the adapter is dropped so the other methods return early, and the
			// last waypoint number stored in Preferences is reset to zero.
			getListView().setAdapter(null);
			Preferences.setLastTrackWayPtNo(0);
			adapter = null;
		}
	}
	
	public ListView getListView() {
		return listView;
	}
	
	/**
	 * Filled by saveSelection and read by the export and by the delete confirmation.
	 */
	int[] selectedIds;
	/**
	 * Holds the adapter that was current when the dialog opened, because refreshList replaces
	 * adapter after deletion.
	 */
	private WayPointAdapter dAdapter;
	
	public void confirmDelete() {
		AlertDialog.Builder alert = new AlertDialog.Builder(WayPointsManager.getInstance());
		if (adapter == null) return; 
		dAdapter = adapter;
		
		// No selection and a full selection are both worded as deleting everything, in line with
		// saveSelection, which puts every id into selectedIds when none is selected.
		if (adapter.checkedCount == 0 || adapter.checkedCount == adapter.items.length) {
			alert.setTitle(R.string.warn_wpt_delete_all_Title);
			alert.setMessage(R.string.warn_wpt_delete_all_Message);
		} else if (adapter.checkedCount == 1) {
			// With exactly one selected row, the loop finds that row's label for the message.
			String selectedItemName = "";
			for (int i=0; i<adapter.items.length; i++) {
        		if (adapter.items[i].getSelected())
        			selectedItemName = adapter.items[i].getLabel();
    		}
			alert.setTitle(R.string.warn_wpt_delete_Title);
			alert.setMessage(String.format(getResources().getString(R.string.warn_wpt_delete_Message), selectedItemName));
		} else {
			alert.setTitle(R.string.warn_wpt_delete_N_Title);
			alert.setMessage(String.format(getResources().getString(R.string.warn_wpt_delete_N_Message), adapter.checkedCount));
		}
		
		// Deletes every id in selectedIds, so saveSelection must have run before this dialog;
		// onOptionsItemSelected runs it before calling confirmDelete. The list is then rebuilt
		// from the database and the map redrawn.
		alert.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {  
		public void onClick(DialogInterface dialog, final int whichButton) {
			for (int i=0; i<selectedIds.length; i++) {
				TrackDatabase.getInstance().deletePoint(selectedIds[i]);
			}
			dAdapter.notifyDataSetChanged();
			refreshList();
			MapView.getInstance().redraw = true;
		}});
		
		alert.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, final int whichButton) {
		}});
		alert.show();
	}
	
	/**
	 * Recounts checkedCount from the items' flags, then stores the ids to act on. With ids 4, 7
	 * and 9 and only 7 selected, selectedIds is {7}; with none selected it is {4, 7, 9}.
	 */
	public void saveSelection() {
		if (adapter == null) return; 
		adapter.checkedCount = 0;
	    for (int i=0; i<adapter.items.length; i++)
    		if (adapter.items[i].getSelected()) adapter.checkedCount++;
	    if (adapter.checkedCount < 1) {
	    	selectedIds = new int[adapter.items.length];
			for (int i=0,j=0; i<adapter.items.length; i++, j++)
				selectedIds[j] = adapter.items[i].getGroupId();
	    } else {
	    	selectedIds = new int[adapter.checkedCount];
			for (int i=0,j=0; i<adapter.items.length; i++)
	    		if (adapter.items[i].getSelected()) 
	    			selectedIds[j++] = adapter.items[i].getGroupId();
	    }
	}
	
	/**
	 * Saves the group ids of the unselected points, which refreshList reads back to restore the
	 * selection. The array's size comes from checkedCount, so checkedCount must match the items'
	 * flags. With everything selected nothing is saved (null), and with checkedCount zero every id
	 * is saved.
	 */
	public void storeHiddenIds() {
		if (adapter == null) return;
		int excludedCount = adapter.items.length - adapter.checkedCount;
		int[] hiddenIds = null;
		if (excludedCount < 1)
			hiddenIds = null;
		else {
			hiddenIds = new int[excludedCount];
			int h = 0;
			for (int i=0;i<adapter.items.length; i++)
		    	if (adapter.checkedCount == 0 || ! adapter.items[i].getSelected())
		    		hiddenIds[h++] = adapter.items[i].getGroupId();
		} 
		Preferences.saveSelectionWpt(hiddenIds);
	}
	
	public void showProperties() {
	}
	
    /**
     * Request codes 1024 and 1025 are passed on to the open waypoint dialog's onActivityResult;
     * other codes are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case 1024:
        case 1025:
        	WayPointDialog.instance.onActivityResult(requestCode, resultCode, data);
            break;
        default:
        }
	}
	
	/**
	 * The locale is applied before any layout is inflated. The inflated head layout also contains
	 * the list view and becomes the whole content view, so the list view is fetched from it before
	 * the adapter ever needs it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LocalizedApp.applyLocale(this);
		instance = this;
		LayoutInflater inflater = getLayoutInflater();
		listHeader = inflater.inflate(R.layout.waypt_mng_list_head, null);
		headerText = (TextView) listHeader.findViewById(R.id.txtHeader);
		toggleButton = (ImageButton) listHeader.findViewById(R.id.trackList_track_btn_toggle);
		toggleButton.setOnClickListener(toggleCheckListener);
		visibilityButton = (ImageButton) listHeader.findViewById(R.id.trackList_track_btn_Visible);
		visibilityButton.setOnClickListener(visibilityListener);
		listView = (ListView) listHeader.findViewById(R.id.listViewItems);
		setContentView(listHeader);
	    ImageButton menuButton = ((ImageButton) listHeader.findViewById(R.id.trackList_menu));
	    menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openMenu();
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.mnu_data, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
    	// Hidden ids are saved and selectedIds is refreshed before any action, so import, export
    	// and delete all see the current selection.
    	storeHiddenIds();
		saveSelection();
		switch (item.getItemId()) {
		case R.id.data_prop:
			showProperties();
			break;
		case R.id.mnu_import:
			MapActivity.getInstance().chooseImportFile(this);
			break;
		case R.id.data_export:
			ExportDialog exportDialog = new ExportDialog();
			long createdAt =  PlaceRecord.currentTimeSeconds();
			// The current time in seconds is converted to milliseconds and formatted as a
			// year-to-second stamp, which is passed to the export dialog.
			String nowTxt = new SimpleDateFormat("yyyyMMddHHmmss").format(createdAt * 1000L);
			exportDialog.setConfirmListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Integer tag = (Integer) v.getTag();
					// bit 1 requests sharing, bits 8..15 hold the export type
					shareAfterExport = ((tag & 2) == 2);
					EditText nameText = (EditText) v.findViewById(R.id.editTextFName);
					// A tag of 0x0302 sets sharing and gives export type 3, the GPX branch of
					// exportWaypoints.
					exportTo((tag >> 8) & 0xff, nameText.getText().toString());
				}
			});
			exportDialog.show(this, nowTxt);
			break;
		case R.id.data_set_check:
			setAllChecked(true);
			break;
		case R.id.data_set_uncheck:
			setAllChecked(false);
			break;
		case R.id.data_delete:
			confirmDelete();
			break;
		default:
		    result = super.onOptionsItemSelected(item);
		    break;
	    } 
		return result;
	}
	
	/**
	 * Saving the hidden ids here lets refreshList in onResume restore the same selection.
	 */
	@Override
	public void onPause() {
		super.onPause();
    	storeHiddenIds();
	}
	
	/**
	 * Menu entries are shown by position. Some need a list, the entries at positions 3 and 4 are
	 * mutually exclusive on anyChecked, and the first entry is renamed and hidden.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean anyItems = (adapter != null);
		boolean anyWayPoints = anyItems && adapter.items != null && adapter.items.length > 0;
		menu.getItem(0).setTitle(getResources().getString(R.string.titleSaveWayPt));
		menu.getItem(0).setVisible(false);
		menu.getItem(1).setVisible(true);
		menu.getItem(2).setVisible(anyItems);
		menu.getItem(3).setVisible(anyWayPoints && ! anyChecked);
		menu.getItem(4).setVisible(anyWayPoints && anyChecked);
		menu.getItem(5).setVisible(anyItems);
		menu.getItem(6).setVisible(false);
		return true;
	}
	
	/**
	 * Rebuilds the list from the database each time the screen returns, which also picks up edits,
	 * imports and deletions.
	 */
	@Override
	public void onResume() {
		super.onResume();
		refreshList();
	}
}
