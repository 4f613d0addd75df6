/*
 * Full-screen dialog that lists the bins recorded for one point and lets the user add, edit or
 * remove them before confirming. onCreate builds a BinListAdapter from the database. The dialog
 * then acts as the PointDetailsListener for every details dialog it opens, so saved or deleted
 * items flow back into that same adapter. OK passes the list to the BinListListener, using the
 * track variant unless trackId is 0. Cancel passes the current list to onCancel. Both then dismiss
 * the dialog.
 */
package sollerix.toponavigator.maps.herrco;

import sollerix.toponavigator.maps.R;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

public class BinListDialog extends Dialog implements PointDetailsDialog.PointDetailsListener {
	
	private Context context;
	private BinListListener listener;
	private long pointId;
	/**
	 * A value of 0 means no track; confirm uses it to choose between onSave and onSaveWithTrack.
	 */
	private long trackId;
	/**
	 * Stays null until onCreate runs; every handler that uses it is also attached in onCreate.
	 */
	private BinListAdapter adapter;	
	
	protected BinListDialog(Context context, BinListListener listener, long pointId, long trackId) {
		super(context, android.R.style.Theme_Black);
		this.context = context;
		this.listener = listener;
		this.pointId = pointId;
		this.trackId = trackId;
	}
	
	private void onBinClick(final int position) {
		
		// position is the ListView row index, which equals the adapter list index.
		final HerrcoItem item = (HerrcoItem)adapter.getItem(position);
		
		// organic bins have no details to edit, they can only be removed
		if(item.getBinType() == HerrcoItem.BinTypeEnum.Organic) {
						
			AlertDialog.Builder dialog = new AlertDialog.Builder(context);
			dialog.setTitle(context.getString(R.string.app_name));
			dialog.setMessage(context.getString(R.string.herrco_delete_bin));
			dialog.setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Removes by the index that was clicked.
					removeBin(position);
				}
			});
			dialog.setNegativeButton(R.string.label_no, null);
			
			dialog.create().show();
		}
		else {
			// Other bin types open the details dialog in edit mode (showDelete true), which comes
			// back as onSave with edited true.
			editBin(item);
		}
	}
	
	@Override
	public void onCancel() {
	}

	@Override
	public void onDelete(HerrcoItem item) {
		adapter.removeItem(item);
	}

	@Override
	public void onSave(HerrcoItem item, boolean edited) {
		if(edited) {
			adapter.notifyDataSetChanged();
		}
		else {
			adapter.addItem(item);
		}
	}
		
	private void addBin(HerrcoItem.PositionEnum position, HerrcoItem.BinTypeEnum binType) {
		HerrcoItem item = new HerrcoItem();
		item.setPosition(position);
		item.setBinType(binType);
		
		// Organic bins carry no details and are added at once. Other types open the details form
		// first only under the BlueFull license; otherwise they are added with default values.
		if(binType == HerrcoItem.BinTypeEnum.Organic) {
			adapter.addItem(item);
		}
		else {
			if(HerrcoLicense.getLicenseType() == HerrcoLicense.LicenseTypeEnum.BlueFull) {
				PointDetailsDialog dialog = new PointDetailsDialog(context, this, item, false);
				dialog.show();
			}
			else {
				adapter.addItem(item);
			}
		}
	}

	private void confirm() {
		ArrayList<HerrcoItem> items = adapter.getItems();
		// With no bins, the dialog shows a message and stays open, and the listener is not called.
		if(items.size() == 0) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(context);
			dialog.setTitle(context.getString(R.string.app_name));
			dialog.setMessage(context.getString(R.string.herrco_msg_no_bin));
			dialog.setPositiveButton(R.string.label_yes, null);			
			dialog.create().show();			
		}
		else {
			if(listener != null) {
				if(trackId == 0) {
					listener.onSave(items, pointId);
				}
				else {
					listener.onSaveWithTrack(items, pointId, trackId);
				}
			}			
			// Dismisses only after the listener has the list, so the listener sees it before the
			// dialog closes.
			super.dismiss();
		}
	}
	
	private void discard() {
		if(listener != null) {
			// Hands over the list as it stands, including any additions, removals and edits made
			// while the dialog was open.
			listener.onCancel(adapter.getItems(), pointId);
		}
		super.dismiss();		
	}
	
	private void removeBin(int position) {
		adapter.removeAt(position);
	}
	
	private void editBin(HerrcoItem item) {
		PointDetailsDialog dialog = new PointDetailsDialog(context, this, item, true);
		dialog.show();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.herrco_point);
		super.setTitle(R.string.herrco_bin_add);
		
		super.findViewById(R.id.imgLeftBlue).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The blue buttons add a bin of type All; under BlueFull the details form can then
				// change the type.
				addBin(HerrcoItem.PositionEnum.Left, HerrcoItem.BinTypeEnum.All);
			}
		});
		
		super.findViewById(R.id.imgRightBlue).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				addBin(HerrcoItem.PositionEnum.Right, HerrcoItem.BinTypeEnum.All);
			}
		});
		
		// Under the Blue license the organic frame is hidden and its buttons never get handlers.
		if(HerrcoLicense.getLicenseType() == HerrcoLicense.LicenseTypeEnum.Blue) {
			super.findViewById(R.id.frameBinsGreen).setVisibility(View.GONE);			
		}
		else {
			super.findViewById(R.id.imgLeftGreen).setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					addBin(HerrcoItem.PositionEnum.Left, HerrcoItem.BinTypeEnum.Organic);
				}
			});
			
			super.findViewById(R.id.imgRightGreen).setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					addBin(HerrcoItem.PositionEnum.Right, HerrcoItem.BinTypeEnum.Organic);
				}
			});
		}
		
		super.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				confirm();
			}
		});
		
		super.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				discard();		
			}
		});
		
		adapter = new BinListAdapter(context, pointId);
		
		ListView list = (ListView)super.findViewById(R.id.lstBins);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onBinClick(position);
			}
		});
		list.setAdapter(adapter);
		
		// The back key does not close the dialog, so it can close only through confirm or discard.
		super.setCancelable(false);
	}
	
	public interface BinListListener {
		public void onSave(ArrayList<HerrcoItem> items, long pointId);
		public void onSaveWithTrack(ArrayList<HerrcoItem> items, long pointId, long trackId);
		public void onCancel(ArrayList<HerrcoItem> items, long pointId);
	}
}
