/*
 * View base class holding public frame, bounds, background color, tag, alpha and visibility
 * fields. Its methods carry no behaviour: the void ones have empty bodies, viewWithTag always
 * returns null and isFirstResponder always returns false. The constructor ignores its frame
 * argument, so frame stays null until it is set directly.
 */
package com.mivanex.funchat.android.nativestubs;

public class UIView
{

	public Rectangle	frame;
	public Rectangle	bounds;
	public ColorClass	backgroundColor;
	public int			accessoryType;
	public int			tag;
	public float		alpha;
	public boolean		enabled;
	public boolean		hidden;
	public boolean		opaque;

	public UIView(final Rectangle inFrame)
	{

	}

	public void initWithFrame(final Rectangle inFrame)
	{

	}

	public void setHidden(final boolean inHidden)
	{

	}

	public void setNeedsDisplay()
	{

	}

	public void drawRect(final Graphics2D inGraphics2D, final Rectangle inRect)
	{

	}

	public void addSubview(final UIView inSubview)
	{

	}

	public void insertSubview(final UIView inInsertSubview, final UIView inSubview)
	{

	}

	public void sendSubviewToBack(final UIView inSubview)
	{

	}

	public UIView viewWithTag(final int inTag)
	{
		return null;
	}

	public void dealloc()
	{

	}

	public void removeFromSuperview()
	{

	}

	public boolean isFirstResponder()
	{
		return false;
	}

	public void becomeFirstResponder()
	{

	}
}
