/*
 * Shows the device's encoded install id in a read-only field and checks an activation key the user
 * types in. The key is decoded from Base32 and passed to a TripleDesDecryptor keyed by the device
 * UUID bytes, and any non-null result counts as valid. A valid key string is stored with
 * Preferences.setMapMask, which AboutTN6 later shows as the validation key, and the screen then
 * closes. A copy button puts the id on the clipboard.
 */
package sollerix.toponavigator.maps;

import sollerix.toponavigator.maps.data.TripleDesDecryptor;
import sollerix.toponavigator.maps.projection.Base32Codec;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class Activate_Key extends Activity {
	/**
	 * Gives the anonymous copy listener a Context for its Toast; it is set in onCreate before any
	 * button can be pressed.
	 */
	Activate_Key activity = null;
    EditText devIdEdit, keyEdit;
	Button activateButton, copyButton;
	
	private View.OnClickListener activateClickListener = new View.OnClickListener() {
        public void onClick(View v) {
        	byte[] id = LicenseManager.getUuidBytes();
        	String keyStr = keyEdit.getText().toString();
        	if (keyStr==null || keyStr.length()==0) keyStr = "2G7Y8Q1-W7NEGC"; 
        	// The decrypted bytes are only tested for null; their contents are not used after this
        	// check.
        	byte[] encryptedKey = Base32Codec.decode(keyStr);
        	TripleDesDecryptor decryptor = new TripleDesDecryptor(id);
        	byte[] key = decryptor.decrypt(encryptedKey);
        	boolean valid = key!=null;
        	showResult(valid);
        	if (valid) {
    			// The string as the user entered it is saved, not the decrypted bytes.
    			Preferences.setMapMask(keyStr);
        		finish();
        	}
        }
	};
	
	private View.OnClickListener copyClickListener = new View.OnClickListener() {
        public void onClick(View v) {
        	String id = LicenseManager.getUuidEncoded();
		    ClipboardManager clipboard = (ClipboardManager) getSystemService(Activity.CLIPBOARD_SERVICE);
		    // Uses the plain-text android.text.ClipboardManager API, which replaces whatever was
		    // on the clipboard.
		    clipboard.setText(id);
		    Toast.makeText(activity, getString(R.string.id_copied_to_clip), Toast.LENGTH_LONG).show();        	
        }
	};
	
	private void showResult(boolean success) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.actication_result_title));
		if (success) {
			builder.setMessage(getString(R.string.actication_result_messageOK));
		} else {
			builder.setMessage(getString(R.string.actication_result_messageFail));
		}
		// The OK listener is empty, so pressing it only triggers the default dismissal.
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		AlertDialog alertDlg = builder.create();
		alertDlg.show();
	}
	
    @SuppressLint("DefaultLocale")
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

		LocalizedApp.applyLocale(this);

        setContentView(R.layout.activate_key);

        activity = this;
        
        devIdEdit = (EditText)findViewById(R.id.edit_devID);
        devIdEdit.setText(LicenseManager.getUuidEncoded());
        // A null key listener plus no focus makes the id readable but impossible to edit.
        devIdEdit.setKeyListener(null);
        devIdEdit.setFocusable(false);

        keyEdit = (EditText)findViewById(R.id.edit_key);
        
        activateButton = (Button) findViewById(R.id.btn_activate);
        // The listeners are field initialisers, so they already exist when they are attached here.
        activateButton.setOnClickListener(activateClickListener);

        copyButton = (Button) findViewById(R.id.btn_copy);
        copyButton.setOnClickListener(copyClickListener);
    }

}
