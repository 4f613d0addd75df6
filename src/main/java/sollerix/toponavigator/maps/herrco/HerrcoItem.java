package sollerix.toponavigator.maps.herrco;

import sollerix.toponavigator.maps.R;

import java.util.UUID;

/**
 * Rubbish item on the recycling bin.
 */
public class HerrcoItem
{
	public enum PositionEnum
	{
		None(0),
		Right(1),
		Left(2);
		
		private int value;
		
		PositionEnum(int v)
		{
			value = v;
		}
		
		public static PositionEnum fromValue(int v)
		{
			for (PositionEnum pos : values())
			{
				if (pos.getValue() == v)
				{
					return pos;
				}
			}
			
			return None;
		}

		public int getValue()
		{
			return value;
		}
	}
	
	/**
	 * Bin type enumerator, containing a code (i.e. 0 for Organic) and a label string resource.
	 */
	public enum BinTypeEnum
	{
		Organic  (0, R.string.herrco_bin_type_organic),
		Paper    (1, R.string.herrco_bin_type_paper),
		Glass    (2, R.string.herrco_bin_type_glass),
		Plastic  (3, R.string.herrco_bin_type_plastic),
		Metal    (4, R.string.herrco_bin_type_metal),
		Other    (5, R.string.herrco_bin_type_other),
		GlassCustom(6, R.string.herrco_bin_type_glass),
		All		 ( 9, R.string.herrco_bin_type_all);
		
		private int code;
		private int label;
		
		BinTypeEnum(int c, int l)
		{
			code = c;
			label = l;
		}
		
		public static BinTypeEnum fromCode(int c)
		{
			for (BinTypeEnum bt : BinTypeEnum.values())
			{
				if (bt.getCode() == c)
				{
					return bt;
				}
			}
			return Organic;
		}

		public int getCode()
		{
			return code;
		}
	}
	
	private boolean visible;
    private int pointId;
    private boolean checked;
    private BinTypeEnum binType = BinTypeEnum.All;
    private int quantity;
    private int weight;
    private long trackId;
    private int bins = 1;
    private PositionEnum position;
    private boolean selected;
    private boolean starred;
    private boolean locked;
    private boolean archived;
    private String uuid = "";

    
	public PositionEnum getPosition()
	{
		return position;
	}
	
	public void setPointId(int pointId)
	{
		this.pointId = pointId;
	}
	
	public HerrcoItem()
	{
		super();
		
		uuid = UUID.randomUUID().toString();
	}
	
	public void setTrackId(long trackId)
	{
		this.trackId = trackId;
	}
	
	public void setBinType(BinTypeEnum binType)
	{
		this.binType = binType;
	}
	
	public void setPosition(PositionEnum position)
	{
		this.position = position;
	}
	
	public void setVisible(boolean visible)
	{
		this.visible = visible;
	}
	
	public BinTypeEnum getBinType()
	{
		return binType;
	}
	
	public void setQuantity(int quantity)
	{
		this.quantity = quantity;
	}
	
	public void setChecked(boolean checked)
	{
		this.checked = checked;
	}
	
	public int getQuantity()
	{
		return quantity;
	}
	
	public void setBins(int bins)
	{
		this.bins = bins;
	}
	
	public void setSelected(boolean selected)
	{
		this.selected = selected;
	}
	
	public int getBins()
	{
		return bins;
	}
	
	public void setWeight(int weight)
	{
		this.weight = weight;
	}
	
	public void setStarred(boolean starred)
	{
		this.starred = starred;
	}
	
	public int getWeight()
	{
		return weight;
	}
	
	public void setLocked(boolean locked)
	{
		this.locked = locked;
	}
	
	public void setArchived(boolean archived)
	{
		this.archived = archived;
	}
	
	public boolean getVisible()
	{
		return visible;
	}
	
	public boolean getChecked()
	{
		return checked;
	}
	
	public boolean getSelected()
	{
		return selected;
	}
	
	public boolean getStarred()
	{
		return starred;
	}
	
	public boolean getLocked()
	{
		return locked;
	}
	
	public boolean getArchived()
	{
		return archived;
	}

	public String getUuid()
	{
		return uuid;
	}
}
