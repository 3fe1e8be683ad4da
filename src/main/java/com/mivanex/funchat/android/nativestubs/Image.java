/*
 * Thin Android ImageView subclass, used as the image type by UIButton.setBackgroundImage.
 */
package com.mivanex.funchat.android.nativestubs;

import android.content.Context;
import android.widget.ImageView;

public class Image extends ImageView
{
	public Image(final Context context)
	{
		super(context);
	}
}
