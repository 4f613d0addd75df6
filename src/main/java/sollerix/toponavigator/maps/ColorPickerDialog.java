/*
 * Shows a dialog in which the user picks a color from a hue ring and sets its transparency with a
 * horizontal slider drawn below the ring. onCreate sizes the inner view from the display and
 * builds it. The view keeps the current choice in the paint of its center disc: dragging on the
 * ring changes the hue, and dragging below the ring changes alpha. When the finger lifts, the view
 * calls a wrapper listener, which forwards the color to the caller's callback under the dialog's
 * own key and then dismisses the dialog.
 */
package sollerix.toponavigator.maps;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

/**
 * Диалоговое окно выбора цвета с таблицей.
 *
 */
public class ColorPickerDialog extends AlertDialog {

	/**
	 * Интерфейс, связывающий диалоговое окно выбора цвета с формой настроек.
	 *
	 */
	public interface OnColorPickedListener {
		public void onColorPicked(String key, int color);
	}

	private OnColorPickedListener callback;
	private String key;
	private int initialColor;
	private int sizeHint;

	private int selectedColor;

	/**
	 * Only stores the arguments. The view is built later in onCreate, so the callback and key must
	 * be set before the dialog is shown.
	 */
	public ColorPickerDialog(Context context,
			OnColorPickedListener callback, String key,
			int initialColor, int sizeHint) {
		super(context);
		this.callback = callback;
		this.key = key;
		this.initialColor = initialColor;
		this.sizeHint = sizeHint;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The view reports with an empty key. This wrapper replaces it with the key the dialog was
		// opened for, and closes the dialog after a single pick.
		OnColorPickedListener listener = new OnColorPickedListener() {
			@Override
			public void onColorPicked(String key, int color) {
				callback.onColorPicked(ColorPickerDialog.this.key, color);
				ColorPickerDialog.this.dismiss();
			}			
		};
		Display display = 
            ((WindowManager)(App.getContext().getSystemService(Context.WINDOW_SERVICE))).getDefaultDisplay();
		
        // The wheel radius is a third of the display's shorter side. Example: a 720x1280 display
        // gives 720 / 3 = 240 pixels.
        int defaultSize = display.getHeight() > display.getWidth() ?
            display.getWidth() : display.getHeight();
		defaultSize = ( defaultSize / 3 );
		
		this.setCanceledOnTouchOutside(true);
		
		ColorWheelView wheel =
				new ColorWheelView(getContext(), listener, this.initialColor, defaultSize);
		setContentView(wheel);
		this.setTitle(R.string.settings_bg_color_dialog);	
	}
	
	/**
	 * Представление таблицы цветов.
	 * 
	 *
	 */
	private class ColorWheelView extends View {

		/**
		 * These defaults are overwritten by defaultSize in the constructor. centerY equals radius,
		 * so the wheel center sits one radius below the top of the view.
		 */
		private int radius = 150;
		private int centerY = radius;
		private int centerRadius = 32;

		private String valueFormat = "%d";

		private OnColorPickedListener listener = null;
		private Paint ringPaint = null;
		private Paint sliderPaint = null;
		private Paint textPaint = null;
		private Paint centerPaint = null;

		private boolean pressed = false;
		
		/**
		 * Red appears at both ends so the sweep closes without a seam. colorAt reads the same
		 * table, so touch angles map to the hue that is drawn at that angle.
		 */
		private final int[] hueColors =
		{
			0xFFFF0000,
			0xFFFF00FF,
			0xFF0000FF,
			0xFF00FFFF,
			0xFF00FF00,
			0xFFFFFF00,
			0xFFFF0000
		};

