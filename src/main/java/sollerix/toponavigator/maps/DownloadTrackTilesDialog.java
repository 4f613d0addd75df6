/*
 * Lets the user pick a zoom range, then downloads the tiles touched by the selected tracks or
 * routes. The constructor loads each ID from TrackDatabase. updateSizeLabel rebuilds the shared
 * tileSet by asking every loaded track to collect its tiles at each level of the chosen range,
 * then shows the set's size. downloadTiles walks that same tileSet on a worker thread and feeds
 * requests to a fresh TileLoader in batches of 50, while a progress dialog reports counts and
 * errors. The set carries state from the last label refresh to the download, and the volatile
 * cancelled flag carries an abort from the UI thread to the worker.
 */
package sollerix.toponavigator.maps;

import sollerix.toponavigator.maps.data.TrackDatabase;
import sollerix.toponavigator.maps.data.TileLoader;
import sollerix.toponavigator.maps.data.Track;
import sollerix.toponavigator.maps.projection.GeoMath;
import sollerix.toponavigator.maps.views.MapView;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Dialog for downloading map tiles along a track or route for offline use.
 *
 * Accepts arrays of TrackDatabase track IDs. Collects tiles along all selected
 * tracks/routes.
 */
@SuppressLint({ "DefaultLocale" })
public class DownloadTrackTilesDialog extends Activity
{
	private final Context context;
	private final MapView mapView;
    // Tracks or routes loaded in the constructor; null entries are skipped, and the field stays
    // null when no IDs are given.
    private Track[] tileSources = null;
    // Filled by updateSizeLabel and iterated by downloadTiles, so the download covers the range
    // last shown in the label.
    private CoordinateSet tileSet = new CoordinateSet();

	// Set by cancel on the UI thread and read by the worker; volatile so that the worker sees the
	// write.
	private volatile boolean cancelled = false;

	public DownloadTrackTilesDialog(Context context, MapView mapView, int[] aTrackId, boolean isRoute)
	{
		super();
		this.context = context;
		this.mapView = mapView;

		// Resolve TrackDatabase IDs to actual tracks/routes
		int n = aTrackId.length;
		// Each ID is loaded as a route or as a track depending on isRoute, so all IDs are of the
		// same kind.
		if (n > 0)
		{
			tileSources = new Track[n];
			for (int i = 0; i < n; i++)
			{
				if (isRoute)
					tileSources[i] = TrackDatabase.getInstance().loadRoute(aTrackId[i]);
				else
					tileSources[i] = TrackDatabase.getInstance().loadTrack(aTrackId[i]);
			}
		}
	}

	// Rebuilds tileSet for levels minZoom + zoom1 through minZoom + zoom2 and shows its size; the
	// estimate is size times 8 divided by 1024, so 1280 tiles give 10.0, which is not below 10 and
	// is shown as "10".
	@SuppressLint("DefaultLocale")
	private void updateSizeLabel(int minZoom, int zoom1, RectF screenRect,
	                             TextView label, String text1, String text_n,
	                             int zoom2)
	{
		// Cleared first so that tiles from a previous, wider range are not carried over.
		tileSet.clear();

		int from = minZoom + zoom1;
		int to = minZoom + zoom2;

		for (int i = from; i <= to; i++)
		{
            for (int j = 0; j < tileSources.length; j++)
            {
                // Null slots are skipped.
                if (tileSources[j] == null)
                    continue;
                // Each track adds its tiles for level i into the shared set; downloadTiles later
                // reads the zoom and tile indices back from each key.
                tileSources[j].collectTiles(i, -1, tileSet);
            }
		}

		int tilescount = tileSet.size();
		double totalkb = tilescount * 8 / 1024.0;
		String stotalkb;
		if (totalkb < 10.0)
			stotalkb = String.format("%.1f", totalkb);
		else
			stotalkb = String.format("%.0f", totalkb);

		// Uses the single-level text when both ends are the same zoom.
		String s = (from != to) ? text_n : text1;

		// to is passed as a String, so MessageFormat prints it without locale number formatting.
		label.setText(MessageFormat.format(s, from, "" + to, tilescount,
				stotalkb));
	}

	// ---- Abort current downloading ----

	private void cancel()
	{
		cancelled = true;
	}

	// ---- Show the main download dialog ----

