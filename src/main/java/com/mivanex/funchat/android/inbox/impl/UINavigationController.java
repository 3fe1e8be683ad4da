/*
 * An empty type that the items' displaySelf methods take but never use.
 */
package com.mivanex.funchat.android.inbox.impl;

public class UINavigationController
{
}
