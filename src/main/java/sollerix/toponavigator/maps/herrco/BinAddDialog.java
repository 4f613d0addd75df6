/*
 * Shows a full-screen dialog where the user builds a list of glass bins for one point and then
 * hands that list to a BinResultListener. The three add images each append a custom glass item
 * with quantity 1 and 1, 2 or 3 colours. Tapping a row asks for confirmation before removing it.
 * OK refuses an empty list; otherwise it reports the items through onSave, or through
 * onSaveWithTrack when a track was preselected, and closes. The adapter is created in onCreate, so
 * the add, delete and save paths all depend on onCreate having run first.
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

public class BinAddDialog extends Dialog implements PointDetailsDialog.PointDetailsListener {

	private BinResultListener listener;
	private Context context;
	private long pointId;
	/**
	 * Zero means no track was preselected, and saveBins then calls onSave; any other value routes
	 * the result through onSaveWithTrack along with this id.
	 */
	private long preselectedId;
	
	private GlassBinListAdapter adapter;
	
	protected BinAddDialog(Context context, BinResultListener listener,
			long pointId, long preselectedId) {
		// The dialog uses the full-screen black theme instead of the default floating dialog
		// frame.
		super(context, android.R.style.Theme_Black);
		this.context = context;
		this.listener = listener;
		this.pointId = pointId;
		this.preselectedId = preselectedId;
	}

	/**
	 * Rows with quantity 1 get a plain yes/no prompt. For larger quantities the user chooses
	 * between removing the whole row ("all", removeBin with true) and removing only one unit
	 * ("one", removeBin with false).
	 */
	private void confirmDelete(final int index) {
		// The list holds HerrcoItem objects, so the adapter's untyped item is cast back to that
		// type.
		HerrcoItem item = (HerrcoItem) adapter.getItem(index);
		// if there is only one bin there, don't ask which to delete
		if (item.getQuantity() == 1) {
			// confirm delete (all) since there are only one
			AlertDialog.Builder delete = new AlertDialog.Builder(context);
			delete.setTitle(context.getString(R.string.app_name));
			delete.setMessage(context.getString(R.string.herrco_delete_bin));
			delete.setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					removeBin(index, true);
				}
			});
			delete.setNegativeButton(R.string.label_no, null);
			delete.create().show();
		} else {
			// ask whether to delete all bins or only one
			AlertDialog.Builder dialog = new AlertDialog.Builder(context);
			dialog.setTitle(context.getString(R.string.app_name));
			dialog.setMessage(context.getString(R.string.herrco_msg_delete_glass));
			dialog.setNeutralButton(R.string.label_all, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					removeBin(index, true);
				}
			});
			dialog.setPositiveButton(R.string.label_one, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					removeBin(index, false);
				}
			});
			dialog.setNegativeButton(R.string.label_no, null);
			dialog.create().show();
		}
	}
	
	private void removeBin(int index, boolean all) {
		adapter.removeAt(index, all);
	}
	
	private void saveBins() {
		ArrayList<HerrcoItem> items = adapter.getItems();
		// With an empty list the dialog only shows a message and stays open, so the listener is
		// not called.
		if (items.size() == 0) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(context);
			dialog.setTitle(context.getString(R.string.app_name));
			dialog.setMessage(context.getString(R.string.herrco_msg_no_bin));
			dialog.setPositiveButton(R.string.label_yes, null);
			dialog.create().show();
		} else {
			if (listener != null) {
				if (preselectedId == 0) {
					listener.onSave(items, pointId);
				} else {
					listener.onSaveWithTrack(items, pointId, preselectedId);
				}
			}
			// The dialog closes only after the listener has received the items.
			super.dismiss();
		}
	}
	
	private void addBin(int glassColors) {
		HerrcoItem item = new HerrcoItem();
		item.setPosition(HerrcoItem.PositionEnum.None);
		item.setBinType(HerrcoItem.BinTypeEnum.GlassCustom);
		item.setBins(glassColors);
		item.setQuantity(1);
		adapter.addItem(item);
	}
	
	private void cancelBins() {
		if (listener != null) {
			// Cancel still passes the current items, so the caller can see what was added before
			// the user backed out.
			listener.onCancel(adapter.getItems(), pointId);
		}
		super.dismiss();
	}
	
	/**
	 * Closing the details dialog without changes leaves the list as it is.
	 */
	@Override
	public void onCancel() {
	}

	@Override
	public void onDelete(HerrcoItem item) {
		adapter.removeItem(item);
	}

	@Override
	public void onSave(HerrcoItem item, boolean edited) {
		// An edited item is already in the list and only needs a redraw; a new item is appended.
		if (edited) {
			adapter.notifyDataSetChanged();
		} else {
			adapter.addItem(item);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.herrco_point_glass);
		super.setTitle(R.string.herrco_bin_add);
		super.findViewById(R.id.imgAdd1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addBin(1);
			}
		});
		super.findViewById(R.id.imgAdd2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addBin(2);
			}
		});
		super.findViewById(R.id.imgAdd3).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addBin(3);
			}
		});
		super.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveBins();
			}
		});
		super.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelBins();
			}
		});

		adapter = new GlassBinListAdapter(context, pointId);
		
		ListView list = (ListView) super.findViewById(R.id.list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The row position is used as the adapter index.
				confirmDelete(position);
			}
		});
		list.setAdapter(adapter);
		// The back key cannot close the dialog, so it only ends through btnOk or btnCancel.
		super.setCancelable(false);
	}

	public interface BinResultListener {
		public void onSave(ArrayList<HerrcoItem> items, long pointId);
		public void onSaveWithTrack(ArrayList<HerrcoItem> items, long pointId, long preselectedTrackId);
		public void onCancel(ArrayList<HerrcoItem> items, long pointId);
	}
}
