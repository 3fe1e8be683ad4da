/*
 * Callback that receives a request ID and its parsed XML reply, or null when the reply could not
 * be used.
 */
package com.mivanex.funchat.android.utils.network;

import com.mivanex.funchat.android.utils.xml.XMLTag;

public interface ResponseListener {
	void listenToResponse(int inRequestID, XMLTag inXML);
}
