/*
 * Builds and shows a modal properties dialog for one recorded track or route, or for several at
 * once. In it the user edits the name, colour mode, colour and line width, and can export, centre
 * the map, save, continue or delete. setTrack, setTrackIds, setForceNew, trackCount and the
 * listener setters must be set before show, which reads them to choose the layout, seed a
 * PointStyle and label the buttons. show wires every control to the shared fields color, colorMode
 * and lineWidth, and parks the working PointStyle in the content view's tag. The OK, continue and
 * centre handlers copy those fields into that PointStyle and pass the content view to the caller's
 * listeners, which read the style back from its tag.
 */
package sollerix.toponavigator.maps;

import sollerix.toponavigator.maps.data.PlaceRecord;
import sollerix.toponavigator.maps.data.PointStyle;
import sollerix.toponavigator.maps.data.Track;
import sollerix.toponavigator.maps.data.TrackDatabase;
import sollerix.toponavigator.maps.views.MapView;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * Implements the colour picker's callback so that a picked colour lands in the color field, which
 * the save handlers later copy into the style.
 */
public class TrackPropertiesDialog implements ColorPickerDialog.OnColorPickedListener {
    /**
     * Set by setTrack; when true, a new single item gets only the OK button, with no delete or
     * continue button.
     */
    private boolean readOnly;
    /**
     * Caller hooks, each handed the content view whose tag holds the edited PointStyle; a null
     * hook makes its button just close the dialog.
     */
    View.OnClickListener saveListener;
    View.OnClickListener deleteListener;
    View.OnClickListener continueListener;
    String defaultName;
    Activity activity;
    public ImageButton gpxExportButton;
    public ImageButton centerButton;
    public ImageButton kmlExportButton;
    Track track = null;
    /**
     * Seconds since the epoch, stamped by setTrack, copied into a new style and shown as the start
     * time.
     */
    long timestamp = 0;
    boolean forceNew = false;
    /**
     * Spinner position: 0 means one user colour, and 1 to 5 colour by speed, slope, altitude,
     * vertical speed or accuracy, following the cases in buildLabels.
     */
    int colorMode = 0;
    private boolean multiTrack = false;
    /**
     * Set directly by the caller. When it is zero, the positive button reads cancel instead of
     * delete, and the centre button first saves, then deletes and finishes the manager.
     */
    public int trackCount = 0;
    /**
     * Ids loaded by the centre button in multi-track mode; only setTrackIds fills it, and that
     * also switches multiTrack on.
     */
    private int[] trackIds=null;
    Button colorButton1 = null;
    Button colorButton2 = null;
    Button colorButton3 = null;
    Button colorButton4 = null;
    Button colorButton5 = null;
    /**
     * Six scale labels, one at each boundary of the five colour buttons.
     */
    TextView[] labels = new TextView[6];
    Spinner colorSpinner = null;
    SeekBar sizeSeekBar = null;
    ImageButton sizePlusButton = null;
    ImageButton sizeMinusButton = null;
    int color = Color.MAGENTA;
    /**
     * Always the seek bar progress plus one, kept in step by updateSizeLabel.
     */
    int lineWidth = 3;
    TextView sizeLabel = null;
    /**
     * Lets the anonymous listeners pass this instance to ColorPickerDialog as its callback.
     */
    TrackPropertiesDialog self = null;
    String sizeFormat = "";

    /**
     * Opens the picker seeded with the current colour and magenta as its default; the result
     * arrives in onColorPicked.
     */
    private View.OnClickListener colorPickerListener = new View.OnClickListener() {
        public void onClick(View v) {
            new ColorPickerDialog(activity, self, "COLORPCIKER", color, Color.MAGENTA).show();
        }
    };

    /**
     * Maps zero-based seek bar progress to a one-based width, e.g. progress 2 gives width 3 and
     * the label sizeFormat filled with 3.
     */
    private void updateSizeLabel(int aValue) {
        lineWidth = aValue + 1;
        sizeLabel.setText(String.format(sizeFormat, aValue + 1));
    }


    /**
     * incrementProgressBy clamps to the bar's range and fires onProgressChanged, so width and
     * label follow without extra code here.
     */
    private View.OnClickListener sizeUpListener = new View.OnClickListener() {
        public void onClick(View v) {
            sizeSeekBar.incrementProgressBy(1);
        }
    };

