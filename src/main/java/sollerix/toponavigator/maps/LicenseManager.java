/*
 * Derives a per-device UUID, reads license data from a file and from preferences, and exposes the
 * license value and level along with tile bounds for levels 5 to 9. init() must run first. It
 * fixes the UUID once per process and then checks the license file. The preference decryption and
 * the encoded identifier both depend on that UUID. The top byte of getLicenseValue's result is the
 * level, and computeLimits fills the bounds that the getMin and getMax methods scale to a zoom.
 */
package sollerix.toponavigator.maps;

import sollerix.toponavigator.maps.projection.Base32Codec;
import sollerix.toponavigator.maps.projection.GeoMath;
import sollerix.toponavigator.maps.data.TripleDesDecryptor;
import sollerix.toponavigator.maps.data.TrackDatabase;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

/**
 * Общий класс лицензирования. 
 *
 */
public class LicenseManager {
	
	/**
	 * volatile lets init's double-checked locking see a fully set UUID from any thread.
	 */
	protected static volatile UUID deviceUuid;
	
	/**
	 * Tile bounds at zoom 28. They stay -1 until computeLimits fills them for levels 5 to 9.
	 */
	static long minLimitA = -1;
	static long minLimitB = -1;
	static long maxLimitA = -1;
	static long maxLimitB = -1;
	
	/**
	 * XORs both values with key, then writes b's low byte as the high hex digits and a's as the
	 * low ones. Example: a 0x12, b 0x34 and key 0 give "3412", which is 13330.
	 */
	private static int xorHexPair(int a, int b, int key)
	{
		return Integer.valueOf(toHexByte(b ^ key) + toHexByte(a ^ key), 16);
	}
	
	/**
	 * Adds the bytes of the string in the platform charset. Bytes are signed, so non-ASCII
	 * characters add negative values. Example: "AB" gives 65 + 66 = 131.
	 */
	private static int byteSum(String st)	
	{
		int result = 0;
		byte[] data = st.getBytes();
		for ( int i = 0; i < data.length; i++ )
			result += data[i];
		
		return result;
	}
	
	/**
	 * For levels 5 to 9 at zoom above 12, shifts the zoom-28 bound right once per zoom level below
	 * 28. Example: zoom 20 divides by 256. Otherwise it returns 0. If computeLimits has not run
	 * yet, the stored -1 stays -1 after the shift.
	 */
	public static long getMinA(int zoom)
	{
		int level = getLicenseLevel();
		if ( (level >= 5 && level <= 9) && zoom > 12 ) {
			return minLimitA >> ( 28 - zoom );
		} else return 0;
	}

	public static long getMinB(int zoom)
	{
		int level = getLicenseLevel();
		if ( (level >= 5 && level <= 9) && zoom > 12 ) {
			return minLimitB >> ( 28 - zoom );
		} else return 0;
	}
	
	/**
	 * Shifts the same way as the minima. Unrestricted cases return Integer.MAX_VALUE instead of 0.
	 */
	public static long getMaxA(int zoom)
	{
		int level = getLicenseLevel();
		if ( (level >= 5 && level <= 9) && zoom > 12 ) {
			return maxLimitA >> ( 28 - zoom );
		} else return (long)Integer.MAX_VALUE;
	}
	
	public static long getMaxB(int zoom)
	{
		int level = getLicenseLevel();
		if ( (level >= 5 && level <= 9) && zoom > 12 ) {
			return maxLimitB >> ( 28 - zoom );
		} else return (long)Integer.MAX_VALUE;
	}
	
	/**
	 * Picks a coordinate pair per level and converts it to zoom-28 tile values through GeoMath.
	 * Minima are floored and maxima ceiled, so the edge tiles fall inside the bounds. Any level
	 * outside 5 to 9 leaves the fields unchanged.
	 */
	public static void computeLimits() {
		
		int licenseLevel = getLicenseLevel();
		double fi = 0;
		double la = 0;
		
		if ( licenseLevel < 5 || licenseLevel > 9 )
			return;

		double fi1 = 0, la1 = 0;
		
		switch (licenseLevel) {
		case 5:
			fi = 21.0;
			la = 38.4;
			
			fi1 = 23.6;
			la1 = 36.0;
			
			break;
		case 6:
			fi = 23.2;
			la = 36.0;
			
			fi1 = 26.4;
			la1 = 34.7;
			
			break;
		case 7:			
			fi = 23.2;
			la = 41.0;

			fi1 = 26.8;
			la1 = 38.0;

			break;
		case 8:
			fi = 23.6;
			la = 38.0;

			fi1 = 29.9;
			la1 = 35.3;

			break;
		case 9:
			fi = 19.4;
			la = 40.0;

			fi1 = 21.0;
			la1 = 37.2;

			break;
		}
				
		minLimitA = (long)Math.floor(GeoMath.toTileX(28.0f, fi));
		minLimitB = (long)Math.floor(GeoMath.toTileY(28.0f, la));	
		
		maxLimitA = (long)Math.ceil(GeoMath.toTileX(28.0f, fi1));
		maxLimitB = (long)Math.ceil(GeoMath.toTileY(28.0f, la1));
	}
	
