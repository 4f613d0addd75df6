/*
 * Displays a TrackList in a ListView. Each row shows the track's date and time, its green and blue
 * bin counts, and check and visibility icons. Tapping an icon flips that flag on the Track object
 * itself, redraws the list, and then notifies the optional TrackListener. One Calendar and one
 * NumberFormat are shared by every row and reset before each use.
 */
package sollerix.toponavigator.maps.herrco;

import sollerix.toponavigator.maps.R;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TrackListAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private TrackList tracks;
	private Calendar calendar;
	private NumberFormat numberFormat;
	private boolean showDayName;
	private TrackListener listener;
	
	public TrackListAdapter(Context context, TrackList tracks) {
		this.inflater = LayoutInflater.from(context);
		this.tracks = tracks;
		this.context = context;
		this.calendar = Calendar.getInstance();
		// UK grouping with no fraction digits shows counts as whole numbers; for example, 1234
		// renders as "1,234".
		this.numberFormat = NumberFormat.getInstance(Locale.UK);
		this.numberFormat.setMinimumFractionDigits(0);
		this.numberFormat.setMaximumFractionDigits(0);
		// The weekday name relies on Calendar.getDisplayName, which exists only from API level 9,
		// so older devices show just the date and time.
		this.showDayName = Build.VERSION.SDK_INT > 8;
	}

	private void toggleChecked(Track track) {
		track.setChecked(track.isChecked() != true);
		// The list is redrawn before the listener runs, so the icon already reflects the new
		// state.
		super.notifyDataSetChanged();
		if (listener != null) {
			listener.onTrackCheckChanged(track);
		}
	}
	
	private void toggleVisible(Track track) {
		track.setVisible(track.isVisible() != true);
		super.notifyDataSetChanged();
		if (listener != null) {
			listener.onTrackVisibilityChanged(track);
		}
	}
	
	public void setListener(TrackListener listener) {
		this.listener = listener;
	}
	
	@Override
	public int getCount() {
		return tracks.size();
	}

	@Override
	public Object getItem(int position) {
		return tracks.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The item id is just the position, not a database id.
		return position;
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Track track = tracks.get(position);
		View v = convertView;
		// A recycled row is reused, and every field below is overwritten so that nothing from its
		// previous track remains.
		if (v == null) {
			v = inflater.inflate(R.layout.herrco_track_item, null);
		}
		calendar.setTimeInMillis(track.getTime());
		Date date = calendar.getTime();
		String name = "";
		if (showDayName) {
			// With the day name the text looks like weekday, then the long date, then ", " and the
			// time.
			name += calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault()) + " ";
		}
		name += DateFormat.getLongDateFormat(context).format(date);
		name += ", " + DateFormat.getTimeFormat(context).format(date);
		TextView txtName = (TextView) v.findViewById(R.id.txtName);
		txtName.setText(name);
		TextView txtGreenBins = (TextView) v.findViewById(R.id.txtGreenBins);
		txtGreenBins.setText(numberFormat.format(track.getGreenBins()));
		TextView txtBlueBins = (TextView) v.findViewById(R.id.txtBlueBins);
		txtBlueBins.setText(numberFormat.format(track.getBlueBins()));
		
		ImageView imgCheck = (ImageView) v.findViewById(R.id.imgCheck);
		imgCheck.setImageResource(track.isChecked() ? R.drawable.checked : R.drawable.unchecked);
		// Click listeners are attached again on every bind so that a recycled row toggles the
		// track it currently shows, captured in the final local.
		imgCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleChecked(track);
			}
		});
		
		ImageView imgVisible = (ImageView) v.findViewById(R.id.imgVisible);
		imgVisible.setImageResource(track.isVisible() ? R.drawable.visible : R.drawable.invisible);
		imgVisible.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleVisible(track);
			}
		});
		
		return v;
	}

	public interface TrackListener {
		public void onTrackCheckChanged(Track track);
		public void onTrackVisibilityChanged(Track track);
	}
}
