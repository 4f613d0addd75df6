/*
 * Draws a one-line map label: a filled box with an optional icon, then title, bold subtitle and
 * value text placed end to end. The box is one of two stored rectangles, chosen by select and kept
 * current by setRectAt and setBoundsAt. Each draw measures the text, drops the parts that do not
 * fit, then narrows the box and places the text according to the centered flag and alignment.
 * Visibility combines a visible flag, an enabled flag and an optional timer that is checked only
 * during draw.
 */
package sollerix.toponavigator.maps.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import sollerix.toponavigator.maps.data.PlaceRecord;

public class MapLabel {
	/**
	 * How long a timed label stays shown after setVisible, in milliseconds.
	 */
	private final int durationMs = 1500;

	/**
	 * Box used for drawing and hit tests; select always sets it to a copy of the chosen slot of
	 * rects.
	 */
	RectF rect = null;
	/**
	 * Two alternative boxes; slot 1 stays null until it is set, and select ignores a null slot.
	 */
	RectF rects[] = new RectF[2];
	int fillColor = 0x99f4f4f4;
	int textColor = 0xff4d4d4d;
	int accentColor = 0xff000000;
	String title = "";
	String value = "---";
	String subtitle = "";
	boolean visible = true;
	Paint fillPaint = new Paint();
	Paint textPaint = new Paint();
	Paint boldPaint = new Paint();
	int titleSize = 24;
	int subtitleSize = 24;
	Paint.Align align = Paint.Align.CENTER;
	private boolean timed = false;
	private long expireTime = 0;
	private boolean centered = false;
	private int selectedIndex = 0;
	private boolean enabled = true;
	private Bitmap icon = null;
	Rect titleBounds = new Rect();
	Rect subtitleBounds = new Rect();
	Rect valueBounds = new Rect();

	public MapLabel(String title, String v, float x, float y, float w, float h) {
		rect = new RectF(x, y, x + w, y + h);
		this.value = v;
		this.title = title;

		fillPaint.setColor(fillColor);
		textPaint.setColor(textColor);
		textPaint.setTextSize(titleSize);
		textPaint.setTextAlign(Paint.Align.LEFT);

		fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		fillPaint.setStrokeWidth(3f);

		boldPaint.setColor(accentColor);
		boldPaint.setTextSize(subtitleSize);
		boldPaint.setTypeface(Typeface.DEFAULT_BOLD);
		rects[0] = new RectF(rect);
	}

	/**
	 * Returns the width of a getTextBounds result plus one pixel, or 0 for null or empty text or
	 * an empty box; e.g. left 2 and right 41 give 40.
	 */
	float measureWidth(String szText, Rect bounds) {
		float tw = 0.0f;
		if (szText != null && szText.length() != 0 && bounds.left < bounds.right) {
			tw = ((float) bounds.right - (float) bounds.left) + 1;
		}
		return tw;
	}

	/**
	 * Indexes outside 0..1 are ignored; if the selected slot changes, rect is refreshed at once.
	 */
	public void setRectAt(float x, float y, float w, float h, int index) {
		if (index >= 0 && index < rects.length) {
			rects[index] = new RectF(x, y, x + w, y + h);
			if (selectedIndex == index) {
				select(selectedIndex);
			}
		}

	}

	public void select(int i) {
		if (i >= 0 && i < rects.length && rects[i] != null) {
			selectedIndex = i;
			rect = new RectF(rects[i]);
		}
	}

	public void setIcon(Bitmap icon) {
		this.icon = icon;
	}

