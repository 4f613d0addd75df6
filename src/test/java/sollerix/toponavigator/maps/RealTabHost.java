package sollerix.toponavigator.maps;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Replaces Robolectric's TabHost shadow, which keeps tabs out of the TabWidget, so that the real TabHost runs as on a device. */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	/** Likewise for the tab specs, so that the real TabHost gets their indicators. */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
