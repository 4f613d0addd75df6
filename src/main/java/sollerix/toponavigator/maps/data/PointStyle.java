/*
 * Plain mutable holder of a point's display settings and bookkeeping values, all public fields
 * with no behaviour.
 */
package sollerix.toponavigator.maps.data;

public class PointStyle {
	
	public String label = "";
	public boolean visible = true;
	public int color = 0xffff00ff;	
	public int colorMode = 0;
	public int size = 10;
	public boolean enabled = true;
    public boolean selected = false;
    public boolean hidden = false;
	public int level = 0;
	public boolean locked = false;
	public boolean highlighted = false;
	public int index;
	public double distance;
	public long timestamp;
}
