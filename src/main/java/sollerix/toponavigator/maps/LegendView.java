/*
 * Shows a legend page in a WebView from local storage. When Legend.htm is missing from the Legend
 * folder under the base directory, the asset named Legend is unzipped there. The page is then
 * loaded from its file URI whether or not extraction worked.
 */
package sollerix.toponavigator.maps;

import sollerix.toponavigator.maps.data.TrackDatabase;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class LegendView extends Activity
{
	WebView webView;
	
    final String folderName = "Legend";

    /**
     * Writes each entry to path plus the entry name, copying one byte at a time. For file entries
     * only path itself is created, so a file inside a subfolder needs that folder's directory
     * entry earlier in the archive. Any exception stops extraction silently.
     */
    public void unzip(InputStream is, String path)
    {
      try
      {
        ZipInputStream zis = new ZipInputStream(is);
        ZipEntry ze;

        while ((ze = zis.getNextEntry()) != null)
        {
          if(ze.isDirectory())
          {
        	  TrackDatabase.ensureDir(path + ze.getName(), true);
          }
          else
          {
        	  TrackDatabase.ensureDir(path, true);
              FileOutputStream fout = new FileOutputStream(path + ze.getName());
              for (int c = zis.read(); c != -1; c = zis.read())
              {
                fout.write(c);
              }

              zis.closeEntry();
              fout.close();
          }
        }
        zis.close();
      }
      catch(Exception e)
      {
      }
    }
	
	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		LocalizedApp.applyLocale(this);
        setContentView(R.layout.legend);
        webView = (WebView)findViewById(R.id.web_view);
        
        TrackDatabase.ensureDir(TrackDatabase.getBaseDir(), true);
        String folder = TrackDatabase.getBaseDir() + folderName + "/";
        String file = folder +"Legend.htm";
        if (!(new File(file)).exists())
        {
        	try
        	{
	        	InputStream s = getAssets().open(folderName);
	        	unzip(s, folder);
	        	s.close();
        	} catch (IOException e)
        	{
        		e.printStackTrace();
        	}
        }
        
        webView.loadUrl(Uri.fromFile(new File(file)).toString());
	}
}
