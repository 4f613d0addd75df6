/*
 * Loads the saved rows of the items table for one point id into a list of HerrcoItem and serves
 * that list to a ListView. The constructor reads everything at once and then closes the cursor.
 * After that, addItem, removeAt and removeItem change only the in-memory list and refresh the
 * view; nothing is written back here. getView picks a left or right row layout from each item's
 * position, then sets the row's icons from the item's bin type, fill level, cleanliness, quality
 * and damage flags.
 */
package sollerix.toponavigator.maps.herrco;

import sollerix.toponavigator.maps.R;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

public class BinListAdapter extends BaseAdapter {
	
	/**
	 * Backs the rows and is also returned as-is by getItems, so a caller that changes the returned
	 * list changes what the adapter shows.
	 */
	private ArrayList<HerrcoItem> items;
	private LayoutInflater inflater;

	public BinListAdapter(Context context, long pointId) {
		super();
		inflater = LayoutInflater.from(context);
		items = new ArrayList<HerrcoItem>();
		
		SQLiteDatabase db = HerrcoTrackDatabase.getInstance().getReadableDatabase(); 
		// Rows come back sorted by the pointer column, so the list, and therefore the row order,
		// follows that column.
		Cursor cursor = db.rawQuery("select * from items where point_id = " + pointId + " order by pointer", null);
		
		while(cursor.moveToNext()) {
			HerrcoItem item = new HerrcoItem();
			item.setPointId(cursor.getLong(cursor.getColumnIndex("point_id")));
			item.setPointer(cursor.getInt(cursor.getColumnIndex("pointer")));
			// bin_type and direction are stored as plain integers and turned back into enum values
			// here.
			item.setBinType(HerrcoItem.BinTypeEnum.fromCode(cursor.getInt(cursor.getColumnIndex("bin_type"))));
			item.setPosition(HerrcoItem.PositionEnum.fromValue(cursor.getInt(cursor.getColumnIndex("direction"))));
			// The column and setter names differ: clean feeds cleanliness, complete feeds quantity
			// and quality feeds bins. Keep this mapping in step with ItemsTableSchema and with the
			// setters in PointDetailsDialog.
			item.setCleanliness(cursor.getInt(cursor.getColumnIndex("clean")));
			item.setQuantity(cursor.getInt(cursor.getColumnIndex("complete")));
			item.setBins(cursor.getInt(cursor.getColumnIndex("quality")));
			
			// A damage flag counts as set only when the stored number is exactly 1; a stored 0 or
			// 2 both give false.
			item.setDamageBody(cursor.getInt(cursor.getColumnIndex("dam_body")) == 1);
			item.setDamageCap(cursor.getInt(cursor.getColumnIndex("dam_cap")) == 1);
			item.setDamageHinge(cursor.getInt(cursor.getColumnIndex("dam_hidge")) == 1);
			item.setDamageLever(cursor.getInt(cursor.getColumnIndex("dam_lever")) == 1);
			item.setDamageStick(cursor.getInt(cursor.getColumnIndex("dam_stick")) == 1);
			item.setDamageWheel(cursor.getInt(cursor.getColumnIndex("dam_wheel")) == 1);
			
			items.add(item);
		}
		
		// Every row has already been copied into items at this point, so the list stays usable
		// after the cursor is closed.
		cursor.close();
		db.close();
	}

	public ArrayList<HerrcoItem> getItems() {
		return items;
	}
	
	/**
	 * Removes by list index; an index outside the list makes the ArrayList throw.
	 */
	public void removeAt(int position) {
		items.remove(position);
		super.notifyDataSetChanged();
	}

	public void addItem(HerrcoItem item) {
		items.add(item);		
		super.notifyDataSetChanged();
	}
	