	public void showDownloadDialog()
	{
		int maxZoom = Preferences.getMaxZoom();
		int minZoom = Preferences.getMinZoom();
		int zoom = mapView.getZoom();
		Rect viewRect = new Rect(0, 0, mapView.getWidth(), mapView.getHeight());
		float gmx, gmy, swx, swy;
		float wx = (float) GeoMath.longitudeToTileX(zoom, mapView.getLongitude());
		float wy = (float) GeoMath.latitudeToTileY(zoom, mapView.getLatitude());
		float sx = mapView.getCenterPointX();
		float sy = mapView.getCenterPointY();
		RectF screenRect = new RectF();
		RectF tileRect = new RectF();

		mapView.computeTileBounds(viewRect, sx, sy, wx, wy, screenRect);
		gmx = (float) GeoMath.worldXToLongitude(GeoMath.tileXToWorldX(zoom, screenRect.left));
		gmy = (float) GeoMath.worldYToLatitude(GeoMath.tileYToWorldY(zoom, screenRect.top));
		swx = (float) GeoMath.worldXToLongitude(GeoMath.tileXToWorldX(zoom, screenRect.right));
		swy = (float) GeoMath.worldYToLatitude(GeoMath.tileYToWorldY(zoom, screenRect.bottom));

		tileRect.top = gmy;
		tileRect.left = gmx;
		tileRect.bottom = swy;
		tileRect.right = swx;

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.download_tiles, null);

		((TextView) layout.findViewById(R.id.MinZoom_max)).setText("" + minZoom);
		((TextView) layout.findViewById(R.id.MaxZoom_max)).setText("" + maxZoom);
		((TextView) layout.findViewById(R.id.MinZoom_min)).setText("" + minZoom);
		((TextView) layout.findViewById(R.id.MaxZoom_min)).setText("" + maxZoom);

		final SeekBar sb1 = (SeekBar) layout.findViewById(R.id.ZoomToDownload_min);
		final SeekBar sb2 = (SeekBar) layout.findViewById(R.id.ZoomToDownload_max);

		sb2.setProgressDrawable(context.getResources().getDrawable(R.drawable.progressstyle_green));
		sb1.setProgressDrawable(context.getResources().getDrawable(R.drawable.progressstyle_blue));

		// Bars are offsets from minZoom: with minZoom 2, maxZoom 18 and zoom 10, sb1 starts at 8
		// and sb2 at (10 - 2 + 18) / 2 = 13.
		sb1.setMax(maxZoom - minZoom);
		sb1.setProgress(zoom - minZoom);
		sb2.setMax(maxZoom - minZoom);
		sb2.setProgress((zoom - minZoom + maxZoom) / 2);

		final TextView desc = (TextView) layout.findViewById(R.id.DownloadDescription);
		final String text_n = context.getString(R.string.tiles_to_download_estimated_size);
		final String text1 = context.getString(R.string.download_1level);

		final ImageButton sb1_plus = (ImageButton) layout.findViewById(R.id.button_plus_min);
		final ImageButton sb1_minus = (ImageButton) layout.findViewById(R.id.button_minus_min);
		final ImageButton sb2_plus = (ImageButton) layout.findViewById(R.id.button_plus_max);
		final ImageButton sb2_minus = (ImageButton) layout.findViewById(R.id.button_minus_max);

		// Fills tileSet and the label before the listeners are attached, so a download is possible
		// without moving a bar.
		updateSizeLabel(minZoom, sb1.getProgress(), tileRect, desc, text1, text_n, sb2.getProgress());

