/*
 * Wraps an Android PopupWindow that closes when a touch lands outside it, and gives subclasses
 * hooks around showing. A subclass sets a content view and then calls prepareWindow before
 * showing. prepareWindow requires that content view, runs the onPrepare hook, installs a
 * background, and makes the window wrap its content, take focus and receive outside touches.
 */
package sollerix.toponavigator.maps.views;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * Base class for an information popup window
 * 
 * A base class for creating quickaction popup windows Custom views could extend
 * this class.
 */
public class BasePopupWindow {

	protected Drawable background = null;
	protected PopupWindow popupWindow;
	protected WindowManager windowManager;
	protected View contentView;
	protected Context context;

	public BasePopupWindow(Context context) {
		this.context = context;

		popupWindow = new PopupWindow(context);

		// Consuming ACTION_OUTSIDE closes the popup on any touch outside it. Every other event is
		// passed on by returning false.
		popupWindow.setTouchInterceptor(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					popupWindow.dismiss();
					return true;
				}

				return false;
			}
		});

		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	}

	protected void onPrepare() {

	}

	public void setContentView(View root) {
		this.contentView = root;

		popupWindow.setContentView(contentView);
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
		popupWindow.setOnDismissListener(listener);
	}

	protected void prepareWindow() {
		if (contentView == null) {
			throw new IllegalStateException("setContentView was not called with a view to display.");
		}

		onPrepare();

		// A background drawable is always installed, falling back to an empty BitmapDrawable when
		// none was given.
		if (background == null) {
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
		} else {
			popupWindow.setBackgroundDrawable(background);
		}

		popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setTouchable(true);
		popupWindow.setFocusable(true);
		// Outside touches must be enabled for ACTION_OUTSIDE to reach the interceptor installed in
		// the constructor.
		popupWindow.setOutsideTouchable(true);
		popupWindow.setContentView(contentView);
	}

	public void dismiss() {
		popupWindow.dismiss();
	}

	protected void onDismiss() {

	}
}
