/*
 * Runs a started service that shows a centered, non-focusable splash overlay holding the app
 * title, the package version and client details, then removes it five seconds after the latest
 * start. The window manager, view, layout params, handler and hide task are static, so they are
 * shared across service instances in the process. A repeated start reuses an overlay that is still
 * shown, refreshes its texts and restarts the timer. Hiding stops the service and clears every
 * static except the window manager, so the next start builds a fresh view and fresh params.
 */
package sollerix.toponavigator.maps.notification;

import sollerix.toponavigator.maps.App;
import sollerix.toponavigator.maps.LicenseManager;
import sollerix.toponavigator.maps.R;
import sollerix.toponavigator.maps.herrco.HerrcoLicense;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class SplashScreen extends Service {

    // Объекты для работы с поверхностью оверлея
    private static WindowManager windowManager;
    private static RelativeLayout overlayLayout;
    private static WindowManager.LayoutParams layoutParams;

    private static Handler handler;
    private static Runnable hideRunnable;

    /**
     * Проверяем, что объект для работы с поверхностью оверлея существует
     */
    private void ensureWindowManager() {
        if (windowManager == null)
        	windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
    }

    /**
     * Проверяем, что параметры отображения оверлея инициализированы
     */
    private void ensureLayoutParams() {
        if (layoutParams == null) {
            // FLAG_NOT_FOCUSABLE keeps key input with the window underneath. WRAP_CONTENT combined
            // with CENTER gravity sizes the splash to its layout and centres it on screen.
            layoutParams = new WindowManager.LayoutParams(
            		WindowManager.LayoutParams.WRAP_CONTENT,
            		WindowManager.LayoutParams.WRAP_CONTENT,
		            WindowManager.LayoutParams.TYPE_PHONE,
		            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
		            PixelFormat.TRANSLUCENT);

            layoutParams.gravity = Gravity.CENTER;
        }
    }
    
    /**
     * Скрываем оверлей
     */
    private void hideOverlay(){
    	// stopSelf leads to onDestroy, which calls removeOverlay a second time. That second call
    	// does nothing harmful, because overlayLayout is already null and removeView is skipped.
    	super.stopSelf();
    	removeOverlay();
    }

    /**
     * Удаляем оверлей с поверхности
     */
    private void removeOverlay() {
    	// The method can be called repeatedly. Clearing layoutParams and overlayLayout makes the
    	// next onStartCommand recreate both, while windowManager is kept.
    	if(overlayLayout != null)
    		windowManager.removeView(overlayLayout);
    	handler = null;
    	hideRunnable = null;
    	layoutParams = null;
    	overlayLayout = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
        removeOverlay();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        ensureWindowManager();
        ensureLayoutParams();
        
        //если поверхности не существует, создадим
        boolean newOverlay = overlayLayout == null;
        if(newOverlay){
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            overlayLayout = (RelativeLayout) inflater.inflate(R.layout.splash, null);
        }
        
        //сначала обновим версию
        String versionName = "";
        // If the package lookup fails, the version text is left empty rather than aborting the
        // splash.
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {}
        
        //название программы
        String appTitle = getString(R.string.app_full_name);
        //название в зависимости от лицензии
        int licenseValue = LicenseManager.getLicenseValue();
        // A custom title is chosen only when the low 16 bits are all set. The top byte then picks
        // the title: for example, 0x0700FFFF >> 24 gives 7. The shift is arithmetic, so a value
        // with its top bit set is negative, matches no case and keeps the default title, as does
        // any unlisted byte.
        if ((licenseValue & 0xFFFF) == 0xFFFF)
            switch (licenseValue >> 24)
            {
                case 9:
                    appTitle = super.getString(R.string.app_full_name_9);
                    break;
                case 8:
                    appTitle = super.getString(R.string.app_full_name_8);
                    break;
                case 7:
                    appTitle = super.getString(R.string.app_full_name_7);
                    break;
                case 6:
                    appTitle = super.getString(R.string.app_full_name_6);
                    break;
                case 5:
                    appTitle = super.getString(R.string.app_full_name_5);
                    break;
                case 0:
                    appTitle = super.getString(R.string.app_full_name_full);
                    break;
            }


	  	
	    TextView txt = (TextView)overlayLayout.findViewById(R.id.txtLogo);
	    // Herrco clients get the client name instead of appTitle. They also get a
	    // license-dependent image and their own logo.
	    if(App.getClientType() == App.ClientType.Herrco){
	    	txt.setText(App.getClientType().getName());

            ImageView imgLeftGreen = (ImageView)overlayLayout.findViewById(R.id.imgLeftGreen);
            imgLeftGreen.setImageResource(HerrcoLicense.getLicenseType() == HerrcoLicense.LicenseTypeEnum.Glass ? R.drawable.herrco_splash_glass : R.drawable.herrco_splash_all);
            imgLeftGreen.setScaleType(ImageView.ScaleType.FIT_CENTER);
            ImageView imgLogo = (ImageView)overlayLayout.findViewById(R.id.imgLogo);
            imgLogo.setImageResource(R.drawable.ic_herrco_logo);
	    }
	    else
	    	txt.setText(appTitle);
        txt = (TextView)overlayLayout.findViewById(R.id.txtVersion);
        txt.setText(versionName);

        txt = (TextView)overlayLayout.findViewById(R.id.txtClient);
        // The client line is hidden with INVISIBLE rather than GONE, so it still occupies its
        // space in the layout.
        if(App.getClientType() == App.ClientType.Normal)
            txt.setVisibility(View.INVISIBLE);
        else
        {
		    txt.setText(HerrcoLicense.getLicenseType() == HerrcoLicense.LicenseTypeEnum.Glass ? R.string.app_herrco_glass : R.string.app_herrco_all);
        }
	    //и таймаут убирания
        if (newOverlay)
        	windowManager.addView(overlayLayout, layoutParams);
        // Cancelling the previous hide task means repeated starts extend the display to five
        // seconds after the most recent start, instead of hiding early.
        if(handler != null && hideRunnable != null)
        	handler.removeCallbacks(hideRunnable);
        
        handler = new Handler();
	    hideRunnable = new Runnable(){
			@Override
			public void run() {
				hideOverlay();
			}
	    };
        handler.postDelayed(hideRunnable, 5000);
        
        // With NOT_STICKY, the system does not recreate the service after killing it, so a splash
        // that was interrupted does not reappear.
        return START_NOT_STICKY;
    }
}
