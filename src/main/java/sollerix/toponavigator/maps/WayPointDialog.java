/*
 * Builds and runs the dialog that creates or edits a waypoint: its name, comment, coordinates,
 * altitude, an icon chosen from a list and an optional photo. showDialog inflates the layout and
 * fills the fields from the given waypoint, or, when none is given, from a new one seeded with the
 * constructor's coordinates and the stored icon and next name. It also wires every button. Photos
 * come from the camera or a picker through startActivityForResult, so the host activity must
 * forward results to onActivityResult. That method reaches the live dialog through the static
 * instance, which showDialog sets and each close path clears. Saving writes the fields back into
 * the Waypoint held as the icon list's tag and hands that list to saveListener.
 */
package sollerix.toponavigator.maps;

import sollerix.toponavigator.maps.analytics.RecordingCache;
import sollerix.toponavigator.maps.data.Waypoint;
import sollerix.toponavigator.maps.views.MapView;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WayPointDialog {
	
	/**
	 * Shows the waypoint icons as a list of ImageViews. A click moves the single selected flag to
	 * the tapped icon, stores its position in selectedIndex, rebinds the list and then sends a
	 * full BACK key press, down then up, through the list view.
	 */
	private static class IconGridAdapter extends BaseAdapter {
		public int selectedIndex = 0;
		protected Context context;
		protected IconItem [] items;
		protected ListView listView;
		private View.OnClickListener itemClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				IconGridAdapter adapter = IconGridAdapter.this;
				ListView grid = adapter.listView;
				IconItem item = (IconItem)v.getTag();
				if (item != null) {
					for(int i = 0; i < adapter.items.length; ++i)
						adapter.items[i].selected = false;
					// item.position is used as the array slot; showDialog builds the item at slot
					// i with position i, so the two match.
					adapter.items[item.position].selected = true;
					adapter.selectedIndex = item.position;
					adapter.notifyDataSetChanged();
					grid.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_BACK));  
					grid.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,KeyEvent.KEYCODE_BACK));
				}
			}
		};
		public IconGridAdapter(Context context, int textViewResourceId,IconItem[] items, ListView grid) {
			this.items = items;
			this.context = context;	
			listView = grid;
		}
		public IconItem getItemAt(int index) {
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
				return items[position].position;
			return -1;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView view;
	        if (convertView == null) {  // if it's not recycled, initialize some attributes
	        	view = new ImageView(context);
	            view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	            view.setPadding(8, 8, 8, 8);
	        } else {
	            view = (ImageView) convertView;
	        }
			IconItem item = items[position];
			Resources res = context.getResources();
		    String packageName = context.getPackageName();
	        int resId = res.getIdentifier(MapActivity.fileBaseName(item.imageName), "drawable", packageName);  
			view.setImageResource(resId);
			view.setSelected(item.selected);
			if (item.selected) {
				// Each time the selected icon is bound, the list is scrolled so that icon stays in
				// view.
				listView.setSelection(position);
				listView.smoothScrollToPosition(position,0);
			}
			view.setBackgroundColor(item.selected ? Color.CYAN : Color.WHITE);
			view.setTag(item);
			view.setOnClickListener(itemClickListener);
			return view;
		}
	}
	/**
	 * One icon choice. position is both its slot in the adapter array and the icon type stored on
	 * the waypoint, imageName names the drawable, and label is the display name.
	 */
	public class IconItem {
		public IconItem(int aPosition, String aImageName, String aLabel) {
			imageName = aImageName; label = aLabel;
			position = aPosition;
		}
		public boolean selected;
		public String imageName;
		public String label;
		public int position = -1;
	}
	/**
	 * These coordinates seed a new waypoint when showDialog is given null; the no-argument
	 * constructor leaves them at 0.
	 */
	private double initialLatitude = 0.0;
	private double initialLongitude = 0.0;
	private double initialAltitude = 0.0;
	/**
	 * Path of the waypoint's photo. It is set by createImageFile before a camera shot, by
	 * getPathFromUri after a pick, or from the caption when editing, and saving copies it into the
	 * caption.
	 */
	private String pendingImagePath = "";
	/**
	 * Asks for any image through a chooser; the result reaches onActivityResult only if the host
	 * activity forwards it.
	 */
	private void pickPicture() {
		Intent photoPickerIntent = new Intent();
		photoPickerIntent.setType("image/*");
		photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
		// 1025: request code of a picked picture
		activity.startActivityForResult(Intent.createChooser(photoPickerIntent, activity.getString(R.string.label_select_picture)), 1025);
	}
	@SuppressLint("NewApi")
	private void showPictureMenu(View v) {
		PackageManager pm = activity.getPackageManager();
		boolean hasCamera = (Build.VERSION.SDK_INT < 9 ? pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) : 
			(pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT) || pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)));
		if (Build.VERSION.SDK_INT < 11) {
			if (hasCamera) takePicture();
		} else {
			PopupMenu popup = new PopupMenu(activity,v);
			MenuInflater inflater = popup.getMenuInflater();
			Menu menu = popup.getMenu();
			inflater.inflate(R.menu.mnu_picture, menu);
			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					switch (item.getItemId()) {
				    case R.id.action_select_picture: 
				    	pickPicture();
				    	break;
				    case R.id.action_take_picture:
				    	takePicture();
				    	break;
				    default:
				    	;
			    }
				return true;}});
			popup.show();
		}
	}
	@SuppressLint("NewApi")
	private String getPathFromUri(Uri uri) {
		String result = null;
		if (uri != null) {
			String [] columns = {MediaStore.Images.Media.DATA};
			Cursor query;
			// a document named "type:id" is looked up by its id in the media store, any other address as it is
			if (Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(activity, uri) && DocumentsContract.getDocumentId(uri).contains(":")) {
				String wholeID;
				try {
				wholeID = DocumentsContract.getDocumentId(uri);
				} catch (Exception e) {e.printStackTrace(); return result;}
		        // For a document id "image:42", splits[1] is "42", and the row whose _ID is 42 is
		        // fetched from external images.
		        String[] splits = wholeID.split(":");
		        String imageID = splits[1];
		        query = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, MediaStore.Images.Media._ID + "=?", 
		        		new String[]{imageID}, null);
			}
			else 	    query = activity.getContentResolver().query(uri, columns, null, null, null);
		    try {
			query.moveToFirst();
			int index = query.getColumnIndex(columns[0]);
			result = query.getString(index).toString();
			query.close();
		    } catch (NullPointerException e) {}
	    }
		return result;
	}
	/**
	 * Called with the icon list after the edited waypoint has been written back; the waypoint is
	 * that list's tag.
	 */
	View.OnClickListener saveListener;
	Activity activity;
	private IconGridAdapter iconAdapter;
	/**
	 * Points at the dialog being shown so that onActivityResult and the picture click can reach
	 * it. showDialog sets it; OK, cancel, show-on-map and dismiss clear it.
	 */
	public static WayPointDialog instance = null;
	public WayPointDialog() {
		this.initialLatitude = initialLongitude = initialAltitude = 0.0;
	}
	/**
	 * Decodes the file scaled down to fit imageView. A bounds-only pass reads the picture size,
	 * then the smaller of the width and height ratios becomes inSampleSize. An empty or missing
	 * path changes nothing, and a decode that yields null clears both the view tag and imageTag.
	 */
	private void loadImage(String path) {
		if (TextUtils.isEmpty(path)) return;
		if (new File(path).exists()) {
		int w = imageView.getWidth(), h = imageView.getHeight();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path,options);
		int ww = options.outWidth, wh = options.outHeight;
		// Example: a 4000x3000 photo in a 400x300 view gives min(10, 10) = 10. A picture smaller
		// than the view gives 0, which BitmapFactory treats as 1.
		int factor = Math.min(ww/w,wh/h);
		options.inJustDecodeBounds = false;
		options.inSampleSize = factor;
		options.inPurgeable = true;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap != null) {
			imageView.setTag(path);
			imageView.setImageBitmap(bitmap);
		}
		else {
			imageView.setTag(null); imageTag = "";
		}
		}
	}
	/**
	 * The photo is named after the local time to the second and placed in the public Pictures
	 * folder. Its path goes into pendingImagePath before the camera writes to it, so two shots
	 * within one second get the same name.
	 */
	private File createImageFile() throws IOException {
    	String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
    	String imageFileName = timeStamp + ".jpg";

    	File storageDir = Environment.getExternalStoragePublicDirectory(
    	        Environment.DIRECTORY_PICTURES);
    	File image = new File(storageDir,imageFileName);
        pendingImagePath = image.getAbsolutePath();
    	return image;
	}
	/**
	 * The camera is started only when some app handles ACTION_IMAGE_CAPTURE and the target file
	 * could be named. The current field values and chosen icon go to RecordingCache.recordPhoto
	 * first. Returns whether the camera was launched.
	 */
	private boolean takePicture() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                
            }
            if (photoFile != null) {
            	RecordingCache.recordPhoto(nameField.getText().toString(),commentField.getText().toString(),latField.getText().toString(),
            			lonField.getText().toString(),altField.getText().toString(),iconAdapter.selectedIndex,photoFile.getAbsolutePath());
            	intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            	// 1024: request code of a taken picture
                activity.startActivityForResult(intent, 1024);
            return true;}
		}
		return false;
	}
	public void showAltitude(double altitude) {
		// One decimal with a forced dot, because comma-locale text would make Double.parseDouble
		// throw when the waypoint is saved.
		altField.setText(String.format("%.1f", altitude).replace(',','.'));
	}
	/**
	 * For 1024, a successful shot loads the file written at pendingImagePath; any other result
	 * deletes that file and clears the path, and the photo record is cleared either way. For 1025,
	 * the picked address becomes a path, and a null path leaves the image as it was.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1024) {
			if (resultCode == Activity.RESULT_OK) {
				loadImage(pendingImagePath);
				// The tag is set even if loadImage cleared it after a failed decode, so saving
				// still stores the path as the caption.
				imageView.setTag(pendingImagePath);
			}
			else try {new File(pendingImagePath).delete(); pendingImagePath = "";} catch (Exception e){}
		
		RecordingCache.clearPhoto();}
		if (requestCode == 1025 && data != null && data.getData() != null) {
			pendingImagePath = getPathFromUri(data.getData());
			if (pendingImagePath != null) {
				loadImage(pendingImagePath);
				imageView.setTag(pendingImagePath);
			}
		}
	}
	/**
	 * Takes longitude before latitude; these values are used only when showDialog creates a new
	 * waypoint.
	 */
	public WayPointDialog(double aLongitude, double aLatitude,double anAltitude) {
		this.initialLongitude = aLongitude;
		this.initialLatitude = aLatitude;
		this.initialAltitude = anAltitude;
	}
	public boolean multipleWayPoints = false;
	private EditText nameField = null;
	private EditText commentField = null;
	private ImageButton moveButton = null;
	private ImageButton showOnMapButton = null;
	private EditText latField = null;
	private EditText lonField = null;
	private EditText altField = null;
	private ImageView imageView = null;
	/**
	 * The edited waypoint's caption, or empty for a new one. While it is empty, tapping the
	 * picture offers to add one; otherwise the tap opens that stored image. Taking or picking a
	 * photo does not change it.
	 */
	private String imageTag = "";
	Dialog dialog = null;


	public void showDialog(final Activity aActivity,Waypoint aWaypt) {
		instance = this;
		activity = aActivity;
		AlertDialog.Builder builder = new AlertDialog.Builder(aActivity);
		builder.setTitle(activity.getResources().getString(R.string.titleSaveWayPt));
		LinearLayout body = new LinearLayout(aActivity);
		LayoutInflater inflater = aActivity.getLayoutInflater();
		View contentView = inflater.inflate(multipleWayPoints ? R.layout.waypt_properties_many : R.layout.waypt_properties, body,false);
		body.setGravity(Gravity.CENTER_HORIZONTAL);
		contentView.setBackgroundColor(Color.BLACK);
		body.setOrientation(LinearLayout.VERTICAL);
		nameField = (EditText)contentView.findViewById(R.id.inputText);
		nameField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		commentField = (EditText)contentView.findViewById(R.id.inputTextComment);
		commentField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		latField = (EditText)contentView.findViewById(R.id.inputTextLat);
		moveButton = (ImageButton)contentView.findViewById(R.id.buttonMove);
		showOnMapButton = (ImageButton)contentView.findViewById(R.id.buttonShowOnMap);
		lonField = (EditText)contentView.findViewById(R.id.inputTextLon);
		altField = (EditText)contentView.findViewById(R.id.inputTextAlt);
		imageView = (ImageView)contentView.findViewById(R.id.imageViewWpt);
		final ImageView imageViewRef = imageView;
		final Waypoint wpt = aWaypt;
		imageTag = wpt == null  ? "" : wpt.getCaption();
		final boolean newWpt = wpt == null;
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (imageTag.length() == 0) {
					showPictureMenu(imageViewRef);
				} else MapActivity.getInstance().openImageFile(WayPointDialog.instance.activity,imageTag);
			}
		});
		imageView.setImageResource(R.drawable.camera);
		// A null waypoint means create. The fresh Waypoint's name is only a hint, so leaving the
		// name field empty saves that hint.
		Waypoint currentWpt = newWpt ? new Waypoint() : wpt;
		if (newWpt) {
			currentWpt.setLatitude(initialLatitude);
			currentWpt.setLongitude(initialLongitude);
			currentWpt.setAltitude(initialAltitude);
			currentWpt.setIconType(Preferences.getLastWptIcon());
			currentWpt.setLabel(Preferences.nextWptName());
			nameField.setHint(currentWpt.getLabel());
		} else {
			nameField.setText(currentWpt.getLabel());
			nameField.setHint(Preferences.nextWptName());
			// When editing, the caption is taken as the image path to show and to write back.
			if (wpt.getCaption().length() > 0) pendingImagePath = wpt.getCaption();
			else pendingImagePath = "";
		} 
		if (currentWpt.getDescription() != null && currentWpt.getDescription().length() > 0) commentField.setText(currentWpt.getDescription());
		latField.setText(String.valueOf(currentWpt.getLatitude()));
		lonField.setText(String.valueOf(currentWpt.getLongitude()));
		if (currentWpt.getAltitude() != 0.0) altField.setText(String.valueOf(currentWpt.getAltitude()));
		else altField.setText("0");
		imageView.setTag(pendingImagePath);
		try {
			loadImage(pendingImagePath);
		} catch (Exception e){}
		final ListView gridView = (ListView)contentView.findViewById(R.id.imagegrid);
		// The list's tag carries the waypoint being edited; the save handler reads it back and
		// changes that same object.
		gridView.setTag(currentWpt);
		String [] resNames = aActivity.getResources().getStringArray(R.array.wptImages);
		String [] iconNames = aActivity.getResources().getStringArray(R.array.wptNames);
		final double latitude = currentWpt.getLatitude();
		final double longitude = currentWpt.getLongitude();
		final int groupId = currentWpt.getGroupId();
		final App.ClientType type = currentWpt.getClientType();
		// Drawable names and labels are paired by index, and surplus entries in the longer array
		// are dropped; for example, 12 images and 10 names give 10 icons.
		int stop = Math.min(resNames.length, iconNames.length);
		IconItem [] items = new IconItem[stop];
		int index = -1;
		for(int i = 0; i < stop; ++i) {
			items[i] = new IconItem(i,resNames[i],iconNames[i]);
			items[i].selected = items[i].position == currentWpt.getIconType();
			if (items[i].selected) index = i;
		}
		IconGridAdapter adapter = new IconGridAdapter(activity, R.layout.waypt_grid_item, items,gridView); 
		// This takes the stored icon type even when no item matches it, so saving without a click
		// keeps the old type.
		adapter.selectedIndex = currentWpt.getIconType();
		gridView.setAdapter(adapter);
		if (index > -1) {
			gridView.setSelection(index);
			gridView.smoothScrollToPosition(index,0);
		}
		body.addView(contentView);
		iconAdapter = adapter;
		// This listener is replaced in onShow by the save handler. Setting the button's own
		// listener also stops the dialog from closing by itself, so an empty coordinate field
		// leaves it open.
		builder.setNegativeButton(Html.fromHtml("<b>" + activity.getString(android.R.string.ok) + "</b>"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					WayPointDialog.instance = null;
				}
		});
		builder.setPositiveButton(Html.fromHtml("<b>" + activity.getString(R.string.label_cancel) + "</b>"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				WayPointDialog.instance = null;
				// The photo record is cleared and the caller notified only when a cancel listener
				// has been set.
				if (cancelListener != null)	{
					RecordingCache.clearPhoto();
					cancelListener.onClick(gridView);
				}
			}
		});
		moveButton.setOnClickListener(new View.OnClickListener() {
			// Cuts value to as many decimals as text shows after its separator
			String formatValue(String text, double value) {
				int idx = Math.max(text.indexOf('.'),text.indexOf(','));
				int afterDot = text.length() - idx - 1;
				// For text "45.1234", idx is 2 and afterDot is 4, so 45.678912 becomes
				// (long)456789.12 / 10000 = 45.6789. Text without a separator gives idx -1, so
				// afterDot equals the text length. Only text ending in its separator gives the
				// integer form.
				return afterDot <= 0 ? String.valueOf((int)value) : String.valueOf(((long)(Math.pow(10.0, afterDot) * value))/Math.pow(10.0,afterDot));
			} 
			
			@Override
			public void onClick(View v) {
				latField.setText(formatValue(latField.getText().toString(),MapView.getInstance().getLatitude()));
				lonField.setText(formatValue(lonField.getText().toString(),MapView.getInstance().getLongitude()));
				// Requests the altitude at the new map centre, using the waypoint's client type
				// and group.
				MapActivity.getInstance().fetchAltitude(type, groupId, MapView.getInstance().getLatitude(), MapView.getInstance().getLongitude());
			}
		});
		final Dialog fDialog = builder.setView(body).create();
		// The current window attributes are copied so that applying lp after show changes only
		// width, height and soft input mode.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(fDialog.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		showOnMapButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Closes this dialog and the waypoint manager if it is open, then centres the map
				// on the coordinates the waypoint had when the dialog opened, not on the edited
				// fields.
				instance = null;
				fDialog.dismiss();
				if (WayPointsManager.getInstance() != null) WayPointsManager.getInstance().finish();
				MapView.getInstance().centerOn(latitude,longitude);
				MapView.getInstance().redraw = true;
				
			}
		});
		final boolean saveAsDefaults = newWpt;
		fDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			public void onShow(DialogInterface dialogInterface) {
				final AlertDialog dialog = (AlertDialog)fDialog;
			    try {
				// Once shown, the image is decoded again against imageView's laid-out size, and
				// the icon list is hidden whenever a photo path is known.
				if (pendingImagePath.length() > 0) {
					loadImage(pendingImagePath); gridView.setVisibility(View.GONE);
				}}catch (Exception e) {}
				// the negative button carries the OK label and saves the waypoint
				dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View view) {
							String s = nameField.getText().toString();
							String s1 = commentField.getText().toString();
							String lat = latField.getText().toString(); String lon = lonField.getText().toString(); String alt = altField.getText().toString();
							// An empty latitude, longitude or altitude aborts the save and keeps
							// the dialog open; non-numeric text makes parseDouble throw below.
							if (lat.length() == 0) return; if (lon.length() == 0) return; if (alt.length() == 0) return;
							if (s.length() == 0) s = nameField.getHint().toString();
							Waypoint wpt = (Waypoint)gridView.getTag();
							wpt.setLabel(s); wpt.setDescription(s1); wpt.setIconType(adapter.selectedIndex);
							wpt.setLatitude(Double.parseDouble(lat));
							wpt.setLongitude(Double.parseDouble(lon));
							wpt.setAltitude(Double.parseDouble(alt));
							// A null tag, left by a failed decode, keeps the waypoint's previous
							// caption.
							if (imageView.getTag() != null) wpt.setCaption(pendingImagePath);
							// Only a newly created waypoint updates the remembered icon and name.
							if (saveAsDefaults) {
								Preferences.setLastWptIcon(adapter.selectedIndex);
								Preferences.setLastWptName(s);
							}
							if (saveListener != null) {
								saveListener.onClick(gridView);
								// The map is marked for redraw only when a save listener received
								// the waypoint.
								MapView.getInstance().redraw = true;
							}
							instance = null;
							fDialog.dismiss();
							RecordingCache.clearPhoto();
						}
					});
			}
		});
		fDialog.show();
		dialog = fDialog;
		// Registered after show; every way the dialog closes clears instance, the dialog reference
		// and the photo record here.
		fDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				WayPointDialog.instance = null;
				WayPointDialog.this.dialog = null;
				RecordingCache.clearPhoto();
			}
		});
		// Asks for the keyboard to be visible on open, and the name field is then forced to take
		// input.
		lp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
		fDialog.getWindow().setAttributes(lp);
		InputMethodManager mgr = (InputMethodManager)fDialog.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.showSoftInput(nameField,InputMethodManager.SHOW_FORCED);
	}
	/**
	 * Receives the icon list, whose tag is the waypoint, when Cancel is pressed; unlike
	 * saveListener it has no setter here.
	 */
	View.OnClickListener cancelListener;
	public void setSaveListener(View.OnClickListener saveListener) {
		this.saveListener = saveListener;
	}

}
