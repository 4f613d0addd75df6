/*
 * Size listener for MapActivity that ignores every panel size change; activity.super() binds the
 * inner superclass to that activity.
 */
package sollerix.toponavigator.maps;

class EmptySizeListener extends MapActivity.SizeListener {
   EmptySizeListener(MapActivity activity)
   {
      activity.super();
      owner = activity;
   }


   @Override
   public void onSizeChanged(int panelWidth, int panelHeight) {
   }


   private final MapActivity owner;
}