		sb1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override public void onStopTrackingTouch(SeekBar seekBar) {}
			@Override public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Keeps the lower bar at or below the upper one by pushing the upper bar up one
				// step, which triggers its own refresh.
				if (progress > sb2.getProgress())
					sb2.incrementProgressBy(1);
				updateSizeLabel(minZoom, progress, tileRect, desc, text1, text_n, sb2.getProgress());
			}
		});

		sb2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override public void onStopTrackingTouch(SeekBar seekBar) {}
			@Override public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Mirror rule for the upper bar: the lower bar is pulled down one step.
				if (progress < sb1.getProgress())
					sb1.incrementProgressBy(-1);
				updateSizeLabel(minZoom, sb1.getProgress(), tileRect, desc, text1, text_n, progress);
			}
		});

		// Buttons step a bar by one; SeekBar clamps the value, and the listeners above rebuild
		// tileSet.
		sb1_plus.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v) { sb1.incrementProgressBy(1); }
		});
		sb1_minus.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v) { sb1.incrementProgressBy(-1); }
		});
		sb2_plus.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v) { sb2.incrementProgressBy(1); }
		});
		sb2_minus.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v) { sb2.incrementProgressBy(-1); }
		});

		builder.setPositiveButton(R.string.download_files,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.dismiss();
						// The tiles downloaded are whatever tileSet holds after the last label
						// refresh, which the seekbar listeners keep in step with the bars.
						downloadTiles(minZoom + sb1.getProgress(), minZoom + sb2.getProgress(), tileRect);
					}
				});
		builder.setNegativeButton(R.string.label_cancel, null);
		builder.setView(layout);
		builder.show();
	}

	// ---- Show progress dialog ----

	public void downloadTiles(final int from, final int to, final RectF screenRect)
	{
		cancelled = false;

		// The progress maximum is the size of the set the user was shown.
		int fileCount = tileSet.size();

		final ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setProgressDrawable(context.getResources().getDrawable(R.drawable.progressstyle_green));
		progressDialog.setMessage(context.getString(R.string.downloading));
		// Back and the abort button both end in cancel(); touches outside the dialog are ignored.
		progressDialog.setCancelable(true);
		progressDialog.setMax(fileCount);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setButton(App.getContext().getResources().getString(R.string.mnu_DnldTiles_abortButton),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						cancel();
					}
				});
		progressDialog.setOnCancelListener(
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						cancel();
					}
				});

		// A loader made only for this run; its listeners are swapped for the progress listener
		// here and restored in the worker's finally block.
		final TileLoader loader = new TileLoader(6);
		App.getContext().getResources().getString(R.string.msg_zoom_level);

		final ArrayList<TileLoader.TileListener> prevListeners = new ArrayList<>(loader.getListeners());
		loader.getListeners().clear();
		loader.addListener(new TileLoader.TileListener()
		{
			@Override
			public void onTileLoaded(TileLoader.TileRequest request)
			{
				progressDialog.setProgress(loader.processedCount);
				// Secondary progress is processed minus loaded, the same value the message uses as
				// the error count.
				progressDialog.setSecondaryProgress(loader.processedCount - loader.loadedCount);
				DownloadTrackTilesDialog.this.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						int errorCount = loader.processedCount - loader.loadedCount;
						String job;
						if (errorCount > 0)
							job = String.format(App.getContext().getString(R.string.download_label_error),
									loader.getZoomLevel(), errorCount);
						else
							job = String.format(App.getContext().getString(R.string.download_label), loader.getZoomLevel());
						progressDialog.setMessage(job);
						// Turns the message red at the first error; the colour is never reset
						// during the run.
						if (errorCount == 1)
						{
							TextView msg = (TextView) progressDialog.findViewById(android.R.id.message);
							msg.setTextColor(0xFFFF0000);
						}
					}
				});
			}
		});

		Runnable dnlThread = new Runnable()
		{
			@Override
			public void run()
			{
				// Counters are reset on the worker so both progress bars start from zero.
				loader.loadedCount = 0;
				loader.processedCount = 0;
				progressDialog.setSecondaryProgress(0);

				try
				{
					// Walks the set built for the label; each key carries its own zoom, so the
					// loader's level is set per tile rather than per pass.
					Iterator<CoordinateSet.TileKey> iterator = tileSet.iterator();
					int counter = 0;

					while (iterator.hasNext() && !cancelled)
					{
						CoordinateSet.TileKey tile = iterator.next();

						loader.setZoomLevel(tile.zoom);
						TileLoader.TileRequest request = new TileLoader.TileRequest(tile.zoom, tile.tileX, tile.tileY, 0);
						loader.requestTile(request);
						counter++;

						// After every 50 requests the worker polls every 500 ms until the loader
						// is idle, so requests go out in batches and a cancel is seen within one
						// poll.
						if (!cancelled && counter >= 50)
						{
							counter = 0;
							while (loader.isBusy() && !cancelled)
							{
								try
								{
									Thread.sleep(500);
								}
								catch (InterruptedException e)
								{
									// The wrapped interrupt lands in the outer catch, which shuts
									// the loader down.
									throw new IllegalArgumentException(e);
								}
							}
						}
					}

					// On cancel the loader is shut down; otherwise the worker waits for the final
					// batch to finish.
					if (cancelled)
						loader.shutdown();
					else
						while (loader.isBusy() && !cancelled)
						{
							try
							{
								Thread.sleep(500);
							}
							catch (InterruptedException e)
							{
								throw new IllegalArgumentException(e);
							}
						}

				}
				catch (Exception e)
				{
					// Any exception thrown during the run stops the loader; the dialog is still
					// dismissed below.
					loader.shutdown();
				}
				finally
				{
					// Restores the saved listeners on every path.
					loader.getListeners().clear();
					loader.getListeners().addAll(prevListeners);
				}

				// Resets the loader and closes the progress dialog after the listeners are back in
				// place.
				loader.reset();
				progressDialog.dismiss();
			}
		};

		// The worker starts before show; the message view can be looked up only once the dialog
		// has been shown.
		new Thread(dnlThread, "Downloading tiles").start();
		progressDialog.show();

		TextView msg = (TextView) progressDialog.findViewById(android.R.id.message);
		msg.setGravity(Gravity.CENTER);
	}
}
