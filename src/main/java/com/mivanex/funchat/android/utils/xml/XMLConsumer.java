package com.mivanex.funchat.android.utils.xml;

import java.util.Hashtable;

/**
 * The callbacks XMLParser makes while it reads a document, in document order.
 */
public interface XMLConsumer {
	public void startElement(String inName, Hashtable inAttributes);

	public void setText(String inText);

	public void setCData(byte[] inBytes);

	public void endElement(String inName);
}
