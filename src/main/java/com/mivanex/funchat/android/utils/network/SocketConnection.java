/*
 * Keeps a non-blocking TCP channel to a host and port and exchanges text over it. createSocket
 * opens the channel and spins until the connect finishes. sendData marks the connection live and
 * writes the string, and readString returns what one read delivers as UTF-8. Bytes of a multibyte
 * character cut off at the end of a read are kept in mPendingBytes and prepended to the next read.
 * disconnect closes the channel and, if the connection was live, tells the PresenceEngine listener
 * with SOCKET_DISCONNECTED_MSG.
 */
package com.mivanex.funchat.android.utils.network;

import com.mivanex.funchat.android.utils.MessageIDs;
import com.mivanex.funchat.android.utils.PresenceEngine;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.MalformedInputException;
import java.util.Arrays;

public class SocketConnection {

    private SocketChannel mSocketChannel;
    private String mAddress;
    private int mPort;
    private Object mMessageListener;
    private Charset mCharset;
    private CharsetDecoder mDecoder;
    /**
     * Holds the trailing bytes of an incomplete UTF-8 character between reads. It starts empty and
     * is reset by disconnect.
     */
    private byte[] mPendingBytes = new byte[0];

    /**
     * readString reads only while this is set. sendData sets it, and disconnect clears it when it
     * sends the notification.
     */
    boolean mConnected;
    boolean mNotifiedConnected;

    private static final String TAG = "SocketConnection";
    /**
     * This flag is static and so shared by every instance. While it is set, readString uses a 20
     * KB buffer instead of 1 KB.
     */
    public static boolean mFirstTime = true;

    public SocketConnection(String inURL, int inPort, SocketListener inListener) {

        mAddress = inURL;
        mPort = inPort;

        mMessageListener = inListener;

        // readString decodes with its own UTF-8 decoder, not with this charset and decoder.
        mCharset = Charset.forName("us-ascii");
        mDecoder = mCharset.newDecoder();

    }

    /**
     * The flag makes sure that the channel is closed if configureBlocking or connect throws, so a
     * failed attempt does not leave an open channel.
     */
    public static SocketChannel createSocketChannel(String hostName, int port)
            throws IOException {

        // Create a non-blocking socket channel
        SocketChannel sChannel = SocketChannel.open();
        boolean opened = false;
        try {
            sChannel.configureBlocking(false);

            // Send a connection request to the server; this method is non-blocking
            sChannel.connect(new InetSocketAddress(hostName, port));
            opened = true;
        } finally {
            if (!opened) {
                sChannel.close();
            }
        }
        return sChannel;

    }

    /**
     * Returns true once the connect completes. It busy-waits on finishConnect without any timeout,
     * and returns false if an IOException occurs.
     */
    public boolean createSocket() {
        boolean status = false;
        try {
            mSocketChannel = createSocketChannel(mAddress, mPort);
            while(!mSocketChannel.finishConnect()){
            }
            status = true;

        } catch (IOException e1) {
        }
        return status;
    }

    /**
     * Pending bytes are dropped so that the next connection does not start with leftovers from
     * this one.
     */
    public void disconnect() {

        mNotifiedConnected = false;
        mPendingBytes = new byte[0];

        if (mSocketChannel != null) {
            try {
                mSocketChannel.close();
            } catch (IOException e) {

            }

            mSocketChannel = null;
        }

       // The listener is cast to PresenceEngine, so the constructor's SocketListener must be a
       // PresenceEngine when this branch runs.
       if (mConnected) {
            mConnected = false;
            ((PresenceEngine) mMessageListener).listenToMessage(MessageIDs.SOCKET_DISCONNECTED_MSG, this, null);
        }

        return;
    }