		ColorWheelView(Context context, OnColorPickedListener listener,
			int initialColor, int defaultSize) {
			super(context);

			setBackgroundColor(0);			
			valueFormat = context.getResources().getString(R.string.transparency_format);
						
			radius = defaultSize;
			centerY = radius;
			
			ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			// The gradient is centered on the origin because onDraw translates the canvas to the
			// wheel center before drawing.
			ringPaint.setShader(new SweepGradient(0, 0, hueColors, null));
			ringPaint.setStyle(Paint.Style.STROKE);
			ringPaint.setStrokeWidth(32);
			
			sliderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			// The slider shading runs from black at -radius to white at +radius. It is only a
			// visual cue; the alpha value itself comes from the touch position.
			sliderPaint.setShader(new LinearGradient(-radius, 0, radius, 0, 
					0xFF000000, 0xFFFFFFFF, Shader.TileMode.MIRROR));
			sliderPaint.setStyle(Paint.Style.STROKE);
			sliderPaint.setStrokeWidth(45);
			
			textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			textPaint.setColor(0xFFFFFF00);			
			textPaint.setStyle(Paint.Style.STROKE);
			
			centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			centerPaint.setColor(initialColor);
			centerPaint.setStrokeWidth(5);
			
			this.listener = listener;			
		}

		// Вычисление оттенка
        private int interpolate(int oldValue, int newValue, float value) {
        	
        	// Rounds the scaled difference. Example: 0 to 255 at 0.5 gives 0 + round(127.5) = 128.
        	return oldValue + Math.round( (newValue - oldValue) * value );
        }
		
        /**
         * Clamping both ends keeps baseColor + 1 inside the array. Example: position 0.25 over 7
         * colors scales to 1.5, so base index 1 (0xFFFF00FF) blends halfway toward index 2
         * (0xFF0000FF). Red becomes 255 + round(-127.5) = 128, green stays 0, and blue and alpha
         * stay 255.
         */
        private int colorAt(final int[] colors, float position) {
        	
        	if ( position <= 0 )
        		
        		return colors[0];
        	
        	if ( position >= 1.0f )
        		
        		return colors[colors.length - 1];
        	
        	float scaledPosition = position * (colors.length - 1);
        	int baseColor = (int)scaledPosition;
        	
        	float colorFactor = scaledPosition - baseColor;
        	
        	int a0, r0, g0, b0;
        	int a1, r1, g1, b1;
        	
        	a0 = Color.alpha(colors[baseColor]);
        	r0 = Color.red(colors[baseColor]);
        	g0 = Color.green(colors[baseColor]);
        	b0 = Color.blue(colors[baseColor]);
        	
        	a1 = Color.alpha(colors[baseColor + 1]);
        	r1 = Color.red(colors[baseColor + 1]);
        	g1 = Color.green(colors[baseColor + 1]);
        	b1 = Color.blue(colors[baseColor + 1]);
        	
        	
       		return Color.argb
       			(
        			interpolate(a0, a1, colorFactor),
        			interpolate(r0, r1, colorFactor),
        			interpolate(g0, g1, colorFactor),
        			interpolate(b0, b1, colorFactor)
        		);
        }
		
