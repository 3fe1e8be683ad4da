/*
 * Empty placeholder used as the frame and bounds type of UIView.
 */
package com.mivanex.funchat.android.nativestubs;

public class Rectangle
{
}
