package com.mivanex.funchat.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * A PopupWindow pinned to an anchor view. Subclasses give it a content view, call preShow and then
 * place the window themselves. A touch outside the popup closes it.
 */
public class CustomPopupWindow {
	protected final View anchor;
	protected final PopupWindow window;
	protected final WindowManager windowManager;
	private View mRoot;

	public CustomPopupWindow(View anchor) {
		this.anchor = anchor;
		window = new PopupWindow(anchor.getContext());
		windowManager = (WindowManager) anchor.getContext().getSystemService(Context.WINDOW_SERVICE);
	}

	/**
	 * A background is needed for outside touches to reach the popup, so a transparent one is set.
	 */
	protected void preShow() {
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setTouchable(true);
		window.setFocusable(true);
		window.setOutsideTouchable(true);
		window.setContentView(mRoot);
	}

	public void setContentView(View root) {
		mRoot = root;
		window.setContentView(root);
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
		window.setOnDismissListener(listener);
	}

	/**
	 * May be called from a timer thread; the window itself is then closed on the main thread.
	 */
	public void dismiss() {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			window.dismiss();
		} else {
			anchor.post(new Runnable() {
				public void run() {
					window.dismiss();
				}
			});
		}
	}
}
