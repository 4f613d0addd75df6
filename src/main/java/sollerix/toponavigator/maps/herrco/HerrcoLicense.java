/*
 * Keeps one license type in a static field shared by the whole process and maps raw integer codes
 * onto four license categories through ranges rather than exact matches.
 */
package sollerix.toponavigator.maps.herrco;

public class HerrcoLicense 
{
	public enum LicenseTypeEnum
	{
		Blue(1),
		Both(2),
		BlueFull(3),
		Glass(99);
		
		private int value;
		
		LicenseTypeEnum(int v)
		{
			value = v;
		}
		
		/**
		 * Mapping by range: 0 gives BlueFull, 1 to 10 give Blue, 11 to 20 give Both, 99 gives
		 * Glass, and anything else gives BlueFull. For example, 15 gives Both. The enum's own
		 * value field is not consulted here.
		 */
		public static LicenseTypeEnum fromValue(int v)
		{
			if (v == 0)
			{
				return BlueFull;
			}
			else if (v > 0 && v < 11)
			{
				return Blue;
			}
			else if (v > 10 && v < 21)
			{
				return Both;
			}
			else if (v == 99)
			{
				return Glass;
			}
			else
			{
				return BlueFull;
			}
		}
	}
	
	/**
	 * Defaults to BlueFull until setLicenseType is called.
	 */
	private static LicenseTypeEnum licenseType = LicenseTypeEnum.BlueFull;
	
	public static LicenseTypeEnum getLicenseType()
	{
		return licenseType;
	}
	
	public static void setLicenseType(int licenseType)
	{
		HerrcoLicense.licenseType = LicenseTypeEnum.fromValue(licenseType);
	}
}
