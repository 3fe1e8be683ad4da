/*
 * Label variant of UIView that adds public text and text color fields.
 */
package com.mivanex.funchat.android.nativestubs;

public class UILabel extends UIView
{

	public ColorClass	textColor;
	public String		text;

	public UILabel(final Rectangle inFrame)
	{
		super(inFrame);
	}

}
