/*
 * Repaints a MapView onto its SurfaceHolder while the view is active and flagged for redraw, and
 * otherwise checks again every 100 ms. It runs until setRunning(false); the volatile flag makes
 * that call from another thread visible to the loop.
 */
package sollerix.toponavigator.maps.views;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

public class MapRenderThread extends Thread {
	private SurfaceHolder holder;
	private MapView mapView;
	private volatile boolean running = false;

	public MapRenderThread(SurfaceHolder holder, MapView mapView) {
		this.holder = holder;
		this.mapView = mapView;
	}

	public SurfaceHolder getHolder() {
		return holder;
	}

	public void setRunning(boolean run) {
		running = run;
	}

	@Override
	public void run() {
		while (running) {	
			if(mapView.active && mapView.redraw){
			Canvas canvas = null;
			try {
				canvas = holder.lockCanvas(null);
				if (canvas != null) {
					// Drawing holds the holder's monitor, excluding other code synchronized on the
					// same holder.
					synchronized (holder) {
						mapView.drawFrame(canvas);
					}
					try {
						Thread.sleep(10);
					} catch (InterruptedException ex) {
						ex.printStackTrace();
					}
				}
				// Cleared even when no canvas was obtained, so that request is dropped.
				mapView.redraw = false;
			} catch (Exception e) {
				// drawing errors are ignored; the loop keeps running
			}finally{
				if (canvas != null) holder.unlockCanvasAndPost(canvas);
			}
			}else{
				try {
					Thread.sleep(100);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
			}
		}		
	}
}
