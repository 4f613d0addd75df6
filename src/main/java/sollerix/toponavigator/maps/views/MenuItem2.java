package sollerix.toponavigator.maps.views;

import android.graphics.drawable.Drawable;

public class MenuItem2
{
	private Drawable icon;
	private String title;
	private int id = -1;
	private boolean checked;
	
	public MenuItem2()
	{
		this(-1, null, null);
	}

	public MenuItem2(int itemId, String title, Drawable icon)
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
