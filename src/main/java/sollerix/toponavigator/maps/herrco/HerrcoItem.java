/*
 * Holds the survey data for one bin: its type, count, cleanliness, damage flags, side position,
 * owning point id and a random UUID. Two nested enums turn the stored integer codes back into
 * constants. Each lookup falls back to a default constant instead of failing on an unknown code.
 */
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
		
		/**
		 * Linear search over the three constants; any value other than 0, 1 or 2 maps to None
		 * rather than throwing, so a bad stored value reads as no position.
		 */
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
		/**
		 * The numeric code is what fromCode matches on; the second argument is a string resource
		 * id used as the display label.
		 */
		Organic  (0, R.string.herrco_bin_type_organic),
		Paper    (1, R.string.herrco_bin_type_paper),
		Glass    (2, R.string.herrco_bin_type_glass),
		Plastic  (3, R.string.herrco_bin_type_plastic),
		Metal    (4, R.string.herrco_bin_type_metal),
		Other    (5, R.string.herrco_bin_type_other),
		/**
		 * GlassCustom has its own code but shares the Glass label, so the two show the same text.
		 */
		GlassCustom(6, R.string.herrco_bin_type_glass),
		/**
		 * All uses code 9, leaving 7 and 8 unassigned; fromCode returns Organic for those.
		 */
		All		 ( 9, R.string.herrco_bin_type_all);
		
		private int code;
		private int label;
		
		BinTypeEnum(int c, int l)
		{
			code = c;
			label = l;
		}
		
		/**
		 * Unknown codes fall back to Organic, not All, so an out-of-range value is read as the
		 * first bin type.
		 */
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
	
	private boolean damageCap;
    private int pointer;
    private boolean damageBody;
    /**
     * New items start as All until setBinType is called.
     */
    private BinTypeEnum binType = BinTypeEnum.All;
    private int quantity;
    private int cleanliness;
    private long pointId;
    /**
     * Defaults to one bin; the other int fields start at 0 and every damage flag starts false.
     */
    private int bins = 1;
    /**
     * Stays null until setPosition is called, so getPosition can return null.
     */
    private PositionEnum position;
    private boolean damageHinge;
    private boolean damageLever;
    private boolean damageWheel;
    private boolean damageStick;
    private String uuid = "";

    
	public PositionEnum getPosition()
	{
		return position;
	}
	
	public void setPointer(int pointer)
	{
		this.pointer = pointer;
	}
	
	/**
	 * Each new instance gets a fresh random UUID string, replacing the empty default.
	 */
	public HerrcoItem()
	{
		super();
		
		uuid = UUID.randomUUID().toString();
	}
	
	public void setPointId(long pointId)
	{
		this.pointId = pointId;
	}
	
	public void setBinType(BinTypeEnum binType)
	{
		this.binType = binType;
	}
	
	public void setPosition(PositionEnum position)
	{
		this.position = position;
	}
	
	public void setDamageCap(boolean damageCap)
	{
		this.damageCap = damageCap;
	}
	
	public BinTypeEnum getBinType()
	{
		return binType;
	}
	
	public void setQuantity(int quantity)
	{
		this.quantity = quantity;
	}
	
	public void setDamageBody(boolean damageBody)
	{
		this.damageBody = damageBody;
	}
	
	public int getQuantity()
	{
		return quantity;
	}
	
	public void setBins(int bins)
	{
		this.bins = bins;
	}
	
	public void setDamageHinge(boolean damageHinge)
	{
		this.damageHinge = damageHinge;
	}
	
	public int getBins()
	{
		return bins;
	}
	
	public void setCleanliness(int cleanliness)
	{
		this.cleanliness = cleanliness;
	}
	
	public void setDamageLever(boolean damageLever)
	{
		this.damageLever = damageLever;
	}
	
	public int getCleanliness()
	{
		return cleanliness;
	}
	
	public void setDamageWheel(boolean damageWheel)
	{
		this.damageWheel = damageWheel;
	}
	
	public void setDamageStick(boolean damageStick)
	{
		this.damageStick = damageStick;
	}
	
	public boolean getDamageCap()
	{
		return damageCap;
	}
	
	public boolean getDamageBody()
	{
		return damageBody;
	}
	
	public boolean getDamageHinge()
	{
		return damageHinge;
	}
	
	public boolean getDamageLever()
	{
		return damageLever;
	}
	
	public boolean getDamageWheel()
	{
		return damageWheel;
	}
	
	public boolean getDamageStick()
	{
		return damageStick;
	}

	public String getUuid()
	{
		return uuid;
	}
}