	public static void init(Context context)
	{
		// Only the first caller computes the UUID. It tries the ANDROID_ID, unless it equals one
		// excluded constant, then the telephony device id, then a random UUID. The random UUID is
		// committed to preferences so later runs reuse it.
		if (deviceUuid == null) {
            synchronized (LicenseManager.class) {
                if (deviceUuid == null) {

                    final String androidId = 
                    	Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                    
                    try {
                        if (!"9774d56d682e549c".equals(androidId)) {
                        	
                            deviceUuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
                            
                        } else {
                        	
                            final String deviceId = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                            
                            if (deviceId != null) {
                                deviceUuid = UUID.nameUUIDFromBytes(deviceId.getBytes("utf8"));
                            } else {
                            	
                                final SharedPreferences prefs = context.getSharedPreferences("device_id.xml", Context.MODE_PRIVATE);
                                final String id = prefs.getString("device_id", null);

                                if (id != null) {
                                    deviceUuid = UUID.fromString(id);
                                } else {
                                    deviceUuid = UUID.randomUUID();
                                    prefs.edit().putString("device_id", deviceUuid.toString()).commit();
                                }
                            }
                        }
                    } catch (UnsupportedEncodingException e) {
                        // The checked encoding exception is rethrown unchecked.
                        throw new RuntimeException(e);
                    }
                }
            }
        }   
		
		// Runs on every init call, even when the UUID was already set.
		checkLicense();
	}

