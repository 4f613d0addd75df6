package sollerix.toponavigator.maps;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/** Replaces Robolectric's TabHost shadow, which keeps tabs out of the TabWidget, so that the real TabHost runs as on a device. */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	/** Likewise for the tab specs, so that the real TabHost gets their indicators. */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/** Robolectric's TabActivity shadow hands out a TabHost of its own; this lets the real one run (with RealTabHost) */
	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivityGroup {
	}

	/**
	 * Starts a tab's activity as Robolectric starts activities (ActivityThread.startActivityNow does not run here)
	 * and passes the tab screen's resume and pause on to the shown one, as LocalActivityManager does.
	 */
	@Implements(LocalActivityManager.class)
	public static class TabActivities {
		private final Map<String, ActivityController<? extends Activity>> started = new HashMap<>();
		private ActivityController<? extends Activity> shown;
		private boolean resumed;

		@Implementation
		protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
			ActivityController<? extends Activity> tab = started.get(id);
			if (tab == null) {
				tab = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
						intent).create().start().postCreate(null);
				started.put(id, tab);
			}
			if (tab != shown && resumed) {
				if (shown != null)
					shown.pause();
				tab.resume();
			}
			shown = tab;
			return tab.get().getWindow();
		}

		@Implementation
		protected void dispatchResume() {
			resumed = true;
			if (shown != null)
				shown.resume();
		}

		@Implementation
		protected void dispatchPause(boolean finishing) {
			resumed = false;
			if (shown != null)
				shown.pause();
		}
	}
}
