package sollerix.toponavigator.maps;

class MapActivityClosure extends MapActivity.SizeListener {
   MapActivityClosure(MapActivity activity)
   {
      activity.super();
      owner = activity;
   }


   @Override
   public void onSizeChanged(int panelWidth, int panelHeight) {
   }


   private final MapActivity owner;
}