	/**
	 * Writes the low 64 bits and then the high 64 bits in big-endian order. When the first four
	 * bytes of a half are zero, only bytes 3 to 6 of that half are written, so the result is 8, 12
	 * or 16 bytes long. init must have set deviceUuid first.
	 */
	public static byte[] getUuidBytes() {
		
		long mLow = deviceUuid.getLeastSignificantBits();
		long mHigh = deviceUuid.getMostSignificantBits();
		
		byte[] bufferLow = ByteBuffer.allocate(8).putLong(mLow).array();
		byte[] bufferHigh = ByteBuffer.allocate(8).putLong(mHigh).array();

		byte[] uuidKey;

        ByteArrayOutputStream bos 
		= new ByteArrayOutputStream();
		 
		try {
						
			if ( bufferLow[0] == 0 && bufferLow[1] == 0 &&
					bufferLow[2] == 0 && bufferLow[3] == 0 )
				bos.write(bufferLow, 3, 4);
			else bos.write(bufferLow);
			
			if ( bufferHigh[0] == 0 && bufferHigh[1] == 0 &&
					bufferHigh[2] == 0 && bufferHigh[3] == 0 )
				bos.write(bufferHigh, 3, 4);
			else bos.write(bufferHigh);
		
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		uuidKey = bos.toByteArray();
					
		try {
			bos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return uuidKey;
	}
	
	public static String getUuidEncoded() {
		
		return Base32Codec.encode(getUuidBytes());
	}
	
	/**
	 * Returns the first line of the named file in TrackDatabase's root directory. It returns ""
	 * when the file is missing or empty or a read fails, and never returns null.
	 */
	private static String readFirstLine(String fileName)
	{
		String result = "";
		
		File licenseFile = new File(
				TrackDatabase.getRootDir() + File.separator + fileName);
		
		if ( licenseFile.exists() ) {

			try {
				
				FileInputStream fis = new FileInputStream(licenseFile);
				BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
				
				String st = reader.readLine();
				if ( st != null )
					result = st;
				
				reader.close();
				fis.close();
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}	
		
		return result;
	}
		
	public static int getLicenseLevel()
	{
		// The arithmetic shift keeps the top 8 bits. Example: the fallback value 0xFFFF0 gives
		// level 0.
		return getLicenseValue() >> 24;
	}
	
	/**
	 * Получить значение доступных пунктов меню из зашифрованной строки лицензии.
	 * 
	 * @return - код лицензии.
	 */
	
	public static int getLicenseValue()
	{
		// Returned when the preference is empty, decryption throws or returns null. The value is
		// 0xFFFF << 4 = 0xFFFF0.
		int result = 0xFFFF << 4;
		String licenseCode = Preferences.getMapMask().trim();
		
		try { 
			
			if ( licenseCode.length() > 0 ) {

				try {
					
					byte[] cypherData = Base32Codec.decode(licenseCode);
					
					final TripleDesDecryptor tripleDesDecryptor = 
							new TripleDesDecryptor(getUuidBytes());
					
					byte[] data = tripleDesDecryptor.decrypt(cypherData);
					if ( data != null ) {
						
						// The first four decrypted bytes form the big-endian result.
						ByteBuffer buffer = ByteBuffer.wrap(data);
						buffer.order(ByteOrder.BIG_ENDIAN);
						return buffer.getInt();
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		} finally {			
			
		}
		
		return result;
	}
	
	/**
	 * Produces the low byte as two lowercase hex digits. Examples: 5 gives "05", 0x1AB gives "ab",
	 * and -1 gives "ff".
	 */
	private static String toHexByte(int value)
	{
		String text = Integer.toHexString(value);
		
		if ( text.length() < 2 )
			text = "0" + text;
		
		return 
			text.length() > 2 ? text.substring(
			text.length() - 2, text.length()) : text;
	}
		
	/**
	 * Проверка файла лицензии и установка лицензии приложения.
	 */
	private static void checkLicense()
	{
		/*
		 * Строка лицензии в фигурных скобках: коды символов уменьшаются на 17,
		 * результат читается как пары шестнадцатеричных цифр. Последняя пара -
		 * ключ, первые 16 пар попарно дают 8 символов лицензии.
		 */
		  
		String licenseCode = readFirstLine("toponavigator.lic");
		
		// Any early return below leaves the application license unset. A pair that is not hex
		// throws NumberFormatException out of checkLicense and init.
		if ( licenseCode != null && licenseCode.length() >= 55 ) {
									
			if ( licenseCode.startsWith("{") ) {

				licenseCode = licenseCode.substring(1);

				if ( !licenseCode.endsWith("}") )
					return;
				
				licenseCode = licenseCode.substring(0, licenseCode.length() - 1);
				// Dashes are removed before decoding, so they do not shift the pairs.
				if ( licenseCode.contains("-") )
					licenseCode = licenseCode.replace("-", "");
					
				byte[] rowText = licenseCode.getBytes();

				String decode = "";

				// Шаг 1
				for ( int i = 0; i < rowText.length; i++ ) {
					
					// Example: 'A' (65) becomes '0' (48).
					decode += (char)(rowText[i] - 17);
				}
				
				// Число пар шестнадцатеричных цифр
				int pairBatchCount = (decode.length() / 2);
				int[] pairBatch = new int[pairBatchCount];
				
				for ( int i = 0; i < pairBatchCount; i++ ) {
					
					// Each pair becomes a value from 0 to 255. Integer division drops a trailing
					// odd character.
					pairBatch[i] = Integer.valueOf(
							decode.substring(i * 2, i * 2 + 2), 16);
				}
				
				decode = "";
				
				// Ключ преобразования пар содержится в последней паре
				int key = pairBatch[pairBatchCount - 1];
				
				// Декодируем строку лицензии
				for ( int i = 0; i < 8; i++ ) {
					
					// Each output character is two adjacent pairs XORed together and with key.
					// Pairs 0 to 15 produce the 8 characters.
					decode += (char)
							(pairBatch[i * 2 + 1] ^ pairBatch[i * 2] ^ key);
				}
							
				String mapMask = Preferences.getMapMask().trim();
				
				// There are two paths. With no stored preference string, a companion file line
				// "code|sign" is accepted when code equals the 8 decoded characters, and sign is
				// saved as the preference. Otherwise the two halves of the stored string around
				// its first dash must match checksums carried in the pairs.
				if ( mapMask.length() == 0 ) {
					
					// Строки лицензии нет: берём её из сохранённого файла,
					// если записанный в нём код совпадает с декодированным
					
					// Стандартное имя файла, содержащего код + строку лицензии
					String licenseFileName = "toponavigator.txt";
					
					licenseCode = readFirstLine(licenseFileName);
					
					if ( licenseCode == null || licenseCode.length() < 8 )
						return;
					
					int splitPos = licenseCode.indexOf("|");
					if ( splitPos < 0 )
						return;
					
					String sign = licenseCode.substring(splitPos + 1);
										
					if ( !decode.equals(licenseCode.substring(0, splitPos)) )
						return;
					else {
						Preferences.setMapMask(sign);
					}
					
				} else {

					int pos = mapMask.indexOf("-");
							
					if ( pos < 0 )
						return;

					// Контрольная сумма первой части строки: пары от -5 до -4
					int pa = xorHexPair(
							pairBatch[pairBatchCount - 5], pairBatch[pairBatchCount - 4], key);
										
					// The byte sum of the text before the first dash must equal the checksum taken
					// from the fifth- and fourth-last pairs.
					if ( byteSum(mapMask.substring(0, pos)) != pa )
						return;
							
					// Контрольная сумма второй части строки: пары от -3 до -2
					int pb = xorHexPair(
							pairBatch[pairBatchCount - 3], pairBatch[pairBatchCount - 2], key);

					if ( byteSum(mapMask.substring(pos + 1)) != pb )
						return;					
				}

				// Reached only when one of the two checks above has passed.
				App.setLicense(decode);
			}
			
		}				
	}
	
}