		@SuppressLint("DrawAllocation")
		@Override
		protected void onDraw(Canvas canvas) {

			// onTouchEvent subtracts the same root-width center, so drawing and hit testing share
			// one origin.
			int cx = (getRootView().getWidth() / 2);
			int cy = centerY;

			float halfStrokeMain = ringPaint.getStrokeWidth() * 0.5f;
			// The ring is drawn 50 pixels plus half its stroke inside radius. Example: radius 240
			// and stroke 32 give 240 - 16 - 50 = 174.
			float mainRadius = radius - halfStrokeMain - 50;
			
			canvas.translate(cx, cy);

			canvas.drawOval(new RectF(-mainRadius, -mainRadius, mainRadius, mainRadius), ringPaint);
			canvas.drawCircle(0, 0, centerRadius, centerPaint);
				
			float sliderStrokeWidth = sliderPaint.getStrokeWidth();
						
			// The slider band starts at the outer bottom edge of the ring and is one slider stroke
			// (45) high. The gradient line through its middle fills the band, and textPaint
			// outlines it.
			RectF slider = 
					new RectF(-mainRadius, mainRadius + halfStrokeMain, 
							mainRadius, mainRadius + halfStrokeMain + sliderStrokeWidth);

			canvas.drawLine(-mainRadius, mainRadius + halfStrokeMain + sliderStrokeWidth / 2,
					mainRadius, mainRadius + halfStrokeMain + sliderStrokeWidth / 2, sliderPaint);
			
			canvas.drawRect(slider, textPaint);
			// Converts alpha to a whole percentage with integer division. Example: 128 * 100 / 255
			// = 50.
			int alpha = (centerPaint.getAlpha() * 100) / 255;
						
			Rect bounds = new Rect();
			
			// The format string comes from resources and must accept a single integer argument.
			String stringValue = String.format(valueFormat, alpha);
			
			textPaint.getTextBounds(stringValue, 0, stringValue.length(), bounds);		
			canvas.drawText(stringValue, 
				slider.centerX() - (bounds.width() / 2), slider.centerY(), textPaint);

			if (pressed)
			{
				int color = centerPaint.getColor();
				centerPaint.setStyle(Paint.Style.STROKE);
				canvas.drawCircle(0, 0, centerRadius + centerPaint.getStrokeWidth(),  centerPaint);
				centerPaint.setStyle(Paint.Style.FILL);
				centerPaint.setColor(color);
			}
															
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Ignores the measure specs. Width is the root view's width, or 2 * radius + 5 before
			// the root has been laid out; height is 2 * centerY + 5, for example 485 when radius
			// is 240.
			int width = (getRootView().getWidth());
			setMeasuredDimension(width == 0 ? radius * 2 + 5 : width, (centerY * 2 + 5));
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {

			int color;
			
			// Converts the touch point to wheel-centered coordinates, matching the translation
			// done in onDraw.
			float x = event.getX() - (getRootView().getWidth() / 2);
			float y = event.getY() - centerY;

			float mainRadius = radius - ringPaint.getStrokeWidth() * 0.5f - 50;
			
			switch (event.getAction()) {
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_DOWN:

				// Any touch below mainRadius counts as the slider. The shifted x is clamped to [0,
				// 2 * mainRadius]. Example: with mainRadius 174, a touch at the center column
				// becomes 174, giving alpha 174 * 255 / 348 = 127.
				if ( y > mainRadius ) {
					x += mainRadius;
					
					if (x < 0)
						x = 0;
					
					if ( x > mainRadius * 2 )
						x = mainRadius * 2;

					centerPaint.setAlpha((int)(x * 255 / ( 2 * mainRadius)));
										
				} else if ( y  > -mainRadius
						&& x > -mainRadius  && x < mainRadius ) {
					// Inside the square around the ring, only the angle matters, so touches near
					// the center still pick a hue. setColor writes the hue's full 0xFF alpha, so
					// choosing a hue resets any transparency already set.
					float angle = (float) Math.atan2(y, x);

					// need to turn angle [-PI ... PI] into unit [0....1]
					float unit = (float) (angle / (2 * Math.PI));
					
					// atan2 is negative in the upper half. Adding 1 maps, for example, straight up
					// (-PI/2, giving -0.25) to 0.75.
					if ( unit < 0 )
						unit += 1;
										
					color = colorAt(hueColors, unit);
					centerPaint.setColor(color);
				}
												
				invalidate();
				break;

			case MotionEvent.ACTION_UP:
				// Only ACTION_UP reports the color, including its alpha. Other actions, such as a
				// cancel, end without a report.
				selectedColor = centerPaint.getColor();
				if (listener != null) {
			    	listener.onColorPicked("", centerPaint.getColor());
			    }
				
			}

			// Returning true for every event keeps the MOVE and UP events of the gesture coming to
			// this view.
			return true;
		}
	}
}
