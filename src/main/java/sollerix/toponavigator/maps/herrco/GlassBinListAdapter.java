/*
 * Backs a list of glass bin items for one point. The constructor reads that point's rows from the
 * items table in pointer order and merges them into entries. Add and remove calls keep that merged
 * form and then refresh the list. mergeItem folds an item into the first entry of the same bin
 * type and bin count whose quantity would stay at most 9. getView shows an icon chosen by the bin
 * count, with the quantity beside it.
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
import android.widget.TextView;

import java.util.ArrayList;

public class GlassBinListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private ArrayList<HerrcoItem> items;
	
	public GlassBinListAdapter(Context context, long pointId) {
		inflater = LayoutInflater.from(context);
		items = new ArrayList<HerrcoItem>();
		
		SQLiteDatabase db = HerrcoTrackDatabase.getInstance().getReadableDatabase();
		// Rows come back in pointer order, so each merged entry keeps the place of its first row.
		String where = " where point_id = " + pointId + " order by pointer";
		
		// read the existing items from the database
		Cursor c = db.rawQuery("select * from items" + where, null);
		// Column indexes are looked up once, before the row loop.
		int pointIdIdx = c.getColumnIndex("point_id");
		int pointerIdx = c.getColumnIndex("pointer");
		int binTypeIdx = c.getColumnIndex("bin_type");
		int directionIdx = c.getColumnIndex("direction");
		int cleanIdx = c.getColumnIndex("clean");
		int completeIdx = c.getColumnIndex("complete");
		int qualityIdx = c.getColumnIndex("quality");
		int damBodyIdx = c.getColumnIndex("dam_body");
		int damCapIdx = c.getColumnIndex("dam_cap");
		int damHidgeIdx = c.getColumnIndex("dam_hidge");
		int damLeverIdx = c.getColumnIndex("dam_lever");
		int damStickIdx = c.getColumnIndex("dam_stick");
		int damWheelIdx = c.getColumnIndex("dam_wheel");
		
		while (c.moveToNext()) {
			HerrcoItem item = new HerrcoItem();
			item.setPointId(c.getLong(pointIdIdx));
			item.setPointer(c.getInt(pointerIdx));
			item.setBinType(HerrcoItem.BinTypeEnum.fromCode(c.getInt(binTypeIdx)));
			item.setPosition(HerrcoItem.PositionEnum.fromValue(c.getInt(directionIdx)));
			item.setCleanliness(c.getInt(cleanIdx));
			item.setQuantity(c.getInt(completeIdx));
			item.setBins(c.getInt(qualityIdx));
			// Damage flags are stored as integers; only 1 counts as true, any other value as
			// false.
			item.setDamageBody(c.getInt(damBodyIdx) == 1); 
			item.setDamageCap(c.getInt(damCapIdx) == 1);
			item.setDamageHinge(c.getInt(damHidgeIdx) == 1);
			item.setDamageLever(c.getInt(damLeverIdx) == 1);
			item.setDamageStick(c.getInt(damStickIdx) == 1);
			item.setDamageWheel(c.getInt(damWheelIdx) == 1);
			
			// Rows pass through mergeItem, so two rows of the same type and bin count with
			// quantities 4 and 3 load as one entry of 7.
			mergeItem(item);
		}
		c.close();

		db.close();
	}
	
	public ArrayList<HerrcoItem> getItems() {
		return items;
	}
	
	/**
	 * With all set, the whole entry goes. Otherwise its quantity drops by one, for example 3
	 * becomes 2, and an entry at 1 or less is removed.
	 */
	public void removeAt(int index, boolean all) {
		HerrcoItem item = items.get(index);
		
		if (all) {
			items.remove(index);
		} else {
			int quantity = item.getQuantity();
			if (quantity > 1) {
				quantity--;
				item.setQuantity(quantity);
			} else {
				items.remove(index);
			}
		}
		// Tells the attached list view to redraw after either removal path.
		super.notifyDataSetChanged();
	}
	
	public void addItem(HerrcoItem item) {
		mergeItem(item);
		super.notifyDataSetChanged();
	}
	
	/**
	 * Only the first matching entry takes the quantity, and newItem itself is not kept. For
	 * example, 7 plus 2 makes 9 and merges, while 7 plus 3 would make 10, so newItem is added as
	 * its own entry.
	 */
	public void mergeItem(HerrcoItem newItem) {
		boolean merged = false;
		// find any existing bin of this type with space for more
		for (HerrcoItem item: items) {
			if (item.getBinType() == newItem.getBinType()
					&& item.getBins() == newItem.getBins()
					&& item.getQuantity() + newItem.getQuantity() <= 9) {
				item.setQuantity(item.getQuantity() + newItem.getQuantity());
				merged = true;
				break;
			}
		}
		if (!merged) {
			items.add(newItem);
		}
	}
	
	/**
	 * Matches by uuid rather than by reference, and does nothing when no entry matches.
	 */
	public void removeItem(HerrcoItem remove) {
		int idx = -1;
		for (int i=0; i < items.size(); i++) {
			HerrcoItem item = items.get(i);
			if (item.getUuid().equals(remove.getUuid())) {
				idx = i;
				break;
			}
		}
		if (idx >= 0) {
			removeAt(idx, true);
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
		// The id is the position, so ids shift after a removal.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HerrcoItem item = items.get(position);
		View v = convertView;
		// A recycled row is reused only when its tag equals this item's uuid. Otherwise a new row
		// is inflated and tagged, so the cast assumes every tag was set here.
		if (v == null || !(((String) v.getTag())).equals(item.getUuid())) {
			v = inflater.inflate(R.layout.herrco_list_item_glass, null);
			v.setTag(item.getUuid());
		}
		
		ImageView view = (ImageView) v.findViewById(R.id.imgType);
		// Bin counts of 2 and 3 get their own icons; any other count shows the one-bin icon.
		int resId = R.drawable.ic_bin_glass_1;
		if (item.getBins() == 2) {
			resId = R.drawable.ic_bin_glass_2;
		} else if (item.getBins() == 3) {
			resId = R.drawable.ic_bin_glass_3;
		}
		view.setImageResource(resId);
		TextView txtCount = (TextView) v.findViewById(R.id.txtCount);
		txtCount.setText(Integer.toString(item.getQuantity()));
		return v;
	}
}
