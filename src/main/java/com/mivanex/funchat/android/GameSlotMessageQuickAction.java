package com.mivanex.funchat.android;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A popup bubble that shows a game slot message below its anchor view.
 * Whisper messages are drawn with a blue bubble.
 * 
 */
public class GameSlotMessageQuickAction extends CustomPopupWindow {

	private static final String TAG = "GameSlotMessageQuickAction";
	private final View root;
	private final ImageView mArrowUp;
	private final LayoutInflater inflater;
	private final Context context;
	private int animStyle;

	public static final int ANIM_GROW_FROM_LEFT = 1;
	public static final int ANIM_GROW_FROM_RIGHT = 2;
	public static final int ANIM_GROW_FROM_CENTER = 3;
	public static final int ANIM_AUTO = 4;

	private boolean mIsWhisper;
	private ViewGroup mTrack;
	private ArrayList<ActionItem> actionList;
	private TextView mTextView;
	private int mSlotNumber;
	
	/**
	 * Constructor for opening QuickAction as a toast
	 * 
	 * @param anchor {@link View} on which to pin the toast
	 * @param text message text
	 */
	public GameSlotMessageQuickAction(View anchor, String text, boolean isWhisper, int slotNumber) {
		super(anchor);
		
		 context = anchor.getContext();
		 mIsWhisper = isWhisper;
		 mSlotNumber = slotNumber;
		
		actionList = new ArrayList<ActionItem>();
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		root = (ViewGroup) inflater.inflate(
				R.layout.game_message_quickaction, null);
		
		mArrowUp 	= (ImageView) root.findViewById(R.id.arrow_up);
		mTextView = (TextView) root.findViewById(R.id.game_message_quick_action_text);
		mTextView.setText(text);
		
		setContentView(root);
	}

	/**
	 * Set animation style
	 * 
	 * @param animStyle animation style
	 */
	public void setAnimStyle(int animStyle) {
		this.animStyle = animStyle;
	}
	

	/**
	 * Add action item
	 * 
	 * @param action  {@link ActionItem}
	 */
	public void addActionItem(ActionItem action) {
		actionList.add(action);
	}
	
	/**
	 * Show popup mWindow
	 */
	public void show () {
		preShow();

		int[] location 		= new int[2];
	
		// Pixel constants for the bubble. Without a measured position, slot 3 gives an x of 3 * 77
		// - 21 = 210.
		int yOffset = 10;
		int bubbleWidth = 77;
		int arrowOffset = -21;
		
		int anchorHeight = anchor.getHeight();
		// Before the anchor has been laid out its height reads 0. The bubble width then stands in,
		// so the anchor rectangle keeps a nonzero height.
		if (anchorHeight == 0) {
			anchorHeight = bubbleWidth;
		}
		
		anchor.getLocationOnScreen(location);

		// x location not set properly on first call
		if (location[0] == 0) {
			location[0] = mSlotNumber * bubbleWidth;
		}
		// The arrow offset applies to both the measured and the fallback x, moving the rectangle
		// 21 pixels left.
		location[0] += arrowOffset;
		
		Rect anchorRect 	= new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1] 
		                           	+ anchorHeight);

		//Properly size our bubble
		root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		root.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		int screenWidth 	= windowManager.getDefaultDisplay().getWidth();

		boolean onTop		= false;

		// center the text bubble under the anchor, but keep it off the left edge
		int bubbleCenter = anchorRect.left + anchorRect.width() / 2;
		// The text view's width comes from the measure pass above. The left edge is clamped to 10,
		// so a center of 40 with a width of 100 gives 10 rather than -10.
		int xPos = Math.max(10, bubbleCenter - mTextView.getMeasuredWidth() / 2);
		// The bubble starts 10 pixels above the anchor's bottom edge, so it overlaps the anchor
		// slightly.
		int yPos = anchorRect.bottom - yOffset;
		
		showArrow(R.id.arrow_up, anchorRect.centerX());
		
		// onTop is always false here, so only the pop-down animation styles are chosen.
		setAnimationStyle(screenWidth, anchorRect.centerX(), onTop);
				
		//determine whether anchor is to be whisper or group bubble
		if (mIsWhisper) {
			// Only whisper messages replace the background. Other messages keep the one set in the
			// layout.
			mTextView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bluebubble));
		}
		
		window.showAtLocation(this.anchor, Gravity.NO_GRAVITY, xPos, yPos);
	}
	
	/**
	 * Show arrow
	 * 
	 * @param whichArrow arrow type resource id
	 * @param requestedX distance from left screen
	 */
	private void showArrow(int whichArrow, int requestedX) {
		final View showArrow 	= mArrowUp;

		showArrow.setVisibility(View.VISIBLE);
		
		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)showArrow.getLayoutParams();
		// The arrow sits at a fixed 17-pixel left margin, whatever the anchor's x position.
		param.leftMargin = 17;
		showArrow.setLayoutParams(param);
		
		if (mIsWhisper) {
			showArrow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bluebubblestem));
		}
	}

	/**
	 * Set animation style
	 * 
	 * @param screenWidth screen width
	 * @param requestedX distance from left edge
	 * @param onTop flag to indicate where the popup should be displayed. Set TRUE if displayed on top of anchor view
	 * 		  and vice versa
	 */
	private void setAnimationStyle(int screenWidth, int requestedX, boolean onTop) {
		// In ANIM_AUTO mode on a 480-pixel screen, arrowPos up to 120 grows from the left. Up to
		// 359 grows from the center, and from 360 on grows from the right.
		int arrowPos = requestedX - mArrowUp.getMeasuredWidth()/2;

		switch (animStyle) {
		case ANIM_GROW_FROM_LEFT:
			window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
			break;

		case ANIM_GROW_FROM_RIGHT:
			window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
			break;

		case ANIM_GROW_FROM_CENTER:
			window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
			break;

		case ANIM_AUTO:
			if (arrowPos <= screenWidth/4) {
				window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
			} else if (arrowPos > screenWidth/4 && arrowPos < 3 * (screenWidth/4)) {
				window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
			} else {
				window.setAnimationStyle((onTop) ? R.style.Animations_PopDownMenu_Right: R.style.Animations_PopDownMenu_Right);
			}

			break;
		}
	}

	
}
