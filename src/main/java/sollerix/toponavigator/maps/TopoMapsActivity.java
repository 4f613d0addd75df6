/*
 * Launch entry that starts the SPLASH_SCREEN service only while no MapActivity instance exists,
 * ignoring any failure, then opens MapActivity and finishes itself.
 */
package sollerix.toponavigator.maps;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public class TopoMapsActivity  extends FragmentActivity{
	
    @Override
    protected void onCreate(Bundle bundle) {
    	super.onCreate(bundle);
    	if (MapActivity.getInstance() == null) {
			try {
				super.startService(new Intent("sollerix.toponavigator.maps.notification.SPLASH_SCREEN").setPackage(getPackageName()));
			} catch (Exception e) {
				// ignore
			}
		}
    	super.startActivity(new Intent(this, MapActivity.class));
    	super.finish();
    } 
}
