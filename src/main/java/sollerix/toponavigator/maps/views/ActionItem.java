/*
 * Action entry holding an id, title, icon and checked flag. The no-argument constructor gives id
 * -1 with no title or icon, and checked stays false because nothing here sets it.
 */
package sollerix.toponavigator.maps.views;

import android.graphics.drawable.Drawable;

public class ActionItem
{
	private Drawable icon;
	private String title;
	private int id = -1;
	private boolean checked;
	
	public ActionItem()
	{
		this(-1, null, null);
	}

	public ActionItem(int itemId, String title, Drawable icon)
	{
		this.title = title;
		this.icon = icon;
		this.id = itemId;
	}

	public String getTitle()
	{
		return title;
	}

	public void setIcon(Drawable icon)
	{
		this.icon = icon;
	}

	public Drawable getIcon()
	{
		return icon;
	}

	public int getId()
	{
		return id;
	}

	public boolean isChecked()
	{
		return checked;
	}
}
