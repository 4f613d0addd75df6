/*
 * Builds and shows an export options dialog with four format buttons, a file-name field and an
 * email checkbox. Pressing a format button stores its index, highlights that button and rewrites
 * the extension of the typed name. On confirm, the format index and email flag are packed into an
 * Integer stored as the tag of the inflated content view, and that view is passed to the confirm
 * listener. Cancel passes the same view to the cancel listener. The TML button appears only when
 * the license value has all of its low 16 bits set.
 */
package sollerix.toponavigator.maps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;

/**
 * Диалоговое окно задания имени результирующего файла на экспорт.
 *
 */
public class ExportDialog {
	
    /**
     * Called with the content view when cancel is pressed. While it is null, cancel does nothing
     * beyond closing the dialog.
     */
    View.OnClickListener cancelListener;

    View.OnClickListener confirmListener;


    // Имя файла без расширения и суффикса по умолчанию
    public String baseName = "";
    
    // Кнопки задания формата результата
    public ImageButton tmlButton;    
    public ImageButton kmlButton;
    public ImageButton kmzButton;
    public ImageButton gpxButton;
    
    // Флажок отсылки результирующего файла
    public CheckBox emailCheckBox;

    // Строка ввода имени файла
    public EditText fileNameEdit;
    
    Activity activity;

    ExportDialog owner = null;
    
    // Формат экспорта по умолчанию
    int formatIndex = 0;
    
    // Суффикс файла экспорта по умолчанию
    private String defaultExtension = ".TML";
    
    public ExportDialog() {
    	
    }

    // Установка активных кнопок, изменение суффикса файла
    private void updateFileName()
    {
        // Needs activity, the four buttons and fileNameEdit, which show() assigns first. The
        // background drawables are looked up again on every call.
        Drawable drawableEnabled, drawableDisabled;

        drawableEnabled = activity.getResources()
                .getDrawable(R.drawable.button_head);
        drawableDisabled = activity.getResources()
                .getDrawable(R.drawable.button_list);

        tmlButton.setBackgroundDrawable(this.formatIndex == 0 ? drawableEnabled : drawableDisabled);
        kmlButton.setBackgroundDrawable(this.formatIndex == 1 ? drawableEnabled : drawableDisabled);
        kmzButton.setBackgroundDrawable(this.formatIndex == 2 ? drawableEnabled : drawableDisabled);
        gpxButton.setBackgroundDrawable(this.formatIndex == 3 ? drawableEnabled : drawableDisabled);
        
        String extension;
    	// Any index other than 1 to 3 uses defaultExtension.
    	switch (this.formatIndex) {
    	case 1://KML
    		extension = ".KML";
			break;
    	case 2://KMZ
    		extension = ".KMZ";
			break;
		case 3://GPX
    		extension = ".GPX";
			break;
		default://TML
    		extension = this.defaultExtension;
    	}
    	    	
    	// An empty field gets baseName plus the extension. Example: base "track" with KML selected
    	// gives "track.KML".
    	if ( fileNameEdit.getText().toString().length() == 0 ) {
    		fileNameEdit.setText(this.baseName + extension);
    	} else {

    		String fName = fileNameEdit.getText().toString();
    		
    		// Splits on dots, drops the last segment and appends the new extension. Example:
    		// "a.b.KML" switched to GPX gives "a.b.GPX". A name without a dot, such as "route",
    		// becomes "route.GPX".
    		String[] items = fName.split("\\.");
    		
    		if ( items.length > 1 ) {
   		
    			String base = items[0];
    			for ( int i = 1; i < items.length - 1; i++ )
    				base += "." + items[i];
    			
    			base += extension;
    			
    			fileNameEdit.setText(base);
    		} else {
    			fileNameEdit.setText(fName + extension);
    		}
    	}
    	
    	
    }

