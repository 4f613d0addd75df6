/*
 * Fills an about screen with the Android release, the encoded install id, the stored validation
 * key and a product name with the app version. The product name depends on the integer from
 * LicenseManager.getLicenseValue. Tapping the company label opens the company URL in a browser,
 * with its host swapped for the one returned by Preferences.getServerHost.
 */
package sollerix.toponavigator.maps;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/* Screen used to present about data */
public class AboutTN6 extends Activity {
    private TextView versionView, companyView, installIdView, validationKeyView, androidVerView;
	
    /** Open given url in browser */
    private void openUrl(String url) {
        // Builds an ACTION_VIEW intent. startActivity throws ActivityNotFoundException if no
        // installed app can handle the URL.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

	    // Runs before the layout is inflated, ahead of any getString call in this method.
	    LocalizedApp.applyLocale(this);

	    setContentView(R.layout.about);

	    versionView = (TextView)findViewById(R.id.appVer);
        installIdView = (TextView)findViewById(R.id.install_id);
        companyView = (TextView)findViewById(R.id.company);
        validationKeyView = (TextView)findViewById(R.id.validationKey);
        androidVerView = (TextView)findViewById(R.id.android_ver);

	    androidVerView.setText(Build.VERSION.RELEASE);

	    installIdView.setText(LicenseManager.getUuidEncoded());
	    validationKeyView.setText(Preferences.getMapMask());

	    String productName = getString(R.string.app_full_name);
	    
	    int license = LicenseManager.getLicenseValue();
	    // The low 16 bits give the type; only all ones (0xffff) switches to an edition name chosen
	    // by the top byte. Example: 0x0500FFFF gives type 0xffff and expire 5, so app_full_name_5
	    // is used.
	    int type = license & 0xffff;
	    
	    if (type==0xffff) {
	    	// The shift keeps the sign, so a value with its top bit set yields a negative expire
	    	// and falls through to app_full_name.
	    	int expire = license>>24;
	    	int st = R.string.app_full_name;
	    	// A value with no case keeps the plain app_full_name.
	    	switch (expire) {
	    	case 0: st = R.string.app_full_name_full; break;
	    	case 5: st = R.string.app_full_name_5; break;
	    	case 6: st = R.string.app_full_name_6; break;
	    	case 7: st = R.string.app_full_name_7; break;
	    	case 8: st = R.string.app_full_name_8; break;
	    	case 9: st = R.string.app_full_name_9; break;
	    	}
	    	productName = getString(st);
	    }
	    
	    try {
		    PackageManager pm = getPackageManager();
		    // Flags 0 are enough here because only versionName is read. If the package is not
		    // found, the label shows the product name without a version.
		    PackageInfo pi = pm.getPackageInfo(this.getPackageName(), 0);	    	
	    	
	    	versionView.setText(productName + ", ver " + pi.versionName);
	    } catch (PackageManager.NameNotFoundException e) {
	    	versionView.setText(productName);
	    }

	    companyView.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View arg0) {
			    Uri companyUri = Uri.parse(getString(R.string.about_company_url));
			    // Only the authority of the configured URL is replaced, and path and query stay as
			    // they are. The host is looked up again on each tap.
			    openUrl(companyUri.buildUpon().encodedAuthority(Preferences.getServerHost(companyUri.getEncodedAuthority())).build().toString());
		    }
	    });
    }
    
}
