package sollerix.toponavigator.maps;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Application that shows its screens in the language chosen in the settings.
 */
public class LocalizedApp extends Application {

	/** Applies Preferences.guiLang ("_" = the system's language) to the resources of the given context */
	@SuppressWarnings("deprecation")
	public static void applyLocale(Context context) {
		Locale locale;
		if (Preferences.guiLang == null || Preferences.guiLang.compareTo("_") == 0)
			locale = Resources.getSystem().getConfiguration().locale;
		else
			locale = new Locale(Preferences.guiLang);

		Resources resources = context.getResources();
		Configuration config = new Configuration(resources.getConfiguration());
		config.locale = locale;
		resources.updateConfiguration(config, resources.getDisplayMetrics());
	}
}
