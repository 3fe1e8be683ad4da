/*
 * Empty font placeholder type with no fields or methods.
 */
package com.mivanex.funchat.android.nativestubs;

public class Font
{
}
