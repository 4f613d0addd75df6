package sollerix.toponavigator.maps;

class MapActivityClosure21 extends MapActivity.SizeListener {
    MapActivityClosure21(MapActivity activity)
    {
       activity.super();
       owner = activity;
    }


    @Override
    public void onSizeChanged(int panelWidth, int panelHeight) {
    }


    private final MapActivity owner;
 }
