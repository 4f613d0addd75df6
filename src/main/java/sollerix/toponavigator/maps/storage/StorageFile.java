/*
 * Acts as the base for export files, holding the context, the track source and a growing text log,
 * together with shared formatting helpers. create picks the concrete writer, and subclasses
 * implement exportFile using these helpers to turn dates, times, colors and points into strings.
 * One Calendar instance is reused by formatDate and formatTime, so their calls mutate shared
 * state. copyFile is a static helper for moving attached files alongside an export.
 */
package sollerix.toponavigator.maps.storage;

import sollerix.toponavigator.maps.App;
import sollerix.toponavigator.maps.data.ExportWriter;
import sollerix.toponavigator.maps.projection.CoordinateConverter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;

/**
 * Файл внутреннего формата приложения
 */
public abstract class StorageFile {

	public enum ExportTypeEnum{
		Points("POINTS"),
		Tracks("LINES"),
  		DataBook("DATABOOK");
		
		private String label;
		private ExportTypeEnum(String s){
			label = s;
		}
		public String getLabel(){
			return label;
		}
	}
	
	public static enum FileTypeEnum{
		TML,
		GPX,
		KML,
		DATABOOK
  	}
	//контекст, к-й может уведомлять клиента
	private Context context;
	//ссылка на источник треков
	private TrackSource source;
	//дата для форматирования
	private Calendar calendar;
	//форматированный текст, к-й формирует файл
	private String text = "";
	
	protected StorageFile(Context c, TrackSource src){
		context = c;
		source = src;
		calendar = Calendar.getInstance();
	}

	public static StorageFile create(TrackSource src, FileTypeEnum type){
		return create(App.getContext(), src, type);
	}
	
	/**
	 * Only TML produces an instance; GPX, KML, DATABOOK or any other type returns null, so callers
	 * must check the result.
	 */
	public static StorageFile create(Context context, TrackSource src, FileTypeEnum type){
		StorageFile res = null;
		if(type == FileTypeEnum.TML)
			res = new TmlStorageFile(context, src);
		return res;
	}
	
	public abstract boolean exportFile(ExportTypeEnum type, File dst, int[] trackIDs, int[] pointIDs, boolean withZ);

	/**
	 * Сохраняет файл из одного в другое место 
	 */
	public static void copyFile(String srcPath, String dstPath){
		// Copies the file through channel transfer. Any exception is swallowed, so a failed copy
		// gives no signal to the caller.
		try{
			File src = new File(srcPath);
			File dst = new File(dstPath);
        	FileInputStream inStream = new FileInputStream(src);
        	FileOutputStream outStream = new FileOutputStream(dst);
        	FileChannel inChannel = inStream.getChannel();
        	FileChannel outChannel = outStream.getChannel();
        	inChannel.transferTo(0, inChannel.size(), outChannel);
        	inStream.close();
        	outStream.close();
		}catch(Exception e){
		}
	}
	
	public TrackSource getSource(){
		return source;
	}
	
	public String getText(){
		return text;
	}
	/**
	 * Формирует координату
	 */
	protected String formatCoordinate(double n){
		// Scales by ten, truncates toward zero, and left-pads with zeros to at least three
		// characters: for example, 2.5 becomes 25 and then "025".
		String res = Integer.toString((int)(n * 10));
		while(res.length() < 3)
			res = "0" + res;
		return res;
	}
	
	/**
	 * Форматирует цвет
	 */
	protected String colorToString(int color){
		// Packs the color in blue-green-red order as one decimal number: for example, pure red
		// (255,0,0) gives "255" and pure blue gives 255*65536 = "16711680".
		return Integer.toString(Color.blue(color) * 65536 + 256 * Color.green(color) + Color.red(color));
	}
	
	/**
	 * Создает строку даты в виде дд/ММ/ГГГГ
	 */
	protected String formatDate(long value){
		String res = "";
		// A zero timestamp is treated as "no date" and yields an empty string. pad2 leaves a
		// four-digit year unchanged.
		if(value == 0)
			return res;
		calendar.setTime(new Date(value));
		res += pad2(calendar.get(Calendar.DAY_OF_MONTH)) + "/";
		res += pad2(calendar.get(Calendar.MONTH) + 1) + "/";
		res += pad2(calendar.get(Calendar.YEAR));
		return res;
	}
	
	/**
	 * Создает строку времени в виде ЧЧммсс
	 */
	protected String formatTime(long value){
		String res = "";
		// A zero timestamp yields "000000" rather than the local time of the epoch.
		if(value == 0)
			return "000000";
		calendar.setTimeInMillis(value);
		res += pad2(calendar.get(Calendar.HOUR_OF_DAY));
		res += pad2(calendar.get(Calendar.MINUTE));
		res += pad2(calendar.get(Calendar.SECOND));
		return res;
	}
	
	/**
	 * Добавляет 0, если значение < 10
	 */
	protected String pad2(int n){
		String val = Integer.toString(n);
		return val.length() < 2 ? "0" + val : val;
	}
	
	/**
	 * Создает представление точки в виде строки X#Y#Z#дата#время
	 */
	protected String formatPoint(ExportWriter.ExportWaypoint pt, CoordinateConverter converter){
		// The date and time fields come from the helpers above, so a point with time 0 ends in
		// "##000000". With a converter, the x and y values are grid coordinates printed with two
		// decimals; without one, they are longitude then latitude with six decimals.
		Formatter formatter = new Formatter();
		double x = pt.longitude, y = pt.latitude, z = pt.elevation;
		String ptDate = formatDate(pt.time);
		String ptTime = formatTime(pt.time);
		if(converter != null){
			// конвертируем в плоские координаты сетки
			CoordinateConverter.Vec3 pos = converter.wgs84ToGrid(y, x);
			x = pos.coordX;
			y = pos.coordY;
			formatter.format(Locale.ENGLISH, "%.2f#%.2f#%.1f#%s#%s", x, y, z, ptDate, ptTime);
		}
		else
		{
			formatter.format(Locale.ENGLISH, "%.6f#%.6f#%.1f#%s#%s", x, y, z, ptDate, ptTime);
		}
		String res = formatter.toString(); 
		formatter.close();
		return res;
	}
	
	/**
	 * Возвращает имя директории с фотографиями
	 */
	protected String photoDirName(File dst){
		// Strips only the last extension, so "trip.v2.tml" becomes "trip.v2_Photos/". A name
		// without a dot simply gets "_Photos/" appended.
		String res = dst.getName();
		int sep = res.lastIndexOf('.');
		if(sep > -1)
			res = res.substring(0, sep);
		return res + "_Photos/";
	}

	/**
	 * Добавляет строку к сформированному тексту документа
	 * @param s добавляемая строка
	 */
	protected void appendText(String s){
		// Null or empty input is ignored. Any other string is stored followed by a newline, so
		// getText returns the entries one per line.
		if(TextUtils.isEmpty(s))
			return;
		String txt = s;
		if(txt.length() > 0)
			txt += '\n';
		text += txt;
	}
}