	/**
	 * Matches by uuid, not by object identity, and removes only the first match. If nothing
	 * matches, the list and the view are left unchanged.
	 */
	public void removeItem(HerrcoItem item) {
		int index = -1;
		for(int i = 0; i < items.size(); i++) {
			if(items.get(i).getUuid().equals(item.getUuid())) {
				index = i;
				break;
			}
		}
		
		if(index >= 0) {
			removeAt(index);
		}		
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the row index, so ids shift after a removal.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HerrcoItem item = items.get(position);
		View view = convertView;
		
		// reuse the row only when it was inflated for the same item (left/right layouts differ)
		if(view == null || !((String)view.getTag()).equals(item.getUuid())) {
			
			if(item.getPosition() == HerrcoItem.PositionEnum.Left) {
				view = inflater.inflate(R.layout.herrco_list_item_left, null);
			}
			else {
				view = inflater.inflate(R.layout.herrco_list_item_right, null);
			}
			
			// Stores the uuid so that the check above can tell, on the next reuse, which item this
			// row was built for.
			view.setTag(item.getUuid());
		}
						
		// Organic rows skip all the icon setup below and show their layout as inflated; every
		// other type gets the blue bin color and the detail icons.
		if(item.getBinType() != HerrcoItem.BinTypeEnum.Organic) {
			
			((ImageView)view.findViewById(R.id.imgBinColor)).setImageResource(R.drawable.ic_recycle_bin_blue);
			
			ImageView icon = (ImageView)view.findViewById(R.id.imgBinType);
			icon.setVisibility(View.VISIBLE);
			
			// All, and any type not listed, falls through to the generic "all" icon.
			switch(item.getBinType()) {
				case Paper:
					icon.setImageResource(R.drawable.ic_bin_type_paper);
					break;
				case Glass:
					icon.setImageResource(R.drawable.ic_bin_type_glass);
					break;
				case Plastic:
					icon.setImageResource(R.drawable.ic_bin_type_plastic);
					break;
				case Metal:
					icon.setImageResource(R.drawable.ic_bin_type_metal);
					break;
				case Other:
					icon.setImageResource(R.drawable.ic_bin_type_other);
					break;
				default:
					icon.setImageResource(R.drawable.ic_bin_type_all);
					break;
			}
						
			icon = (ImageView)view.findViewById(R.id.imgBimComplete);
			icon.setVisibility(View.VISIBLE);
			
			// Fill level 0 to 3 uses the same numbering as setComplete in PointDetailsDialog: 1
			// shows 2_3, 2 shows 3_3, 3 shows 4_3, and 0 or any other value shows 1_3.
			switch(item.getQuantity()) {
				case 1:
					icon.setImageResource(R.drawable.ic_bin_complete_2_3);
					break;
				case 2:
					icon.setImageResource(R.drawable.ic_bin_complete_3_3);
					break;
				case 3:
					icon.setImageResource(R.drawable.ic_bin_complete_4_3);
					break;
				default:
					icon.setImageResource(R.drawable.ic_bin_complete_1_3);
					break;			
			}			
			
			icon = (ImageView)view.findViewById(R.id.imgBinClean);
			icon.setVisibility(View.VISIBLE);
			
			// Only 0 counts as clean; any other value shows the dirty icon.
			switch(item.getCleanliness()) {
				case 0:
					icon.setImageResource(R.drawable.ic_bin_clean);
					break;
				default:
					icon.setImageResource(R.drawable.ic_bin_dirty);
					break;			
			}
			
			icon = (ImageView)view.findViewById(R.id.imgBinQuality);
			icon.setVisibility(View.VISIBLE);
			
			// Values below 2, including an unset 0, show plus; 2 shows medium; anything above 2
			// shows minus.
			if(item.getBins() < 2) {
				icon.setImageResource(R.drawable.ic_bin_quality_plus);
			}
			else if(item.getBins() == 2) {
				icon.setImageResource(R.drawable.ic_bin_quality_medium);
			}
			else {
				icon.setImageResource(R.drawable.ic_bin_quality_minus);
			}
			
			// GONE rather than INVISIBLE, so an unset damage icon takes no space in the row.
			view.findViewById(R.id.imgDamageBody).setVisibility(item.getDamageBody() ? View.VISIBLE : View.GONE);
			view.findViewById(R.id.imgDamageHidge).setVisibility(item.getDamageHinge() ? View.VISIBLE : View.GONE);
			view.findViewById(R.id.imgDamageCap).setVisibility(item.getDamageCap() ? View.VISIBLE : View.GONE);
			view.findViewById(R.id.imgDamageLever).setVisibility(item.getDamageLever() ? View.VISIBLE : View.GONE);
			view.findViewById(R.id.imgDamageStick).setVisibility(item.getDamageStick() ? View.VISIBLE : View.GONE);
			view.findViewById(R.id.imgDamageWheel).setVisibility(item.getDamageWheel() ? View.VISIBLE : View.GONE);			
		}
		
		return view;
	}

}
