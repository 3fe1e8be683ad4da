/*
 * Button variant of UIView that adds a public title field and setters for the title and background
 * image.
 */
package com.mivanex.funchat.android.nativestubs;

public class UIButton extends UIView
{

	public String	title;

	public UIButton(final Rectangle inFrame)
	{
		super(inFrame);
	}

	public void setBackgroundImage(final Image inImage)
	{

	}

	public void setTitle(final String inTitle)
	{

	}
}