    /**
     * Every call inflates a fresh layout, reassigns the button and field references, and builds a
     * new dialog.
     */
    public void show(Activity activity, String baseFileName) {
        owner = this;
        this.activity = activity;
        
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        
        String title = activity.getResources().getString(R.string.export_options_title);
        builder.setTitle(title);

        this.baseName = baseFileName;

        // Главный контейнер диалогового окна
        final ScrollView menu = new ScrollView(activity);

        LayoutInflater inflater = activity.getLayoutInflater();

        final View menuEntry = inflater.inflate(R.layout.export_menu, menu, false);

        this.gpxButton = (ImageButton)menuEntry.findViewById(R.id.btn_gpxExport);
        this.kmlButton = (ImageButton)menuEntry.findViewById(R.id.btn_kmlExport);
        this.kmzButton = (ImageButton)menuEntry.findViewById(R.id.btn_kmzExport);
        this.tmlButton = (ImageButton)menuEntry.findViewById(R.id.btn_tmlExport);

        fileNameEdit = (EditText)menuEntry.findViewById(R.id.editTextFName);
        
        // Example: without a license, getLicenseValue returns 0xFFFF0, and 0xFFFF0 & 0xFFFF =
        // 0xFFF0 is not 0xFFFF. The TML button is hidden and KML becomes the starting format.
        if ( ( LicenseManager.getLicenseValue() & 0x0000FFFF ) == 0x0000FFFF ) {
        	tmlButton.setVisibility(View.VISIBLE);
        	this.formatIndex = 0; // TML
        } else {
        	tmlButton.setVisibility(View.GONE);
        	this.formatIndex = 1; //KML
        }
        
        // Runs before emailCheckBox is assigned, which is harmless because updateFileName never
        // touches the checkbox.
        updateFileName();
        
        emailCheckBox = (CheckBox) menuEntry.findViewById(R.id.checkSendEmail);

        tmlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                formatIndex = 0;
                updateFileName();
            }
        });

        kmlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                formatIndex = 1;
                updateFileName();
            }
        });

        kmzButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                formatIndex = 2;
                updateFileName();
            }
        });

        gpxButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                formatIndex = 3;
                updateFileName();
            }
        });

        menu.addView(menuEntry);
            
    	String okText = this.activity.getString(android.R.string.ok);
    			
        // The OK action sits in the builder's negative slot and cancel in the positive slot. The
        // handlers, not the slot, decide what each button does.
        builder.setNegativeButton(okText,
        		new DialogInterface.OnClickListener() {
            
        	@Override
        	public void onClick(DialogInterface dialog, int which) {
				
				int mode = 0;
				// The format index sits in bits 8 and up, and the email flag is bit 1. Example:
				// KMZ (2) with email checked gives 2 << 8 | 2 = 514.
				mode |= formatIndex << 8;//Форматный индекс
				mode |= emailCheckBox.isChecked() ? 2 : 0;//Флажок отсылки на почту
				menuEntry.setTag(new Integer(mode));

                if (confirmListener != null) {
                	// Refreshes the name so its extension matches the final format before the
                	// listener reads the view. This only happens when a confirm listener is set.
                	updateFileName();
                	confirmListener.onClick(menuEntry);
                }

            }
        });
        
    	String cancelText = this.activity.getString(R.string.label_cancel);
    	
        builder.setPositiveButton(cancelText,
            new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                if (cancelListener != null) {
                    cancelListener.onClick(menuEntry);
                }
            }
        });

        Dialog dialog = builder.setView(menu).create();
        
        // Starts from the window's current attributes and switches to wrap-content size with the
        // soft keyboard shown. The parameters are applied after show().
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
        
        dialog.show();
        dialog.getWindow().setAttributes(lp);
        
    }
    
    public void setConfirmListener(View.OnClickListener listener) {
    	confirmListener = listener;
    }
    
    /**
     * Replaces the extension used for index 0 and for any index outside 1 to 3.
     */
    public ExportDialog(String extension) {
    	this.defaultExtension = extension;
    }
}
