package sollerix.toponavigator.maps;

class MapActivityClosure24 extends MapActivity.SizeListener {
   MapActivityClosure24(MapActivity activity)
   {
      activity.super();
      owner = activity;
   }


   @Override
   public void onSizeChanged(int panelWidth, int panelHeight) {
      owner.sidePanelFragment.setTabWidth(panelWidth);
   }


   private final MapActivity owner;
}
