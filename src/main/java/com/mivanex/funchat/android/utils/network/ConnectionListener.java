/*
 * Callback that receives a Connection's request ID, response code and body.
 */
package com.mivanex.funchat.android.utils.network;

public interface ConnectionListener
{
    public void listenToResponse(Connection inConnection, int inRequestID, int inResponseCode, byte[] inData);
}
