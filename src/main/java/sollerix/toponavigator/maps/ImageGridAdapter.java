/*
 * Supplies a grid of place images. Each cell is an ImageView whose drawable is looked up from the
 * PlaceInfo name, painted cyan when that place is checked and white otherwise. A shared click
 * listener reads the tapped PlaceInfo from the view tag and clears every checked flag before
 * setting the tapped one. It then records that item's index and search key as the selection and
 * asks the grid to rebind, so getView draws the new highlight on its next pass.
 */
package sollerix.toponavigator.maps;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

public class ImageGridAdapter extends BaseAdapter {
	/**
	 * These start as 0 and empty and change only when a cell is clicked, so a PlaceInfo passed in
	 * already checked does not update them.
	 */
	public int selectedIndex = 0;
	public String selectedValue = "";
	protected Context context;
	protected PlaceInfo [] items;
	protected GridView gridView;
	private View.OnClickListener itemClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				ImageGridAdapter adapter = ImageGridAdapter.this;
				PlaceInfo item = (PlaceInfo)v.getTag();
				if (item != null) {
					for(int i = 0; i < adapter.items.length; ++i)
						adapter.items[i].checked = false;
					// item.index is used as the array slot, so each PlaceInfo's index must equal
					// its position in items.
					adapter.items[item.index].checked = true;
					adapter.selectedIndex = item.index;
					adapter.selectedValue = item.searchKey;
					adapter.notifyDataSetChanged();
					adapter.gridView.focusSearch(v, View.FOCUS_UP);
				}
			}
	};
	public ImageGridAdapter(Context context, int textViewResourceId,PlaceInfo [] items, GridView grid) {
		this.items = items;
		this.context = context;	
		gridView = grid;
	}
	public PlaceInfo getItemAt(int index) {
		if (index >= 0 && index < items.length) 
			return items[index];
		return null;
	}
	@Override
	public int getCount() {
		return items.length;
	}
	@Override
	public Object getItem(int position) {
		return getItemAt(position);
	}
	@Override
	public long getItemId(int position) {
		if (position >= 0 && position < items.length) 
			return items[position].index;
		return -1;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView view;
        if (convertView == null) {  // if it's not recycled, initialize some attributes
        	view = new ImageView(context);
            view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
            view.setScaleType(ImageView.ScaleType.CENTER);
            view.setPadding(8, 8, 8, 8);
        } else {
            view = (ImageView) convertView;
        }
		PlaceInfo item = items[position];
		Resources res = context.getResources();
	    String packageName = context.getPackageName();
        // MapActivity.fileBaseName turns the place name into the drawable name looked up in this
        // package's resources.
        int resId = res.getIdentifier(MapActivity.fileBaseName(item.name), "drawable", packageName);  
		view.setImageResource(resId);
		
		view.setSelected(item.checked);
		if (item.checked) {
			// The grid's selection is moved to the checked cell each time that cell is bound.
			gridView.setSelection(position);
		}
		view.setBackgroundColor(item.checked ? Color.CYAN : Color.WHITE);
		view.setTag(item);
		view.setOnClickListener(itemClickListener);
		return view;
	}
}
