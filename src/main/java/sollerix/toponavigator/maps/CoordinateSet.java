/*
 * Holds a set of tile keys, each made of a tile X, a tile Y and a zoom level, with value equality
 * so each tile is stored once. size, the two add methods and clear are synchronized on the set.
 * iterator() is not synchronized and hands out the underlying HashSet's iterator directly.
 */
package sollerix.toponavigator.maps;

import java.util.HashSet;
import java.util.Iterator;

/**
 * Множество табличных координат.
 *
 */
public class CoordinateSet {

	/**
	 * Табличный индекс: координаты и масштаб
	 */
	public class TileKey {
		
		public int tileX;
		public int tileY;
		public int zoom;
		
		public TileKey(int x, int y, int zoom) {
			this.tileX = x;
			this.tileY = y;
			this.zoom = zoom;
		}
		
		@Override
		public boolean equals(Object arg0) {
			if ( arg0 != null && arg0 instanceof TileKey ) {
				TileKey key = (TileKey)arg0;
				return ( this.tileX == key.tileX && 
						this.tileY == key.tileY &&
						this.zoom == key.zoom );
			} else return false;			
		}
		
		@Override
		public int hashCode() {
			final int prime = 31;
			// Combines the fields with multiplier 31, so equal keys hash equally, as HashSet
			// requires. Example: (1, 2, 3) gives 31*17+1 = 528, then 528*31+2 = 16370, then
			// 16370*31+3 = 507473.
			int result = prime * 17 + tileX;
			result = prime * result+ tileY;
			result = prime * result + zoom;
			
			return result;
		}
	}
	
	HashSet<TileKey> items = new HashSet<TileKey>();
	
	public CoordinateSet() {
		
	}
			
	public synchronized int size() {
		return items.size();
	}
	
	public synchronized void addCoordinate(int x, int y, int z) {
		TileKey key = new TileKey(x, y, z);
		// A key equal to one already stored leaves the set unchanged.
		if ( !items.contains(key) )
			items.add(key);
	}
	
	public synchronized void addItem(TileKey key) {
		if ( !items.contains(key) )
			items.add(key);
	}
	
	public synchronized void clear() {
		items.clear();
	}
	
	public Iterator<TileKey> iterator() {
		return items.iterator();
	}
}
