package com.mivanex.funchat.android.utils.network;

public interface ConnectionGetListenerForSounds
{
    /**
     * Runs on the connection's thread. inData is null unless the response code was 2xx and the
     * sound was saved.
     */
    public void listenToResponse(ConnectionGetForSounds inConnection, int inRequestID, int inResponseCode, byte[] inData);
}
