/*
 * Builds form-encoded requests for the chat server and turns their XML replies into callbacks. A
 * shared singleton starts each request body with the subscriber's sid via makeRequestURL, adds
 * request fields, and picks the target file from mgRequestedService by request ID. send stores the
 * caller's listeners and offline key, then commits a Connection. The reply comes back through
 * listenToResponse, which parses it and calls either the response listener or the error listener.
 * Only one request is meant to be in flight at a time, because all of them share the same listener
 * fields.
 */
package com.mivanex.funchat.android.utils.network;

import com.mivanex.funchat.android.ApplicationClass;
import com.mivanex.funchat.android.utils.Utils;
import com.mivanex.funchat.android.utils.VFBDataQueue;
import com.mivanex.funchat.android.utils.xml.XMLTag;
import com.mivanex.funchat.android.utils.xml.XMLTagFactory;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class RequestFactory implements ConnectionListener, ResponseErrorListener{

	private static final String TAG = "RequestFactory";

	/**
	 * Unlike the IDs below, this value is not an index into mgRequestedService.
	 */
	public static final int UPLOAD_MEDIA_REQUEST_ID = 2000;

    /**
     * These IDs double as indexes into mgRequestedService. GET_OCCUPANTS_REQUEST is declared out
     * of order, but its value 31 still matches entry 31 of the table.
     */
    public static final int LOGIN_REQUEST_ID = 0;
    public static final int GET_SETTINGS_REQUEST = 1;
    public static final int SET_SETTING_PROPERTY_REQUEST = 2;
    public static final int SET_LOCATION_SETTING_PROPERTY_REQUEST = 3;
    public static final int ADD_LINKED_ACCOUNT_REQUEST = 4;
    public static final int DELETE_LINKED_ACCOUNT_REQUEST = 5;
    public static final int SET_LINKED_ACCOUNT_INFO_REQUEST = 6;
    public static final int SUBMIT_LINKED_ACCOUNT_PIN_REQUEST = 7;
    public static final int RESEND_LINKED_ACCOUNT_VERIFICATION_REQUEST = 8;
    public static final int GET_INBOX_REQUEST = 9;
    public static final int GET_CHAT_REQUEST = 10;
    public static final int SEND_MESSAGE_REQUEST = 11;
    public static final int DELETE_INBOX_ITEM_REQUEST = 12;
    public static final int WATCH_CHAT_REQUEST = 13;
    public static final int INVITE_USERS_TO_CHAT_REQUEST = 14;
    public static final int REMOVE_CHAT_USER_REQUEST = 15;
    public static final int BLOCK_USER_REQUEST = 16;
    public static final int ADD_FRIEND_REQUEST = 17;
    public static final int REMOVE_FRIEND_REQUEST = 18;
    public static final int PURCHASE_PRODUCT_REQUEST = 19;
    public static final int DELETE_PRODUCTS_REQUEST = 20;
    public static final int RENDER_REQUEST = 21;
    public static final int SEND_DELIVER_GIFT_REQUEST = 22;
    public static final int SEND_LIKE_ATTACHMENT_REQUEST = 23;
    public static final int SEND_PUSH_NOTIFICATION_TOKEN_REQUEST = 24;
    public static final int MARK_ITEM_READ_REQUEST = 25;
    public static final int RSVP_INVITATION_REQUEST = 26;
    public static final int SET_AVATAR_REQUEST = 27;
    public static final int GET_OCCUPANTS_REQUEST = 31;
    public static final int ADD_PHOTO_REQUEST = 28;
    public static final int RENDER_PHOTO_REQUEST = 29;
    public static final int RENDER_AUDIO_REQUEST = 30;
    public static final int REPORT_MESSAGE_REQUEST = 32;
    public static final int CREDIT_DEBIT_REQUEST = 33;
    public static final int FORGOT_PASSWORD_REQUEST = 34;

    /**
     * Entry n is the server file for request ID n, so this order must stay in step with the ID
     * constants.
     */
    private static String mgRequestedService[] = {
            "LoginResponse.xml",
            "GetSettingsResponse.xml",
            "SetSettingResponse.xml",
            "SetLocationSettingResponse.xml",
            "AddLinkedAccount.xml",
            "DeleteLinkedAccount.xml",
            "SetLinkedAccountInfoResponse.xml",
            "SubmitLinkedAccountPINResponse.xml",
            "ResendLinkedAccountVerification.xml",
            "GetInboxResponse.xml",
            "GetChatResponse.xml",
            "SendMessageResponse.xml",
            "DeleteInboxItemResponse.xml",
            "WatchChatResponse.xml",
            "InviteUsersToChatResponse.xml",
            "RemoveChatUserResponse.xml",
            "BlockUserResponse.xml",
            "AddFriendResponse.xml",
            "RemoveFriendResponse.xml",
            "PurchaseProductResponse.xml",
            "DeleteProductsResponse.xml",
            "RenderResponse.xml",
            "DeliverGiftResponse.xml",
            "LikeAttachmentResponse.xml",
            "PushNotificationTokenResponse.xml",
            "MarkItemReadResponse.xml",
            "RSVPInvitationResponse.xml",
            "SetAvatarResponse.xml",
            "AddPhotoResponse.xml",
            "RenderPhotoResponse.xml",
            "RenderAudioResponse.xml",
            "GetOccupantsResponse.xml",
            "ReportMessageResponse.xml",
            "CreditDebitResponse.xml",
            "ForgotPasswordResponse.xml"

    };

/**
 * Created eagerly, so every caller of getInstance shares the same listener and busy state.
 */
private static RequestFactory mgInstance = new RequestFactory();

public static RequestFactory getInstance() {

	return mgInstance;

}

/**
 * These hold the listeners for the request in flight. send sets them and listenToResponse reads
 * them.
 */
private ResponseListener mListener;
private ResponseErrorListener mErrorListener;

/**
 * The new URL starts empty, so the first add writes no "/?" prefix and the body begins with
 * "sid=..." instead of a path.
 */
public URL makeRequestURL() {

	URL url = new URL();
	ApplicationClass.getInstance();
	url.addString("sid", ApplicationClass.mSubscriber.mID);

	return url;

}

public void sendLogin(ResponseListener inListener) {

	sendLogin(inListener, this, makeRequestURL());

}

/**
 * Appends fixed device fields. Because build is null, addString writes "build=" with an empty
 * value.
 */
public void sendLogin(ResponseListener inListener, ResponseErrorListener inErrorListener, URL url) {

	url.addString("model", "iPhone Simulator");
	url.addString("udid", "899B0777-39B3-5F4D-84E8-5EC972A97632");
	url.addInt("utc", -25200);
	url.addString("aid", "684");
	url.addString("build", null);

	sendRequest(LOGIN_REQUEST_ID, url, inListener, inErrorListener, "loginkey", false);

}

/**
 * Encodes the URL text as UTF-8 and posts it as a form body to the service path for inRequestID.
 * This factory is passed as the connection listener so that replies reach listenToResponse. If
 * encoding fails, only the stack trace is printed, nothing is sent and the stored listeners stay
 * unchanged.
 */
private void sendRequest(int inRequestID, URL inURL, ResponseListener inListener, ResponseErrorListener inErrorListener, String inOfflineKey, boolean isRequestVulnerable) {

	byte[] content;

	try {
		content = inURL.toString().getBytes("UTF-8");
		Connection connection = new Connection(getServerPath(inRequestID), inRequestID, this, content, content.length, "application/x-www-form-urlencoded");
		send(connection, inListener, inErrorListener,inOfflineKey,isRequestVulnerable);
	} catch (UnsupportedEncodingException e) {
		e.printStackTrace();
	}

	return;

}

public void sendGetInboxRequest(ResponseListener inListener, String inID, boolean inCanBeOffline) {

	URL url = makeRequestURL();

	url.addString("id", inID);

	// The offline key is set only when the caller allows offline use. For example, inID "42" gives
	// "inbox-42"; otherwise the key stays null.
	String offlineKey = null;

	if (inCanBeOffline) {
		offlineKey = "inbox-" + inID;
	}

	sendRequest(GET_INBOX_REQUEST, url, inListener,
		this, offlineKey,false);

	return;

}

/**
 * Appends the table entry to the configured server URL. For example, ID 9 gives server-url +
 * "GetInboxResponse.xml". The ID must be from 0 to 34 to index the table.
 */
public String getServerPath(int inRequestID) {

	String server = Utils.getString("server-url") + mgRequestedService[inRequestID];

	return server;

}

/**
 * These fields are state for the single request in flight, cleared or replaced on each send and
 * reply.
 */
private boolean mBusy;
private VFBDataQueue mSavedRequests;
private String mSavedRequestKey;
private boolean mSavedRequestIsVulnerable;

private void send(Connection inConnection, ResponseListener inListener,
		ResponseErrorListener inErrorListener, String inOfflineKey,
		boolean isRequestVulnerable) {

	// Only one request is expected at a time, because the fields below are overwritten for every
	// send.
	assert(!mBusy);

	mBusy = true;
	mListener = inListener;
	mErrorListener = inErrorListener;
	mSavedRequestKey = inOfflineKey;
	mSavedRequestIsVulnerable = isRequestVulnerable;

	// The connection is committed only after the listeners are stored, so the reply finds them in
	// place.
	inConnection.commit();

	return;

}

@Override
public void listenToResponse(Connection inConnection, int inRequestID,
		int inResponseCode, byte[] inContent) {

	// Busy state and the offline key are cleared before dispatch, so a listener can start the next
	// request from inside its callback.
	mBusy = false;

	String offlineKey = mSavedRequestKey;

	mSavedRequestKey = null;

	switch (inResponseCode) {

		default:

			// Only a 2xx status with a body is parsed; any other status, or null content, falls
			// through to the else branch.
			if (inContent != null && inResponseCode >= 200 && inResponseCode <= 299) {

				try {
					XMLTag xml = XMLTagFactory.parse(inContent);
					// A missing error tag, or one with code 0, counts as success. A nonzero code
					// goes to the error listener together with the tag's msg attribute.
					XMLTag error = xml.findFirstTagByName("error", false);
					int errorCode = 0;

					if (error != null) {
						errorCode = error.getAttributeInt("code");
					}

					if (errorCode != 0) {
						if (mErrorListener != null)
							mErrorListener.doResponseError(inRequestID, errorCode, error.getAttribute("msg"));
					} else {
						if (mListener != null)
							mListener.listenToResponse(inRequestID, xml);
					}

				} catch (IOException e) {

					// Parse failures are logged, and the response listener gets null XML.
					e.printStackTrace();

					if (mListener != null)
						mListener.listenToResponse(inRequestID, null);

				}

			} else {

				// A failed status or an empty reply reaches the response listener as null XML, not
				// the error listener.
				if (mListener != null)
					mListener.listenToResponse(inRequestID, null);

			}

			break;

	}

	return;

}

/**
 * This is the default error listener for sendLogin(ResponseListener) and sendGetInboxRequest. It
 * only shows inMsg in an alert and ignores the ID and code.
 */
@Override
public void doResponseError(int inRequestID, int inResponseCode, String inMsg) {

	Utils.alert(null, inMsg);

	return;

}

}
