/*
 * Common type for every setting kind; each can show its own presentation.
 */
package com.mivanex.funchat.android.settings;

public interface SettingProperty
{
	public void showPresentation();
}
