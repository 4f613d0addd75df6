/*
 * Shows each string beside an icon taken from a parallel array of drawable resource ids, with one
 * preselected row checked. getView indexes iconIds by position, so it needs at least as many
 * entries as there are strings.
 */
package sollerix.toponavigator.maps;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

public class IconListAdapter extends ArrayAdapter<CharSequence> {
	
	private int selectedIndex = 0;
	private int[] iconIds = null;
	
	public IconListAdapter(Context context,
			int textViewResourceId, CharSequence[] strings, int[] iconIds, int selectedItem) {
		
		super(context, textViewResourceId, strings);

		selectedIndex = selectedItem;		
		this.iconIds = iconIds;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates a new row on every call and ignores convertView, so only the selected position
		// is ever checked. The cast requires the adapter's context to be an Activity.
		View view = ((Activity) getContext()).getLayoutInflater().inflate(
				R.layout.listitem, parent, false);

		ImageView imageView = (ImageView) view.findViewById(R.id.image);
		imageView.setImageResource(iconIds[position]);
		
		CheckedTextView ctv = (CheckedTextView) view.findViewById(R.id.check);
		ctv.setText(getItem(position));

		if ( position == selectedIndex )
			ctv.setChecked(true);
		
		return view;
	}
	
}
