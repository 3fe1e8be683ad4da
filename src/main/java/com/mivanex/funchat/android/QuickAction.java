/*
 * Builds the bar from the quickaction layout. addActionItem appends icons to its track, and show
 * measures the result. Items must therefore be added before show is called. show places the bar
 * above or below the anchor, keeps it within the screen width, moves the matching arrow under the
 * anchor's centre and picks an animation from the anchor's side of the screen.
 */
package com.mivanex.funchat.android;

import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A bar of action icons over the anchor view, or under it when there is no room above. An arrow
 * points at the anchor's centre. Each icon calls its item's click listener.
 */
public class QuickAction extends CustomPopupWindow {
	/**
	 * These are values for setAnimStyle. ANIM_AUTO lets getAnimation choose a style from the
	 * anchor's horizontal position.
	 */
	public static final int ANIM_GROW_FROM_LEFT = 1;
	public static final int ANIM_GROW_FROM_RIGHT = 2;
	public static final int ANIM_GROW_FROM_CENTER = 3;
	public static final int ANIM_AUTO = 4;

	private final LayoutInflater mInflater;
	private final ViewGroup mRoot;
	private final ViewGroup mTrack;
	private final ImageView mArrowUp;
	private final ImageView mArrowDown;
	private int mAnimStyle = ANIM_AUTO;

	public QuickAction(View anchor) {
		super(anchor);
		mInflater = LayoutInflater.from(anchor.getContext());
		mRoot = (ViewGroup) mInflater.inflate(R.layout.quickaction, null);
		mTrack = (ViewGroup) mRoot.findViewById(R.id.tracks);
		mArrowUp = (ImageView) mRoot.findViewById(R.id.arrow_up);
		mArrowDown = (ImageView) mRoot.findViewById(R.id.arrow_down);
		setContentView(mRoot);
	}

	public void setAnimStyle(int animStyle) {
		mAnimStyle = animStyle;
	}

	/**
	 * Icons appear in the order they are added. mTrack is passed only so the icon gets its layout
	 * params; the view is added explicitly afterwards.
	 */
	public void addActionItem(ActionItem action) {
		ImageView item = (ImageView) mInflater.inflate(R.layout.action_item, mTrack, false);
		item.setImageDrawable(action.getIcon());
		item.setOnClickListener(action.getOnClickListener());
		mTrack.addView(item);
	}

	public void show() {
		// preShow applies the content view set in the constructor along with the popup's size and
		// touch settings.
		preShow();

		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1] + anchor.getHeight());

		// Both arrows are the same height, so measuring with one of them shown gives the final size.
		mArrowUp.setVisibility(View.VISIBLE);
		mArrowDown.setVisibility(View.GONE);
		mRoot.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// An unspecified measure spec gives the bar its natural size, whatever the screen size.
		int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		mRoot.measure(unspecified, unspecified);
		int width = mRoot.getMeasuredWidth();
		int height = mRoot.getMeasuredHeight();
		int screenWidth = windowManager.getDefaultDisplay().getWidth();

		// The bar is centred on the anchor, then clamped to the screen. On a 480-wide screen with
		// a bar 200 wide, an anchor centred at 40 gives -60, clamped to 0; one centred at 460
		// gives 360, clamped to 280.
		int x = Math.max(0, Math.min(anchorRect.centerX() - width / 2, screenWidth - width));
		// The bar opens above only when the anchor's top is greater than the bar's height. With a
		// bar 120 high, a top of 150 gives y=30; a top of 100 opens below, at the anchor's bottom.
		boolean onTop = anchorRect.top > height;
		int y = onTop ? anchorRect.top - height : anchorRect.bottom;

		ImageView arrow = onTop ? mArrowDown : mArrowUp;
		mArrowUp.setVisibility(onTop ? View.GONE : View.VISIBLE);
		mArrowDown.setVisibility(onTop ? View.VISIBLE : View.GONE);
		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) arrow.getLayoutParams();
		// The margin puts the arrow under the anchor's centre. With centre 40, x 0 and an arrow 20
		// wide, the margin is 30. mArrowUp's width is used because only it was measured.
		param.leftMargin = Math.max(0, anchorRect.centerX() - x - mArrowUp.getMeasuredWidth() / 2);
		arrow.setLayoutParams(param);

		window.setAnimationStyle(getAnimation(screenWidth, anchorRect.centerX(), onTop));
		window.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
	}

	private int getAnimation(int screenWidth, int anchorX, boolean onTop) {
		int style = mAnimStyle;
		if (style == ANIM_AUTO) {
			// On a 480-wide screen, centres up to 120 grow from the left, centres from 360 grow
			// from the right, and the rest grow from the centre. The default branch handles
			// ANIM_GROW_FROM_CENTER and any other value.
			if (anchorX <= screenWidth / 4) {
				style = ANIM_GROW_FROM_LEFT;
			} else if (anchorX >= 3 * screenWidth / 4) {
				style = ANIM_GROW_FROM_RIGHT;
			} else {
				style = ANIM_GROW_FROM_CENTER;
			}
		}
		switch (style) {
		case ANIM_GROW_FROM_LEFT:
			return onTop ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left;
		case ANIM_GROW_FROM_RIGHT:
			return onTop ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right;
		default:
			return onTop ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center;
		}
	}
}
