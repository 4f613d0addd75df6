/*
 * Writes an export in the tml XML format: a header with type, file name, spatial reference and,
 * for non-Normal clients, client identification. Then, depending on the export type, it writes
 * polylines for the chosen tracks followed by the source's own waypoints, and/or the chosen points
 * with their photos copied into a sibling folder. Track and point data comes from the TrackSource,
 * which may insert extra elements through writeTrack and writeWaypoint at fixed positions.
 * Failures are logged with appendText and reported as a false result.
 */
package sollerix.toponavigator.maps.storage;

import sollerix.toponavigator.maps.App;
import sollerix.toponavigator.maps.Preferences;
import sollerix.toponavigator.maps.data.ExportWriter;
import sollerix.toponavigator.maps.data.TrackDatabase;
import sollerix.toponavigator.maps.projection.CoordinateConverter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.xmlpull.v1.XmlSerializer;

/**
 * Файл в доменном формате приложения
 */
public class TmlStorageFile extends StorageFile{
	
	TmlStorageFile(Context c, TrackSource src){
		super(c, src);
	}
	
	/**
	 * Сохраняет выбранные треки и точки в tml-формате
	 * @param dst файл, куда нужно сохранить
	 * @param trackIDs идентификаторы треков
	 * @param withZ признак вывода координат в проекции
	 * @return false, если не удалось сохранить
     */
    @Override
    @SuppressLint("SimpleDateFormat")
    public boolean exportFile(ExportTypeEnum type, File dst, int[] trackIDs, int[] pointIDs, boolean withZ){
		
		// Every path through the try and catch blocks assigns res, and the finally block can still
		// turn it to false. An existing dst is deleted first; otherwise its parent folders are
		// created so the stream can open.
		boolean res;
		//если файл существует, то удалим его
		if(dst.exists())
			dst.delete();
		else
			//создадим каталог для сохранения
			dst.getParentFile().mkdirs();

        // This formatter is used only for point TIME elements: UTC with a literal Z suffix, for
        // example "2020-01-02T03:04:05Z".
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));

		FileOutputStream fileOS = null;
		try{
			// A non-null converter switches formatPoint from six-decimal degrees to two-decimal
			// grid coordinates.
			CoordinateConverter converter = withZ ? new CoordinateConverter() : null;

			//создаем файл
			fileOS = new FileOutputStream(dst);
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(fileOS, "UTF-8");
			serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true); 
			serializer.startDocument("UTF-8", true);
			serializer.startTag(null, "tml");
			serializer.attribute(null, "xmlns", "http://maps.example/tml/1.0");
			serializer.startTag(null, "Document");

			//формируем шапку отчета
			//сначала тип и имя
			serializer.startTag(null, "type");
			serializer.text(type.getLabel());
			serializer.endTag(null, "type");
			serializer.startTag(null, "name");
			serializer.text(dst.getName());
			serializer.endTag(null, "name");
			//система координат
			serializer.startTag(null, "spatialref");
			serializer.text("EPSG:2100");
			serializer.endTag(null, "spatialref");
			//класс приложения
			if(App.getClientType() != App.ClientType.Normal){
				serializer.startTag(null, "client");
				serializer.text(App.getClientType().getName());
				serializer.endTag(null, "client");
				serializer.startTag(null, "clientID");
				serializer.text(Integer.toString(App.getLicenseNumber()));
				serializer.endTag(null, "clientID");
				serializer.startTag(null, "clientKey");
				serializer.text(Preferences.getMapMask());
				serializer.endTag(null, "clientKey");
			}

			//цикл по выбранным трекам
			if(type != ExportTypeEnum.Points){
				// Tracks and DataBook exports need a non-null trackIDs array; a null array throws
				// a NullPointerException, which is caught below and gives false. All placemarks
				// are loaded with segment data before any POLYLINE is written.
				ExportWriter.ExportPlacemark[] placemarks = new ExportWriter.ExportPlacemark[trackIDs.length];
				//сначала заполним стек треков
				for(int i = 0; i < trackIDs.length; i++)
                    placemarks[i] = getSource().getTrack(trackIDs[i], true);

				for(ExportWriter.ExportPlacemark trk : placemarks){
					// A track is skipped entirely when it is null, has no segments, or its first
					// segment has no points. Later segments are not checked, so an empty later
					// segment yields an empty VERTICES element.
					if(trk == null || trk.segments.size() == 0 || trk.segments.get(0).points.size() == 0)
						continue;
		        	// начало трека
		        	serializer.startTag(null, "POLYLINE");
		        	// название
		            serializer.startTag(null, "NAME");
		            serializer.text(trk.name);
		            serializer.endTag(null, "NAME");

					//uid глобальный
		            if(!TextUtils.isEmpty(trk.uid)){
						serializer.startTag(null, "GUID");
						serializer.text(trk.uid);
						serializer.endTag(null, "GUID");
		            }
		            
		            //trkseg
                    getSource().writeTrack(serializer, trk.id);
					//visible
		            serializer.startTag(null, "VISIBLE");
		            serializer.text(trk.visible ? "1" : "0");
		            serializer.endTag(null, "VISIBLE");
					//символ
		            String symbol = "0#0#0#255#" + colorToString(trk.color) + "#0#" + Integer.toString(trk.width) + "#255#0#0#0#255";
		            // Only the color, packed in blue-green-red order by colorToString, and the
		            // integer width vary between tracks; the other fields are fixed.
		            serializer.startTag(null, "SYMBOL");
		            serializer.text(symbol);
		            serializer.endTag(null, "SYMBOL");

                    //дата
                    if(trk.segments.size() > 0) {
                        // DATE comes from the first point of the first segment. For time 0,
                        // formatDate returns an empty string, so the element is written empty.
                        ExportWriter.SegmentData seg = trk.segments.get(0);
                        if (seg.points.size() > 0) {
                            ExportWriter.ExportWaypoint pt = seg.points.get(0);
                            serializer.startTag(null, "DATE");
                            serializer.text(formatDate(pt.time));
                            serializer.endTag(null, "DATE");
                        }
                    }

		            //сформируем сегменты трека
                    for (ExportWriter.SegmentData seg : trk.segments) {
                        // Each segment gets its own VERTICES element, whose text is built in one
                        // buffer starting with a line break and indent.
                        StringBuilder data = new StringBuilder();
                        data.append("\r\n\t\t\t");
                        serializer.startTag(null, "VERTICES");
                        int curr = 0, total = seg.points.size();
                        for (ExportWriter.ExportWaypoint pt : seg.points) {
                            String ptRef = formatPoint(pt, converter);
                            data.append(ptRef);
                            // The point id is appended as an extra #-field only for points with a
                            // positive id that carry a bin.
                            if (pt.id > 0 && pt.hasBin)
                                data.append("#" + pt.id);
                            // Points are separated by a comma plus a newline and indent, and the
                            // last point is followed by a shallower indent: for example, two
                            // points give "\r\n\t\t\tP1,\r\n\t\t\tP2\r\n\t\t".
                            if (++curr < total)
                                data.append(",\r\n\t\t\t");
                            else
                                data.append("\r\n\t\t");
                        }
                        serializer.text(data.toString());
                        serializer.endTag(null, "VERTICES");
                    }
		            // конец трека
		            serializer.endTag(null, "POLYLINE");
				}

				//точки источника
				if(getSource().hasWaypoints()){
					//для каждой точки
                    for (ExportWriter.ExportWaypoint pt : getSource().listWaypoints()) {
                        // The source's own waypoints follow all polylines in every non-Points
                        // export. Each carries TRACK_ID and VERTEX_ID so it can be matched to a
                        // vertex, and writeWaypoint adds extra elements before the point closes.
                        serializer.startTag(null, "POINT");
                        //позиция
                        String pos = formatPoint(pt, converter);
                        serializer.startTag(null, "POS");
                        serializer.text(pos);
                        serializer.endTag(null, "POS");
                        //имя пина
                        serializer.startTag(null, "NAME");
                        serializer.text(pt.name);
                        serializer.endTag(null, "NAME");
                        //идентификатор стека
                        serializer.startTag(null, "TRACK_ID");
                        serializer.text(Long.toString(pt.trackId));
                        serializer.endTag(null, "TRACK_ID");
                        //идентификатор вершины
                        serializer.startTag(null, "VERTEX_ID");
                        serializer.text(Long.toString(pt.id));
                        serializer.endTag(null, "VERTEX_ID");

                        //расширенные данные
                        getSource().writeWaypoint(serializer, pt.id);

                        // конец точки
                        serializer.endTag(null, "POINT");
                    }
                }
			}

			//цикл по выбранным пинам
			if(type != ExportTypeEnum.Tracks){
				// For dst "/x/out/a.tml", photoDirName is "a_Photos/" and photoPath is
				// "/x/out/a_Photos/". PHOTO elements hold the relative form.
				String photoDirName = photoDirName(dst), photoPath = dst.getParent() + "/" + photoDirName;
				for(int ptID : pointIDs){
                    // Points and DataBook exports need a non-null pointIDs array. Ids for which
                    // the source returns null are skipped without any output.
                    ExportWriter.ExportWaypoint pt = super.getSource().getWaypoint(ptID);
                    if (pt != null) {
                        serializer.startTag(null, "POINT");
                        //позиция
                        String pos = formatPoint(pt, converter);
                        serializer.startTag(null, "POS");
                        serializer.text(pos);
                        serializer.endTag(null, "POS");
                        //имя пина
                        serializer.startTag(null, "NAME");
                        serializer.text(pt.name);
                        serializer.endTag(null, "NAME");
                        //Комментарий / описание
                        serializer.startTag(null, "COMMENT");
                        serializer.text(pt.description);
                        serializer.endTag(null, "COMMENT");
                        //иконка
                        serializer.startTag(null, "SYMBOL");
                        serializer.text(pt.symbol);
                        serializer.endTag(null, "SYMBOL");
                        //признак видимости
                        serializer.startTag(null, "VISIBLE");
                        serializer.text(pt.visible ? "1" : "0");
                        serializer.endTag(null, "VISIBLE");
                        //время и дата создания
                        if (pt.time != 0) {
                            // TIME is written only for a nonzero timestamp, in the UTC format set
                            // up above.
                            serializer.startTag(null, "TIME");
                            serializer.text(df.format(new Date(pt.time)));
                            serializer.endTag(null, "TIME");
                        }
                        //путь к фотке
                        if (pt.photoPath.length() > 0) {
                            // The PHOTO element is written before the folder is ensured and the
                            // file copied. copyFile swallows its own errors, and this catch keeps
                            // any other failure from aborting the export.
                            try {
                                String fname = new File(pt.photoPath).getName();
                                serializer.startTag(null, "PHOTO");
                                serializer.text(photoDirName + fname);
                                serializer.endTag(null, "PHOTO");
                                //директория
                                TrackDatabase.ensureDir(photoPath, true);
                                //копируем файл
                                copyFile(pt.photoPath, photoPath + fname);
                            } catch (Exception e) {
                            }
                        }
                        // конец точки
                        serializer.endTag(null, "POINT");
                    }
				}
			}

			// закрываем документ
			serializer.endTag(null, "Document");
			//тег tml
			serializer.endTag(null, "tml");
			// The serializer is flushed here, while the stream itself is closed in the finally
			// block.
			serializer.flush();
			serializer.endDocument();
			res = true;
		}
		catch (RuntimeException e) {
			// The message is kept in the text log available through getText, and the method
			// reports false.
			appendText("Error while saving kml\n" + e.getMessage());
			e.printStackTrace();
			res = false;
		}
		catch (IOException e) {
			appendText("Error while saving kml\n" + e.getMessage());
			e.printStackTrace();
			res = false;
		}
		finally {
			// A failure to close the stream also turns the result to false, even after every
			// element was written.
			try {
				if (fileOS != null)
					fileOS.close();
			} catch (IOException e) {
				res = false;
			}
		}
		return res;
	}
}