    private View.OnClickListener sizeDownListener = new View.OnClickListener() {
        public void onClick(View v) {
            sizeSeekBar.incrementProgressBy(-1);
        }
    };

    EditText nameInput = null;
    boolean isRoute = false;

    /**
     * Returns the name field's hint, or an empty string before show or when no hint is set; save
     * handlers use it when the field is empty.
     */
    String getNameHint() {
        return (nameInput != null)&&(nameInput.getHint() != null)?nameInput.getHint().toString():"";
    }
    /**
     * Recomputes the track's statistics first, because the stats block and the colour scale read
     * its minimum and maximum values. With a null track every value comes from aStyle, which must
     * then be non-null.
     */
    public void setTrack(Track aTrack,PointStyle aStyle, boolean aReadOnly){
        if (aTrack != null) aTrack.recalculateStats();
        track = aTrack;
        colorMode = (track != null) ? track.getFlags()  : aStyle.colorMode;
        color = (track != null) ? track.getLineColor() : aStyle.color;
        lineWidth = (track != null) ? track.getLineWidth() : aStyle.size;
        defaultName = (track != null) ? track.getName() : aStyle.label;
        timestamp = PlaceRecord.currentTimeMillis() / 1000;
        readOnly = aReadOnly;
    }
    /**
     * Builds the view, wires the controls, seeds a new or existing PointStyle, adds buttons by
     * mode and shows the dialog. style is the stored entry for an existing item and null for a new
     * one; aRoute selects route strings, range and loaders.
     */
    @SuppressLint("SimpleDateFormat")
    public void show(Activity aContext,final PointStyle style,final boolean aRoute) {
        self = this;
        isRoute = aRoute;
        activity = aContext;
        sizeFormat = activity.getResources().getString(isRoute?R.string.route_prop_size:R.string.track_prop_size);
        AlertDialog.Builder builder = new AlertDialog.Builder(aContext);
        builder.setTitle(activity.getResources().getString(isRoute?R.string.titleSaveRoute:R.string.titleSaveTrack));

        ScrollView scroll = new ScrollView(activity);

        LayoutInflater li = activity.getLayoutInflater();
        // The multi-track layout has no statistics views, which is why the stats block below runs
        // only for a single item.
        final View contentView = li.inflate(multiTrack?R.layout.track_properties_many:R.layout.track_properties, 
                                            scroll, false);
        nameInput = (EditText) contentView.findViewById(R.id.inputName);
        centerButton = (ImageButton )contentView.findViewById(R.id.trackList_btn_Center);
        gpxExportButton = (ImageButton )contentView.findViewById(R.id.trackList_btn_gpxExport);
        kmlExportButton = (ImageButton )contentView.findViewById(R.id.trackList_btn_kmlExport);
        // Reloads the saved track by the style's index and exports it; nothing happens for a new
        // item (null style) or an index that loads nothing.
        kmlExportButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (style !=null){
                    Track t = TrackDatabase.getInstance().loadTrack(style.index);
                    if (t != null){
                        long unixtime = (PlaceRecord.currentTimeSeconds());
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                        // Names the file after the label plus the current time as yyyyMMddHHmmss;
                        // the seconds are multiplied by 1000 because SimpleDateFormat takes
                        // milliseconds.
                        String filename = style.label+"_"+dateFormat.format(unixtime*1000L);
                        style.highlighted = true;
                        t.startKmlExport(filename,style.label,style.label);
                    }
                }
            }
        });
        gpxExportButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (style !=null){
                    Track t = TrackDatabase.getInstance().loadTrack(style.index);
                    if (t != null){
                        long unixtime = (PlaceRecord.currentTimeSeconds());
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                        String filename = style.label+"_"+dateFormat.format(unixtime*1000L);
                        style.locked = true;
                        t.startGpxExport(filename,style.label,style.label);
                    }
                }
            }
        });
        sizeLabel = (TextView) contentView.findViewById(R.id.track_size_label);
        colorSpinner = (Spinner) contentView
                .findViewById(R.id.spinnerColor);
        colorButton1 = (Button) contentView.findViewById(R.id.btnColor1);
        colorButton2 = (Button) contentView.findViewById(R.id.btnColor2);
        colorButton3 = (Button) contentView.findViewById(R.id.btnColor3);
        colorButton4 = (Button) contentView.findViewById(R.id.btnColor4);
        colorButton5 = (Button) contentView.findViewById(R.id.btnColor5);
        labels[0] = (TextView) contentView.findViewById(R.id.btnLabel0);
        labels[1] = (TextView) contentView.findViewById(R.id.btnLabel1);
        labels[2] = (TextView) contentView.findViewById(R.id.btnLabel2);
        labels[3] = (TextView) contentView.findViewById(R.id.btnLabel3);
        labels[4] = (TextView) contentView.findViewById(R.id.btnLabel4);
        labels[5] = (TextView) contentView.findViewById(R.id.btnLabel5);
        colorButton1.setOnClickListener(colorPickerListener);
        colorButton2.setOnClickListener(colorPickerListener);
        colorButton3.setOnClickListener(colorPickerListener);
        colorButton4.setOnClickListener(colorPickerListener);
        colorButton5.setOnClickListener(colorPickerListener);
        // Sets the stored mode before the listener is attached; the listener repaints buttons and
        // labels when the spinner reports a selection.
        colorSpinner.setSelection(colorMode);

        colorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Builds six scale labels from the current track. In mode 0, or with no track, all are
            // empty. Otherwise five equal steps run from min to max: speeds 0 to 50 give 0, 10kph,
            // 20kph, 30kph, 40kph and 50.
            String[] buildLabels(int aColorMode){
                String[] result = new String[6];
                if (aColorMode == 0 || track == null){
                        result[5] = "";
                        result[4] = "";
                        result[3] = "";
                        result[2] = "";
                        result[1] = "";
                        result[0] = "";
                    }else {																						
                        double min = 0;
                        double max = 0;
                        String postfix = "";											
                        switch (aColorMode) {
                        case 1: {
                            min = track.getMinSpeed();
                            max = track.getMaxSpeed();
                            postfix = "kph";
                            break;
                        }
                        case 2: {
                            min = track.getMinSlope();
                            max = track.getMaxSlope();
                            postfix = "%";
                            break;
                        }
                        case 3: {
                            min = track.getMinAltitude();
                            max = track.getMaxAltitude();
                            postfix = "m";
                            break;
                        }
                        case 4: {
                            min = track.getMinVerticalSpeed();
                            max =track.getMaxVerticalSpeed();
                            postfix = "m/s";
                            break;
                        }
                        case 5: {
                            min = track.getMinAccuracy();
                            max = track.getMaxAccuracy();
                            postfix = "m";
                            break;
                        }

                        }
                        // Equal-width bands, one for each of the five colour buttons, so six
                        // boundaries need five steps.
                        double step = (max -min)/5.0;
                        for (int i = 0; i < 6; i++) {
                            // The first and last labels carry no unit, and the last prints max
                            // directly rather than the summed min, so rounding drift cannot shift
                            // it.
                            result[i] =  String.format("%.0f%s",(i < 5)?min:max,(i>0)?((i<5)?postfix:""):"");
                            min += step;
                        }										
                    }
                return result;
            }
            public void onItemSelected(AdapterView<?> parent,
                    View selectedItemView, int position, long id) {
                // Mode 0 shows shades of the user colour and enables the buttons as pickers; any
                // other mode shows the fixed Track.PATH_COLORS gradient and disables them, because
                // colours then follow the data.
                int[] shades = makeColorShades(color);
                colorButton1.setBackgroundColor((position == 0) ? shades[0] : Track.PATH_COLORS[0]);
                colorButton2.setBackgroundColor((position == 0) ? shades[1] : Track.PATH_COLORS[1]);
                colorButton3.setBackgroundColor((position == 0) ? shades[2] : Track.PATH_COLORS[2]);
                colorButton4.setBackgroundColor((position == 0) ? shades[3] : Track.PATH_COLORS[3]);
                colorButton5.setBackgroundColor((position == 0) ? shades[4] : Track.PATH_COLORS[4]);
                colorMode = position;
                String[] strings = buildLabels(colorMode);
                for (int i = 0; i < 6; i++) {
                    labels[i].setText(strings[i]);
                }
                colorButton1.setEnabled(position == 0);
                colorButton2.setEnabled(position == 0);
                colorButton3.setEnabled(position == 0);
                colorButton4.setEnabled(position == 0);
                colorButton5.setEnabled(position == 0);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        sizeSeekBar = (SeekBar)contentView.findViewById(R.id.progSize);
        // Routes allow widths 1 to 25 and tracks 1 to 10, since progress runs from 0 and width is
        // progress plus one.
        sizeSeekBar.setMax(isRoute ? 24 : 9);
        sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                updateSizeLabel(progress);
            }
        });
        sizePlusButton =  (ImageButton)contentView.findViewById(R.id.btn_size_plus);
        sizePlusButton.setOnClickListener(sizeUpListener);
        sizeMinusButton =  (ImageButton)contentView.findViewById(R.id.btn_size_minus);
        sizeMinusButton.setOnClickListener(sizeDownListener);

        nameInput.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        // An item counts as new when there is no stored style or the caller forces it; it then
        // gets a fresh PointStyle filled from the values setTrack stored.
        boolean isNew = forceNew || (style == null);
        PointStyle localstyle = isNew ? new PointStyle() : style;
        if (isNew){
            // Several items share no single name, so multi-track mode starts with an empty label
            // and hint.
            localstyle.label = multiTrack?"":defaultName;
            localstyle.size = lineWidth;
            localstyle.color = color;
            localstyle.timestamp = timestamp;
            localstyle.distance = (track != null) ? track.getTotalDistance() : 0;
            nameInput.setHint(localstyle.label);
        }else{
            nameInput.setText(style.label);
            nameInput.setHint(style.label);
        }
        // Adopts the style's colour so picker, shades and save all start from the stored value
        // rather than the field's default.
        color = localstyle.color;
        int[] shades = makeColorShades(localstyle.color);
        colorButton1.setBackgroundColor(shades[0]);
        colorButton2.setBackgroundColor(shades[1]);
        colorButton3.setBackgroundColor(shades[2]);
        colorButton4.setBackgroundColor(shades[3]);
        colorButton5.setBackgroundColor(shades[4]);
        // The first colour button's tag mirrors the current colour; onColorPicked keeps it in
        // step.
        colorButton1.setTag(localstyle.color);

        if (!multiTrack) {
            TextView dist_2d = (TextView) contentView.findViewById(R.id.dist_2d); 
            TextView dist_3d = (TextView) contentView.findViewById(R.id.dist_3d); 
            TextView ptcount = (TextView) contentView.findViewById(R.id.ptcount); 
            TextView alt_min = (TextView) contentView.findViewById(R.id.alt_min); 
            TextView alt_max = (TextView) contentView.findViewById(R.id.alt_max); 
            TextView alt_diff = (TextView) contentView.findViewById(R.id.alt_diff); 
            TextView alt_asc = (TextView) contentView.findViewById(R.id.alt_asc); 
            TextView alt_desc = (TextView) contentView.findViewById(R.id.alt_desc); 
            TextView speed_min = (TextView) contentView.findViewById(R.id.speed_min); 
            TextView speed_max = (TextView) contentView.findViewById(R.id.speed_max); 
            TextView speed_avg = (TextView) contentView.findViewById(R.id.speed_avg); 
            TextView time_start = (TextView) contentView.findViewById(R.id.time_start); 
            TextView time_dur = (TextView) contentView.findViewById(R.id.time_dur); 
		
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
            // The duration is elapsed time, not a clock time, so it is formatted in GMT to avoid a
            // local offset; 3725 s shows as 01:02:05.
            timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		
            dist_2d.setText(String.format("%.0f m",(track != null)?track.getTotalDistance():0));
            dist_3d.setText(String.format("%.0f m",(track != null)?track.getDistance3D():0));
            ptcount.setText(String.format("%d",(track != null)?track.getPointCount():0));
            alt_min.setText(String.format("%.0f m",(track != null)?track.getMinAltitude():0));
            alt_max.setText(String.format("%.0f m",(track != null)?track.getMaxAltitude():0));
            alt_diff.setText(String.format("%.0f m",(track != null)?track.getAltitudeDifference():0));
            alt_asc.setText(String.format("%.0f m",(track != null)?track.getTotalAscent():0));
            alt_desc.setText(String.format("%.0f m",(track != null)?track.getTotalDescent():0));
            speed_min.setText(String.format("%.0f km/h",(track != null)?track.getMinSpeed():0));
            speed_max.setText(String.format("%.0f km/h",(track != null)?track.getMaxSpeed():0));
            speed_avg.setText(String.format("%.0f km/h",(track != null)?track.getAverageSpeed():0));
            // Style timestamps are in seconds, hence the factor of 1000 for the millisecond-based
            // formatter.
            time_start.setText(String.format("%s",dateFormat.format(localstyle.timestamp * 1000)));
            time_dur.setText(String.format("%s",timeFormat.format(((track != null)?track.getDuration():0) * 1000)));
        }
        // Fires onProgressChanged when the value differs, e.g. size 3 sets progress 2.
        sizeSeekBar.setProgress(localstyle.size - 1);
        // Set directly as well, because setProgress reports nothing when progress already equals
        // the value, and clamps a stored size above the bar's range.
        lineWidth = localstyle.size;
        scroll.addView(contentView);
        // Handlers fetch the working style from this tag, so a new item and an existing one are
        // updated through the same path.
        contentView.setTag(localstyle);
        // The negative slot carries the OK label and performs the save.
        builder.setNegativeButton(activity.getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String newName = nameInput.getText().toString();
                PointStyle localstyle = (PointStyle)contentView.getTag();
                // An empty field falls back to the hint, except in multi-track mode, where the
                // label stays empty.
                localstyle.label = (newName.length() == 0) ? (multiTrack?"":getNameHint()) : newName;
                localstyle.colorMode = colorMode;
                localstyle.size = lineWidth;
                // routes keep the stored alpha and take only the picked RGB
                localstyle.color = isRoute ? (localstyle.color & 0xFF000000) | (color & 0x00FFFFFF) : color;

                if (saveListener != null) saveListener.onClick(contentView);
            }
        });
        // A new single item offers delete and continue beside OK unless read-only; every other
        // case gets one positive button.
        if (isNew && !multiTrack){
            if (!readOnly) {
            builder.setPositiveButton(activity.getString(isRoute?R.string.routeSave_Delete:R.string.recordSave_Delete),
                    new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (deleteListener != null) deleteListener.onClick(contentView);
                }
            });
            builder.setNeutralButton(activity.getString(R.string.recordSave_Continue),
                    new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    String newName = nameInput.getText().toString();
                    // Continue always falls back to the hint for an empty name and takes the
                    // picked colour whole, even for routes, unlike the OK handler.
                    newName = (newName.length() == 0) ? getNameHint() : newName;
                    PointStyle localstyle = (PointStyle)contentView.getTag();
                    localstyle.label = newName;
                    localstyle.size = lineWidth;
                    localstyle.colorMode = colorMode;
                    localstyle.color = color;

                    if (continueListener != null) continueListener.onClick(contentView);
                }
                });
            }
        } else {
            // The same slot reads delete when trackCount is above zero and cancel otherwise, but
            // either way it calls the delete listener.
            builder.setPositiveButton(activity.getString(trackCount>0?R.string.recordSave_Delete:R.string.label_cancel),
                    new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (deleteListener != null) deleteListener.onClick(contentView);
                }
            });
        }
        AlertDialog dialog = builder.setView(scroll).create();
        // Closing only through the buttons guarantees that one of the save, continue or delete
        // paths runs.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // Copies the current window attributes and overrides size and soft-input state, so the
        // window wraps its content and the keyboard opens for the name field.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
        dialog.show();
        dialog.getWindow().setAttributes(lp);

        final Dialog adlg = dialog;
        centerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Acts only for multi-track mode or an existing item, since a new single item has
                // no stored index to load.
                if ((multiTrack)||(style != null)){
                    // For a single item with trackCount zero, the edits are saved first with the
                    // same rules as OK, so the reload below sees them.
                    if ((trackCount == 0)&&(!multiTrack)){
                        String newName = nameInput.getText().toString();
                        PointStyle localstyle = (PointStyle)contentView.getTag();
                        localstyle.label = (newName.length() == 0) ? (multiTrack?"":getNameHint()) : newName;
                        localstyle.colorMode = colorMode;
                        localstyle.size = lineWidth;
                        localstyle.color = isRoute ? (localstyle.color & 0xFF000000) | (color & 0x00FFFFFF) : color;
                        if (saveListener != null) saveListener.onClick(contentView);
                    }
                    Rect rect = null;
                    if (!multiTrack){
                        // Loads by stored index from the route or track store and takes its
                        // bounds; a missing item leaves rect null and nothing further happens.
                        Track tl = aRoute?TrackDatabase.getInstance().loadRoute(style.index):TrackDatabase.getInstance().loadTrack(style.index);
                        if (tl != null) rect = tl.getMicroBounds();
                    }else for (int i=0;i<trackIds.length;i++){
                        Track tl = aRoute?TrackDatabase.getInstance().loadRoute(trackIds[i]):TrackDatabase.getInstance().loadTrack(trackIds[i]);  
                        if (tl != null){
                            Rect nrect = tl.getMicroBounds();
                            if (rect == null) rect = nrect;
                            else rect.union(nrect); 
                        }
                    }
                    // Only when some bounds were found does it delete or finish, zoom the map,
                    // request a redraw and close the dialog.
                    if (rect != null){
                        // With trackCount zero, the delete listener runs and the route or track
                        // manager is finished before zooming.
                        if (trackCount == 0){
                            if (deleteListener != null) deleteListener.onClick(contentView);
                            if (aRoute) {
                                if (RoutesManager.getInstance() != null) RoutesManager.getInstance().finish();
                            } else {
                                if (TracksManager.getCurrent() != null) TracksManager.getCurrent().finish();
                            }
                        }
                        MapView.getInstance().zoomToRect(rect);
                        MapView.getInstance().redraw = true;
                        adlg.dismiss();
                    }
                        
                }
            }
        });
    }
    public void setSaveListener(View.OnClickListener aSaveListener){
        saveListener = aSaveListener;
    }

    /**
     * Repaints the buttons with shades of the picked colour whatever the colour mode is; the save
     * handlers pick it up from color.
     */
    @Override
    public void onColorPicked(String dialogId, int color_) {
        color = color_;
        int[] shades = makeColorShades(color);
        colorButton1.setBackgroundColor(shades[0]);
        colorButton2.setBackgroundColor(shades[1]);
        colorButton3.setBackgroundColor(shades[2]);
        colorButton4.setBackgroundColor(shades[3]);
        colorButton5.setBackgroundColor(shades[4]);
        colorButton1.setTag(color);
    }

    public void setForceNew(boolean flag) {
        forceNew = flag;
    }
    
    /**
     * Must be called before show so that the multi-track layout and the empty label are chosen.
     */
    public void setTrackIds(int[]  aTrackIds){
        trackIds = aTrackIds;
        multiTrack = true;
    }

    // Opaque colours give five equal shades; otherwise the alpha rises in five steps towards opaque.
    int[] makeColorShades(int aColor) {
        int[] colors = new int[5];
        // Only a full alpha of 0xFF counts as opaque; any lower alpha takes the stepped branch.
        if ((aColor & 0xFF000000) == 0xFF000000) {
            for (int i = 0; i < 5; i++) colors[i] = aColor;
        } else {
            // The shift is arithmetic, so an alpha of 0x80 or more comes out negative and is
            // corrected: 0x80 gives -128, then 128. The step (255-128)/5 is 25, giving alphas 128,
            // 153, 178, 203 and 228.
            int alpha = (aColor & 0xFF000000)>>24;
            if (alpha < 0) alpha += 0x100;
            int step = (0xFF-alpha)/5;
            int rgb = aColor & 0x00FFFFFF;
            for (int i = 0; i < 5; i++) colors[i] = alpha + step*i;
            for (int i = 0; i < 5; i++) colors[i] = (colors[i] << 24)|rgb;
        }
        return colors;
    }

    /**
     * Stored for the delete, cancel and centre paths, all of which pass it the content view.
     */
    public void setDeleteListener(View.OnClickListener aDeleteListener){
        deleteListener = aDeleteListener;
    }

    public void setContinueListener(View.OnClickListener aContinueListener) {
        continueListener = aContinueListener;
    }
};