    public String readString() {

        // Returns "" when there is no live connection, when a read gets no bytes, or when every
        // byte read so far belongs to an unfinished character.
        String result = "";

        if(mSocketChannel == null){
            disconnect();
        }

        if (mConnected) {
            try {
                int numbytes = 0;
                int multiplier = 1;
                if(mFirstTime){
                    multiplier = 20;
                }else {
                    mFirstTime = false;
                }
                // 1024 bytes times the multiplier, so 20480 bytes while mFirstTime is set.
                ByteBuffer byteBuffer = ByteBuffer.allocate(1024 * multiplier);
                if (mSocketChannel != null){
                    // At end of stream read returns -1. The connection is then closed and ""
                    // is returned.
                    numbytes = mSocketChannel.read(byteBuffer);
                    if (numbytes < 0) {
                        disconnect();
                    }
                }else {
                    disconnect();
                }
                if (numbytes > 0) {
                    byteBuffer.flip();
                    byte[] bytes = new byte[byteBuffer.remaining()];
                    byteBuffer.get(bytes, 0, bytes.length);
                    if (mPendingBytes.length > 0) {
                        byte[] joined = new byte[mPendingBytes.length + bytes.length];
                        System.arraycopy(mPendingBytes, 0, joined, 0, mPendingBytes.length);
                        System.arraycopy(bytes, 0, joined, mPendingBytes.length, bytes.length);
                        bytes = joined;
                    }
                    // Only the complete prefix is decoded. For example, 10 bytes ending in the two
                    // lead bytes of a 3-byte character give complete = 8, and 2 bytes wait for the
                    // next read.
                    int complete = bytes.length - incompleteTail(bytes);
                    mPendingBytes = Arrays.copyOfRange(bytes, complete, bytes.length);

                    Charset charset = Charset.forName("UTF-8");
                    CharsetDecoder decoder = charset.newDecoder();
                    // Malformed bytes are dropped; a multibyte character split across two reads
                    // is held back and joined with the next read.
                    decoder.onMalformedInput(CodingErrorAction.IGNORE);
                    decoder.onUnmappableCharacter(CodingErrorAction.IGNORE);
                    CharBuffer charBuffer = null;
                    try {
                        charBuffer = decoder
                                .decode(ByteBuffer.wrap(bytes, 0, complete));
                        result = charBuffer.toString();

                    } catch (CharacterCodingException ex) {
                        System.err
                                .println("The information contains a non ASCII character(s).");

                    }

                    int mStringLength = result.length();


                }
            } catch (MalformedInputException ex) {
                disconnect();
            } catch (IOException ex) {
                disconnect();
            }catch(NullPointerException ex){
                disconnect();
            }
        }

        return result;
    }

    public void sendData(String inData){
        // The connection is marked live before writing. Writes repeat until all of buf is sent,
        // and getBytes() uses the platform default charset.
        mConnected = true;
        if(mConnected){

            try {

                ByteBuffer buf = ByteBuffer.wrap(inData.getBytes());
                if(buf != null){
                    if (mSocketChannel != null){
                        while (buf.hasRemaining()) {
                            mSocketChannel.write(buf);
                        }
                    }
                }
            }catch (IOException e){
                // Clearing mConnected first means that disconnect sends no disconnect notice after
                // a write error, unlike the NullPointerException path.
                mConnected = false;
                disconnect();
            }catch(NullPointerException ex){
                disconnect();
            }

        }else{
            disconnect();
        }
    }

    /**
     * Returns how many trailing bytes form the start of a UTF-8 character that is not yet
     * complete. Working back over at most 3 bytes, it skips continuation bytes (10xxxxxx) and
     * sizes the first lead byte it finds. For example, ...E2 82 gives need 3 with 2 present, so it
     * returns 2. An ASCII last byte needs 1 with 1 present, so it returns 0.
     */
    private static int incompleteTail(byte[] b) {
        int len = b.length;
        for (int i = len - 1; i >= 0 && i >= len - 3; i--) {
            int c = b[i] & 0xFF;
            if ((c & 0xC0) == 0x80) {
                continue;
            }
            int need = c >= 0xF0 ? 4 : c >= 0xE0 ? 3 : c >= 0xC0 ? 2 : 1;
            return (len - i < need) ? len - i : 0;
        }
        return 0;
    }

    public String getSocketId(){
        if(mSocketChannel == null){}
        return "N/A";
    }

    /**
     * These status getters check only whether a channel exists and return fixed strings, never the
     * channel's real state.
     */
    public String getSocketStatus(){
        if(mSocketChannel == null)
            return "true";
        else
            return "N/A";
    }

    public String getSocketIsConnected(){
        if(mSocketChannel == null)
            return "false";
        else
            return "N/A";
    }

    public String getSocketIsOpen(){
        if(mSocketChannel == null)
            return "false";
        else
            return "N/A";
    }
}
