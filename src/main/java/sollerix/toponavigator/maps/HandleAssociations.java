/*
 * Receives a file-open intent. When the data path ends in .gpx, .kml or .tml, in any letter case,
 * it stores that path in the default shared preferences under fileToImport and starts MapActivity
 * in a new task as a main launcher intent. The activity shows nothing; it finishes in every case
 * except a null intent, which returns before finish().
 */
package sollerix.toponavigator.maps;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class HandleAssociations extends Activity
{
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent intent = getIntent ();
		if (intent == null)
			return;
	
		Uri u = intent.getData();
		String fileToOpen = "";
		if (u != null)
		{
			String path = u.getPath();
			if (path.toLowerCase().endsWith(".gpx") || path.toLowerCase().endsWith(".kml") || path.toLowerCase().endsWith(".tml"))
				fileToOpen = path;
		}
		setResult(RESULT_CANCELED);
		setIntent (null);
		if (fileToOpen.length() > 0)
		{
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
	        SharedPreferences.Editor edit = preferences.edit();
			edit.putString("fileToImport", fileToOpen);
			// commit() writes synchronously, so the path is stored before MapActivity is started.
			edit.commit();
	        Intent mainActivityIntent = new Intent(this, MapActivity.class);
	        mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        mainActivityIntent.setAction(Intent.ACTION_MAIN);
	        mainActivityIntent.addCategory(Intent.CATEGORY_LAUNCHER);
	        startActivity(mainActivityIntent);
		}
		finish();
	}
}
