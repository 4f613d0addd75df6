/*
 * Size listener that hands each new panel width to the owning MapActivity's side panel fragment as
 * its tab width.
 */
package sollerix.toponavigator.maps;

class TabWidthSizeListener extends MapActivity.SizeListener {
   TabWidthSizeListener(MapActivity activity)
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
