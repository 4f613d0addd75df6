/*
 * Builds a popup menu of icon-and-title rows from ActionItem actions and shows it at a screen
 * point. The constructor inflates the quickaction layout, finds the rows container and the arrow
 * images, and prepares a show animation with an overshooting curve. addActionItem inflates one row
 * per action, inserts it into the container, and wires its click to the ContextMenuListener and to
 * dismissal. show measures the content, moves it clear of MapView's button strip and the top edge,
 * picks an animation style and displays it. A shared static lastPosition lets callers skip
 * reopening at an unchanged x, and onDismiss clears it.
 */
package sollerix.toponavigator.maps.views;

import sollerix.toponavigator.maps.R;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Popup window, shows action list as icon and text.
 */
public class ContextMenu extends BasePopupWindow implements PopupWindow.OnDismissListener {
	private ViewGroup trackView;

	private ImageView arrowUp;
	private ImageView arrowDown;
	private Animation showAnimation;
	private LayoutInflater inflater;
	private int itemCount;
	
	private ContextMenuDismissListener dismissCallback;
	private boolean actionTaken;
	private ContextMenuListener listener;

	private List<ActionItem> actionItems = new ArrayList<ActionItem>();

	private boolean animateEnabled;
	
	public static interface ContextMenuDismissListener{
		void onDismissed();
	}
	
	public static interface ContextMenuListener {
		void onItemClick(ContextMenu source, int pos, int actionId);
	}

	/** 1 = left, 2 = right, 3 = center, 4 = automatic */
	private int animationMode;

    /**
     * Static, so every menu shares it. Integer.MIN_VALUE means no position is recorded, which
     * makes the next hasPositionChanged call return true.
     */
    private static int lastPosition = Integer.MIN_VALUE;


	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public ContextMenu(Context context) {
		super(context);

		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		showAnimation = AnimationUtils.loadAnimation(context, R.anim.rail);

		showAnimation.setInterpolator(new Interpolator() {
			@Override
			public float getInterpolation(float t) {
				// Pushes past the target area, then snaps back into place.

				float x = t * 1.55f - 1.1f;
				return (1.2f - (x * x));
			}
		});

		setContentLayout(R.layout.quickaction);
		super.setOnDismissListener(this);

		animationMode = 4;
		animateEnabled = true;
		itemCount = 0;
	}

	/**
	 * Updates the current arrow orientation
	 * 
	 * @param requestedOrientation
	 *            arrow view id, or 0 to hide both arrows
	 * @param arrowX
	 *            modified arrow rail position
	 * 
	 */
	private void updateArrows(int requestedOrientation, int arrowX) {

		// Any id other than R.id.arrow_up, including 0, selects the down arrow. The 0 case is then
		// handled by hiding both arrows.
		View showArrow = (requestedOrientation == R.id.arrow_up) ? arrowUp
				: arrowDown;
		View hideArrow = (requestedOrientation == R.id.arrow_up) ? arrowDown
				: arrowUp;

		if (requestedOrientation == 0) {
			showArrow.setVisibility(View.INVISIBLE);
			hideArrow.setVisibility(View.INVISIBLE);
			return;
		}
		int arrowWidth = arrowUp.getMeasuredWidth();
		showArrow.setVisibility(View.VISIBLE);

		ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) showArrow
				.getLayoutParams();

		// Centers the arrow over arrowX. For example, arrowX 100 with a 20-pixel arrow gives a
		// left margin of 90. The up arrow's measured width is used for either arrow.
		param.leftMargin = arrowX - arrowWidth / 2;

