package sollerix.toponavigator.maps.storage;

import sollerix.toponavigator.maps.data.ExportWriter;

import java.util.List;

import org.xmlpull.v1.XmlSerializer;

/**
 * Интерфейс комплекта треков и точек
 */
public interface TrackSource {
	/**
	 * Выгружает данные о треке
	 */
	public void writeTrack(XmlSerializer serializer, long trackID);
	
	/**
	 * Выгружает данные о точке
	 */
	public void writeWaypoint(XmlSerializer serializer, long ptID);

    ExportWriter.ExportPlacemark getTrack(long trackID, boolean loadSegData);
	
	List<ExportWriter.ExportWaypoint> listWaypoints();
	/**
	 * Наличие точек
	 */
	public boolean hasWaypoints();
	
	ExportWriter.ExportWaypoint getWaypoint(long id);
}