	/**
	 * Lays out and paints the label; nothing is drawn when it is hidden, or when title and
	 * subtitle are both empty even if a value is set.
	 */
	public void draw(Canvas canvas) {

		// A timed label hides itself on the first draw after its expiry time and stays hidden
		// until setVisible is called again.
		if (this.timed && this.isVisible()) {
			long ctm = PlaceRecord.currentTimeMillis();
			if (expireTime < ctm) {
				this.visible = false;
			}
		}

		if (this.isVisible() && !(title.length() == 0 && subtitle.length() == 0)) {
			// Bounds are measured on the raw strings, before colons are turned into two spaces for
			// drawing.
			textPaint.getTextBounds(title, 0, title.length(), titleBounds);
			boldPaint.getTextBounds(subtitle, 0, subtitle.length(), subtitleBounds);
			textPaint.getTextBounds(value, 0, value.length(), valueBounds);

			float maxHeight = Math.max(titleBounds.height(), subtitleBounds.height());
			float titleWidth = measureWidth(title, titleBounds);
			float subtitleWidth = measureWidth(subtitle, subtitleBounds);
			float valueWidth = measureWidth(value, valueBounds);

			float totalWidth = titleWidth + subtitleWidth + valueWidth;
			float iconDesiredHeight = 0;
			float iconDesiredWidth = 0;

			float iconWidth = 0;
			int iconHeight = 0;

			float iconTop = 0;

			if (icon != null) {
				iconWidth = icon.getWidth();
				iconHeight = icon.getHeight();

				// The icon is scaled to at most 24 px high and keeps its aspect ratio: a 48x32
				// bitmap in a 30 px tall rect becomes 24 high and 36 wide, and iconTop centers it
				// vertically.
				iconDesiredHeight = Math.min(rect.height(), 24);
				iconDesiredWidth = iconWidth / iconHeight * iconDesiredHeight;
				totalWidth += iconDesiredWidth;
				iconTop = (rect.height() - iconDesiredHeight) / 2;
			}

			float placeNeed = totalWidth + 20;

			float baseX = rect.left;
			// The baseline is centered in the leftover height: a 40 px rect with 20 px text puts
			// it 10 px above rect.bottom.
			float baseY = rect.bottom - ((rect.height() - maxHeight) / 2);

			boolean showTitle = false;
			boolean showSubtitle = false;
			boolean showValue = false;

			float width = rect.width();
			showTitle = showSubtitle = showValue = (placeNeed <= width);

			// Not enough room: drop the value first, then the title
			if (placeNeed > width) {
				// Example: width 200, title 60, subtitle 50, value 80 and no icon give 210 > 200
				// and 110 < 200, so the value is dropped. If neither branch fits, all show flags
				// stay false and only the background is painted.
				if (iconDesiredWidth + titleWidth + subtitleWidth < width) {
					valueWidth = 0;
					showValue = false;
					showTitle = (titleWidth > 0 ? true : false);
					showSubtitle = (subtitleWidth > 0 ? true : false);
					placeNeed = titleWidth + subtitleWidth + iconDesiredWidth;
				} else if (iconDesiredWidth + subtitleWidth < width) {
					valueWidth = titleWidth = 0;
					showTitle = false;
					showSubtitle = (subtitleWidth > 0 ? true : false);
					placeNeed = subtitleWidth + iconDesiredWidth;
				}
			}

			// The width counts only the parts that are kept, because dropped widths were zeroed,
			// plus 25 px; in the example above this gives 135.
			placeNeed = valueWidth + titleWidth + subtitleWidth + 25 + iconDesiredWidth;

			RectF backRect = new RectF(rect);

			// Only a centered label shrinks its box to the content; otherwise the background fills
			// the whole rect.
			if (centered) {

				// Width 200 and placeNeed 135 give a diff of 27.5, so a CENTER box is 145 wide
				// around the same center.
				float diff = (width - placeNeed - 10) / 2;

				switch (align) {
				case LEFT:
					backRect.right = backRect.left + placeNeed;
					break;
				case CENTER:
					backRect.left += diff;
					backRect.right -= diff;
					break;
				case RIGHT:
					backRect.left = backRect.right - placeNeed;
					break;
				}
			}

			switch (align) {
			case LEFT:
				baseX = backRect.left + 10;
				break;
			case CENTER:
				baseX = backRect.centerX() - (placeNeed / 2) + 10;
				break;
			case RIGHT:
				baseX = backRect.right - placeNeed + 10;
				break;
			}
			// The style is set to FILL on every draw, overriding the FILL_AND_STROKE set in the
			// constructor.
			fillPaint.setStyle(Paint.Style.FILL);
			fillPaint.setColor(fillColor);
			canvas.drawRect(backRect, fillPaint);

			// With CENTER or RIGHT alignment the icon comes first and the text shifts right by its
			// width plus 5 px; with LEFT alignment the icon sits 10 px in from the box's right
			// edge.
			if (iconDesiredWidth != 0 && align != Paint.Align.LEFT) {

				if (iconDesiredWidth != 0) {
					Rect src = new Rect(0, 0, (int) iconWidth, iconHeight);
					RectF dst = new RectF(baseX, iconTop + backRect.top, baseX + iconDesiredWidth, iconTop + backRect.top
							+ iconDesiredHeight);
					canvas.drawBitmap(icon, src, dst, null);
				}

				if (showTitle) {
					canvas.drawText(title.replace(":", "  "), iconDesiredWidth + 5 + baseX, baseY - 1, textPaint);
				}
				if (showSubtitle) {
					canvas.drawText(subtitle.replace(":", "  "), iconDesiredWidth + 5 + baseX + (titleWidth), baseY - 1, boldPaint);
				}
				if (showValue) {
					canvas.drawText(value.replace(":", "  "), iconDesiredWidth + 5 + baseX + (titleWidth + subtitleWidth), baseY - 1,
							textPaint);
				}

			} else {

				if (showTitle) {
					canvas.drawText(title.replace(":", "  "), baseX, baseY - 1, textPaint);
				}
				if (showSubtitle) {
					canvas.drawText(subtitle.replace(":", "  "), baseX + (titleWidth), baseY - 1, boldPaint);
				}
				if (showValue) {
					canvas.drawText(value.replace(":", "  "), baseX + (titleWidth + subtitleWidth), baseY - 1, textPaint);
				}

				if (iconDesiredWidth != 0) {
					Rect src = new Rect(0, 0, (int) iconWidth, iconHeight);
					RectF dst = new RectF(backRect.right - iconDesiredWidth - 10, backRect.top + iconTop, backRect.right - 10, iconTop
							+ backRect.top + iconDesiredHeight);
					canvas.drawBitmap(icon, src, dst, null);
				}
			}

		}

	}