		hideArrow.setVisibility(View.INVISIBLE);
	}

	/**
	 * Sets animation style
	 * 
	 * @param screenWidth
	 *            screen width
	 * @param offset
	 *            distance to left screen border
	 * @param onTop
	 *            flag to indicate where the popup should be displayed. Set TRUE
	 *            if displayed on top of anchor view and vice versa
	 * 
	 */
	private void applyAnimationStyle(int screenWidth, int offset,
			boolean onTop) {
		// arrowPos is offset minus half the arrow width. In automatic mode the style is chosen by
		// quarter of the screenWidth argument. With 800, a value of 200 or less picks left, 201 to
		// 599 picks center, and 600 or more picks the last branch.
		int arrowPos = offset - arrowUp.getMeasuredWidth() / 2;

		// A mode outside 1 to 4 leaves the popup's previous animation style unchanged.
		switch (animationMode) {
		case 1: // left

			popupWindow
					.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Left
							: R.style.Animations_PopDownMenu_Left);
			break;

		case 2: // right

			popupWindow
					.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right
							: R.style.Animations_PopDownMenu_Right);
			break;

		case 3: // center
			popupWindow
					.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Center
							: R.style.Animations_PopDownMenu_Center);
			break;

		case 4: // automatic
			if (arrowPos <= screenWidth / 4) {
				popupWindow
						.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Left
								: R.style.Animations_PopDownMenu_Left);
			} else if (arrowPos > screenWidth / 4
					&& arrowPos < 3 * (screenWidth / 4)) {
				popupWindow
						.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Center
								: R.style.Animations_PopDownMenu_Center);

			} else {
				popupWindow
						.setAnimationStyle((onTop) ? R.style.Animations_PopDownMenu_Right
								: R.style.Animations_PopDownMenu_Right);
			}

			break;
		}
	}

    /**
     * Checks if a new position is specified.
     *
     * @param requestedX x offset to check
     * @return true if new position is requested.
     */
    public static boolean hasPositionChanged(int requestedX) {
        // Returns false only when x equals the stored value. Any other x is stored, so two calls
        // with the same new x return true and then false.
        if (requestedX == lastPosition) {
            return false;
        }

        lastPosition = requestedX;

        return true;
    }


	/**
	 * Adds an action item
	 * 
	 * @param action
	 */
	public void addActionItem(ActionItem action) {
		// The item is stored before its row is built. Its list index therefore equals the pos
		// captured below, as long as items are added only here.
		actionItems.add(action);
		
		String title = action.getTitle();
		Drawable icon = action.getIcon();

		View container = inflater.inflate(R.layout.action_item,
				null);

		ImageView img = (ImageView) container.findViewById(R.id.iv_icon);
		TextView text = (TextView) container.findViewById(R.id.tv_title);

		if (icon != null) {
			img.setImageDrawable(icon);
		} else {
			img.setVisibility(View.GONE);
		}

		if (title != null) {
			text.setText(title);
		} else {
			text.setVisibility(View.GONE);
		}

		final int pos = itemCount;
		final int id = action.getId();

		container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onItemClick(ContextMenu.this, pos, id);
				}

				// Clicking a checked item keeps the menu open. Any other click sets actionTaken,
				// so onDismiss skips the dismiss callback. The dismissal is posted so it runs
				// after the click handling finishes.
				if (!getActionItem(pos).isChecked()) {
					actionTaken = true;
					
					v.post(new Runnable() {
						@Override
						public void run() {
							dismiss();
						}
					});
				}							
			}
		});

		container.setFocusable(true);
		container.setClickable(true);

		// Index itemCount+1 keeps the container's first child ahead of all rows. The tracks group
		// must therefore already hold at least one child of its own.
		trackView.addView(container, itemCount+1);
		itemCount++;
	}

	public void setListener(ContextMenuListener listener) {
		this.listener = listener;
	}
	
	public void setDismissListener(ContextMenuDismissListener listener){
		// Registers this object as the popup's dismiss listener, so its onDismiss runs on every
		// dismissal and can forward to the callback.
		super.setOnDismissListener(this);
		this.dismissCallback = listener;		
	}

	/**
	 * Show quickaction popup. Popup is automatically positioned, on top or
	 * bottom of anchor view.
	 * 
	 */
	public void show(View anchor, int x, int y) {
		prepareWindow();
		// set arrow pointer invisible
		updateArrows(0, x);

		contentView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		int rootWidth = contentView.getMeasuredWidth();
		int rootHeight = contentView.getMeasuredHeight();

		int screenWidth = windowManager.getDefaultDisplay().getWidth();
		windowManager.getDefaultDisplay().getHeight();
		
		// Centers the popup vertically on y. For example, y 300 with a height of 100 gives 250.
		int yPos = y - rootHeight/2; 

		// correct x pos
		if ((x + rootWidth) >= (screenWidth - MapView.getInstance().getButtonsWidth())){ // does not fit
			x = (int) (screenWidth - MapView.getInstance().getButtonsWidth() - rootWidth);
		}

		// correct y pos
		if (yPos < 0){
			// A negative top is pushed down by one full height. For example, y 20 and a height of
			// 100 give -30, which becomes 70.
			yPos = yPos + rootHeight;
		}

		// finally animate into position
		applyAnimationStyle(screenWidth
				- x, x, false);
		popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, x, yPos);

		if (animateEnabled) {
			trackView.startAnimation(showAnimation);
		}
	}

	/**
	 * Gets action item at given index
	 * 
	 * @param index
	 *            index of action item
	 * @return Action Item at the position
	 */
	public ActionItem getActionItem(int index) {
		return actionItems.get(index);
	}

	/**
	 * Sets content layout
	 * 
	 * @param layoutResId
	 *            layout ID
	 * 
	 */
	public void setContentLayout(int layoutResId) {
		contentView = (ViewGroup) inflater.inflate(layoutResId, null);
		trackView = (ViewGroup) contentView.findViewById(R.id.tracks);

		arrowDown = (ImageView) contentView.findViewById(R.id.arrow_down);
		arrowUp = (ImageView) contentView.findViewById(R.id.arrow_up);

		contentView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		setContentView(contentView);
	}

	/**
	 * Sets animation mode
	 * 
	 * @param anim
	 *            1 (left), 2 (right), 3 (center) or 4 (automatic)
	 * 
	 */
	public void setAnimationMode(int anim) {
		this.animationMode = anim;
	}

	@Override
	public void onDismiss() {
		// Clearing the shared position makes the next hasPositionChanged call return true for any
		// x.
		ContextMenu.lastPosition = Integer.MIN_VALUE;

		if (!actionTaken){
			if (this.dismissCallback != null)
				dismissCallback.onDismissed();
		}		
	}
}
