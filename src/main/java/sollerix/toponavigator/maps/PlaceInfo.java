package sollerix.toponavigator.maps;

/**
 * Класс для хранения наименования, описания и индекса картографической основы.
 *
 */
public class PlaceInfo {
	
	public String name;
	public String description;
	
	// Признак выбора
	public boolean checked;
	public int index = -1;
	
	// Строка поиска, получается из имени файла
	public String searchKey;
	
	public PlaceInfo(int index, String name, String description) {
		this.name = name;
		this.description = description;
		this.index = index;
		
		this.searchKey = MapActivity.fileBaseName(name);		
	}
	
}
