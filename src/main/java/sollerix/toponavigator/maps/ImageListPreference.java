/*
 * Extends a list preference so that its dialog shows an icon beside each entry. The constructor
 * resolves the icons once into drawable resource ids. onPrepareDialogBuilder then hands those ids,
 * the entries and the index of the stored value to IconListAdapter.
 */
package sollerix.toponavigator.maps;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class ImageListPreference extends ListPreference
{
	private int[] resourceIds = null;
	
	public ImageListPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImageListPreference);
		final int lastIndex = a.getIndexCount() - 1;
		// The last styled attribute must name a string array of image paths.
		String[] images = context.getResources().getStringArray(a.getResourceId(lastIndex, -1));
		resourceIds = new int[images.length];
		for (int i = 0; i < images.length; i++)
		{
			// Keeps the text between the last '/' and the last '.', so "res/drawable/icon_a.png"
			// becomes "icon_a". Each entry needs a '.' after its last '/', and a name with no
			// matching drawable gets id 0.
			String name = images[i].substring(images[i].lastIndexOf('/') + 1, images[i].lastIndexOf('.'));
			resourceIds[i] = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
		}
		a.recycle();
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) 
	{
		SharedPreferences pref = this.getSharedPreferences();
		String key = this.getKey();
		// A stored value that is not among the entry values gives index -1 from findIndexOfValue.
		String value = pref.getString(key, "0");
		int i = findIndexOfValue(value); 
		IconListAdapter adapter = new IconListAdapter (getContext(), R.layout.listitem, getEntries(), resourceIds, i);
		builder.setAdapter (adapter, this);
		super.onPrepareDialogBuilder(builder);
	}

}