	public void drawBackground(Canvas canvas, RectF backRect) {
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(fillColor);
		canvas.drawRect(backRect, fillPaint);
	}

	public void setAlign(Paint.Align newAlign) {
		this.align = newAlign;
	}

	/**
	 * Unlike setRectAt, this stores the caller's RectF itself in the slot; select still copies it
	 * into rect.
	 */
	public void setBoundsAt(RectF r, int index) {
		if (index >= 0 && index < rects.length) {
			rects[index] = r;
			if (index == selectedIndex) {
				select(index);
			}
		}
	}

	public void setSubtitle(String s) {
		this.subtitle = s;
	}

	public void setEnabled(boolean newEnabled) {
		this.enabled = newEnabled;
	}

	public boolean isVisible() {
		return this.visible && this.enabled;
	}

	/**
	 * index is not used; the test uses the selected rect and returns false whenever the label is
	 * hidden.
	 */
	public boolean hitTest(int index, float x, float y) {
		return (!this.isVisible()) ? false : this.rect.contains(x, y);
	}

	public void reset() {
	}

	public void setTitleSize(int value) {
		this.titleSize = value;
		textPaint.setTextSize(this.titleSize);
	}

	public void setValue(String v) {
		this.value = v;
	}

	/**
	 * For a timed label every call, even with false, restarts the expiry at now plus durationMs.
	 */
	public void setVisible(boolean value) {

		visible = value;
		if (timed) {
			expireTime = PlaceRecord.currentTimeMillis() + durationMs;
		}
	}

	/**
	 * The expiry is set only in setVisible, so calling this afterwards keeps the old expireTime (0
	 * at start), and the next draw hides the label.
	 */
	public void setTimed(boolean value) {
		timed = value;
	}

	public void setSubtitleSize(int value) {
		this.subtitleSize = value;
		boldPaint.setTextSize(this.subtitleSize);
	}

	public void setCentered(boolean value) {
		this.centered = value;
	}

	/**
	 * Overwrites any sizes set earlier by setTitleSize or setSubtitleSize.
	 */
	public void setTextSize(int i) {
		this.titleSize = this.subtitleSize = i;
		textPaint.setTextSize(this.titleSize);
		boldPaint.setTextSize(this.subtitleSize);
	}

	/**
	 * Only the subtitle paint changes; any positive b selects bold.
	 */
	public void setBold(int b) {
		if (b > 0) {
			boldPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		} else {
			boldPaint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
		}
	}

	public void setAccentColor(int color) {
		accentColor = color;
		boldPaint.setColor(accentColor);
	}

	public void setFillColor(int color) {
		fillColor = color;
		fillPaint.setColor(fillColor);
	}

}
