/*
 * Builds form-encoded POST requests for the chat server, sends them with HttpURLConnection and
 * turns the XML replies into XMLTag trees. Each public send method starts from makeRequestURL,
 * which puts the subscriber ID under sid, adds its own fields and passes a request ID to
 * sendRequest; that ID picks the service file appended to the server-url string. sendRequest
 * encodes the body as UTF-8, wraps it in the inner ConnectionAndroid and calls send, which records
 * the offline cache key before commit runs the HTTP exchange and hands a 200 body to
 * parseResponse. The status string is shared state: each commit clears it, parseResponse may set
 * it to error, and callers read it through getStatus once the call returns. Media uploads and raw
 * file downloads take their own paths and do not use the service table.
 */
package com.mivanex.funchat.android.utils.network;

import android.content.Context;

import com.mivanex.funchat.android.ApplicationClass;
import com.mivanex.funchat.android.P2W;
import com.mivanex.funchat.android.accounts.LinkedAccount;
import com.mivanex.funchat.android.inbox.InboxItem;
import com.mivanex.funchat.android.people.Recipient;
import com.mivanex.funchat.android.people.RecipientList;
import com.mivanex.funchat.android.utils.Utils;
import com.mivanex.funchat.android.utils.VFBDataQueue;
import com.mivanex.funchat.android.utils.xml.XMLTag;
import com.mivanex.funchat.android.utils.xml.XMLTagFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Iterator;

public class RequestFactoryAndroid 
{
	private static final String TAG = "RequestFactoryAndroid";
	
	private static final boolean SHOW_FULL_XML_RESPONSE = false;

	/**
	 * Request IDs double as indexes into mgRequestedService, so they must stay dense from 0 and in
	 * the same order as that table; a new ID needs a table entry at the same position, or
	 * getServerPath will read past the end or pick the wrong file.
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
	public static final int ADD_PHOTO_REQUEST = 28;
	public static final int RENDER_PHOTO_REQUEST = 29;
	public static final int RENDER_AUDIO_REQUEST = 30;
	public static final int GET_OCCUPANTS_REQUEST = 31;
	public static final int REPORT_MESSAGE_REQUEST = 32;
	public static final int CREDIT_DEBIT_REQUEST = 33;
	public static final int FORGOT_PASSWORD_REQUEST = 34;
	public static final int GET_USER_REQUEST = 35;
	public static final int SEARCH_USERS_REQUEST = 36;
	public static final int CHOSE_RENDERED_PHOTO_REQUEST = 37;
	public static final int FIND_ROOM_REQUEST = 38;
	public static final int GET_LEADERS_REQUEST = 39;

	/**
	 * Lies far outside the service table, so it must never reach getServerPath; only
	 * sendUploadMediaRequest uses it, and that method takes its address from the upload-url string
	 * instead.
	 */
	public static final int UPLOAD_MEDIA_REQUEST_ID = 2000;		
	
	/**
	 * Set to true by send just before commit and cleared at the top of parseResponse, so it stays
	 * true only while an exchange has not reached parsing.
	 */
	private boolean mBusy;
	/**
	 * Cache that parseResponse reads by offline key when the server answers outside the 2xx range.
	 */
	private VFBDataQueue mSavedRequests;
	private boolean mSavedRequestIsVulnerable;
	/**
	 * Offline cache key for the request in flight; send stores it before committing, and
	 * parseResponse takes it and resets it to null, so a key never carries over to the next
	 * request.
	 */
	private String mSavedRequestKey;
	/**
	 * Written directly by the connection methods and parseResponse, and through setStatus for
	 * timeouts and upload setup failures.
	 */
	private String status; 	//possible values – "", ok, error, network error, network delay, network error while commit, timeout;
	/**
	 * Chat or inbox ID read by sendGetChatRequest, sendGetInboxRequest and sendMessageRequest;
	 * only the String constructor sets it.
	 */
	private String mInID;	
	private ResponseListener mListener;

	// Service path for each request ID (the array index is the request ID)
	static private String[] mgRequestedService = {
		//LOGIN_REQUEST_ID
		"LoginResponse.xml", 
		//GET_SETTINGS_REQUEST
		"GetSettingsResponse.xml",
		//SET_SETTING_PROPERTY_REQUEST
		"SetSettingResponse.xml",
		//SET_LOCATION_SETTING_PROPERTY_REQUEST
		"SetLocationSettingResponse.xml",
		//ADD_LINKED_ACCOUNT_REQUEST
		"AddLinkedAccount.xml",
		//DELETE_LINKED_ACCOUNT_REQUEST
		"DeleteLinkedAccount.xml",
		//SET_LINKED_ACCOUNT_INFO_REQUEST
		"SetLinkedAccountInfoResponse.xml",
		//SUBMIT_LINKED_ACCOUNT_PIN_REQUEST
		"SubmitLinkedAccountPINResponse.xml",
		//RESEND_LINKED_ACCOUNT_VERIFICATION_REQUEST
		"ResendLinkedAccountVerification.xml",
		//GET_INBOX_REQUEST
		"GetInboxResponse.xml",
		//GET_CHAT_REQUEST
		"GetChatResponse.xml",
		//SEND_MESSAGE_REQUEST
		"SendMessageResponse.xml",
		//DELETE_INBOX_ITEM_REQUEST
		"DeleteInboxItemResponse.xml",
		//WATCH_CHAT_REQUEST
		"WatchChatResponse.xml",
		//INVITE_USERS_TO_CHAT_REQUEST
		"InviteUsersToChatResponse.xml",	
		//REMOVE_CHAT_USER_REQUEST
		"RemoveChatUserResponse.xml",
		//BLOCK_USER_REQUEST
		"BlockUserResponse.xml",
		//ADD_FRIEND_REQUEST
		"AddFriendResponse.xml",
		//REMOVE_FRIEND_REQUEST
		"RemoveFriendResponse.xml",
		//PURCHASE_PRODUCT_REQUEST
		"PurchaseProductResponse.xml",
		//DELETE_PRODUCTS_REQUEST
		"DeleteProductsResponse.xml",
		//RENDER_REQUEST
		"RenderResponse.xml",
		//SEND_DELIVER_GIFT_REQUEST
		"DeliverGiftResponse.xml",
		//SEND_LIKE_ATTACHMENT_REQUEST
		"LikeAttachmentResponse.xml",	
		//SEND_PUSH_NOTIFICATION_TOKEN_REQUEST
		"PushNotificationTokenResponse.xml",
		//MARK_ITEM_READ_REQUEST
		"MarkItemReadResponse.xml",
		//RSVP_INVITATION_REQUEST
		"RSVPInvitationResponse.xml",
		//SET_AVATAR_REQUEST
		"SetAvatarResponse.xml",
		//ADD_PHOTO_REQUEST
		"AddPhotoResponse.xml",
		//RENDER_PHOTO_REQUEST
		"RenderPhotoResponse.xml",
		//RENDER_AUDIO_REQUEST
		"RenderAudioResponse.xml",
		//GET_OCCUPANTS_REQUEST
		"GetOccupantsResponse.xml",
		//REPORT_MESSAGE_REQUEST
		"ReportMessageResponse.xml",
		//CREDIT_DEBIT_REQUEST
		"CreditDebitResponse.xml",
		//FORGOT_PASSWORD_REQUEST
		"ForgotPasswordResponse.xml",
		//GET_USER_REQUEST
		"GetUserResponse.xml",
		//SEARCH_USERS_REQUEST
		"SearchUsersResponse.xml",
		//CHOSE_RENDERED_PHOTO_REQUEST
		"ChoseRenderedPhotoResponse.xml",
		//FIND_ROOM_REQUEST
		"FindRoomResponse.xml",
		//GET_LEADERS_REQUEST
		"GetLeadersResponse.xml",		
	};	

	/**
	 * The context is not kept, and mInID stays null.
	 */
	public RequestFactoryAndroid(Context context)
	{
	}
	
	/**
	 * Use this constructor when the instance will fetch a chat or inbox or post a message, since
	 * those requests send mInID.
	 */
	public RequestFactoryAndroid(String inID) 
	{
		mInID = inID;
	}
	
	public RequestFactoryAndroid() 
	{
	}
	
	/**
	 * Every request that starts here carries the subscriber ID under sid; the signup and Facebook
	 * login methods build a bare URL instead and send no sid.
	 */
	public URL makeRequestURL() {
		
		URL url_setting = new URL();
		url_setting.addString("sid", ApplicationClass.getInstance().getSubscriberID() );
		return url_setting;
	}
	
	/**
	 * Sends the linked account ID as aid, with no offline key, so a failed call falls back to
	 * nothing cached.
	 */
	public XMLTag sendAccountVerificationRequest(LinkedAccount inAccount) {
		
		//accountrequest
		URL url_account = makeRequestURL();
		url_account.addString("aid", inAccount.getID() );
		
		return sendRequest(RESEND_LINKED_ACCOUNT_VERIFICATION_REQUEST,url_account,null, true);
	}
	
	public XMLTag sendDeleteInboxItemRequest(String inID)
	{	
		//delete InboxRequest
		URL url_add = makeRequestURL();
		url_add.addString("id", inID );
		
		return sendRequest(DELETE_INBOX_ITEM_REQUEST,url_add,null, true);
	}
	
	/**
	 * The block flag lets one request both block and unblock, depending on beBlocked.
	 */
	public XMLTag sendBlockUserRequest(String inID, boolean beBlocked)
	{	
		//blockRequest
		URL url_block = makeRequestURL();
		url_block.addString("id", inID );
		url_block.addBoolean("block", beBlocked );
		
		return sendRequest(BLOCK_USER_REQUEST,url_block,null, true);
	}
	
	public XMLTag sendChoseRenderedPhotoRequest(String inPhotoID, String inMeta) {
		
		URL url_purchase = makeRequestURL();
		url_purchase.addString("id", inPhotoID);
		url_purchase.addString("meta", inMeta);
		
		return sendRequest(CHOSE_RENDERED_PHOTO_REQUEST,url_purchase,null, true);
	}
	
	/**
	 * Sends the source ID and the amount as an integer field; the amount is passed as given, with
	 * no range check here.
	 */
	public XMLTag sendCreditDebitRequest(String inSourceID, int inAmount) {
		
		URL url_purchase = makeRequestURL();
		url_purchase.addString("source", inSourceID);
		url_purchase.addInt("amount", inAmount);
		
		return sendRequest(CREDIT_DEBIT_REQUEST,url_purchase,null, true);
	}
		
	public XMLTag sendDeleteAccountRequest(LinkedAccount inAccount) 
	{		
		//delete AccountInfo
		URL url_info = makeRequestURL();
		url_info.addString("aid", inAccount.getID() );
		
		return sendRequest(DELETE_LINKED_ACCOUNT_REQUEST,url_info,null, true);
	}
	
	public XMLTag sendSearchUsersRequest(String inText) 
	{		
		//Search user
		URL url_info = makeRequestURL();
		url_info.addString("text", inText );
		
		return sendRequest(SEARCH_USERS_REQUEST,url_info,null, true);
	}
	
	/**
	 * Sends one setting as an id and value pair; location settings go through
	 * sendSetLocationSettingPropertyRequest, which adds coordinates.
	 */
	public XMLTag sendSetSettingRequest(String inID, String inValue) {
		
		//setsetting
		URL url_location = makeRequestURL();
		url_location.addString("id", inID);
		url_location.addString("value", inValue);
		
		return sendRequest(SET_SETTING_PROPERTY_REQUEST,url_location,null, true);
	}
	
	/**
	 * Posts the encoded inURL to the address given in url rather than to a service path, and
	 * returns the raw body bytes without XML parsing; returns null if the connection yields no 200
	 * body.
	 */
	private byte[] sendRequestForBarFile(int inRequestID,String url,URL inURL) 
	{
		ConnectionAndroid aConnection = null;

		byte[] responseBytes = null;
		
		try {
				// UTF-8 is a charset every Java platform must support, so the catch below is not
				// expected to run; if it did, the method would return null.
				final byte[] content = inURL.toString().getBytes("UTF-8");
				aConnection = new ConnectionAndroid(url, inRequestID, content, content.length, 
					"application/x-www-form-urlencoded;charset=UTF-8");
				
				responseBytes = aConnection.commitForRawByteArray();
		} catch (UnsupportedEncodingException uee) {
		}

		return responseBytes;
	}
	
	/**
	 * Common path for all table-based requests: the request ID chooses the service file through
	 * getServerPath, the body is the URL fields as UTF-8, and send carries out the exchange and
	 * returns the parsed tree or null.
	 */
	private XMLTag sendRequest(int inRequestID,URL inURL, String inOfflineKey, 
			boolean isRequestVulnerable) {
		
		ConnectionAndroid aConnection = null;

		XMLTag request = null;
		
		try {
			final byte[] content = inURL.toString().getBytes("UTF-8");
			aConnection = new ConnectionAndroid(getServerPath(inRequestID),inRequestID, content, content.length,
					"application/x-www-form-urlencoded;charset=UTF-8");
			
			// The offline key and flag go to send rather than to the connection, because
			// parseResponse reads them from this object when the reply is parsed.
			request = send(aConnection, inOfflineKey, isRequestVulnerable);
		}
		catch (UnsupportedEncodingException uee) {
		}
		return request;
	}
	
	public XMLTag sendMarkItemReadRequest(InboxItem item) 
	{
		URL url_mark = makeRequestURL();
		url_mark.addString("id", item.mID);
		url_mark.addString("kind", item.mKind);
		
		return sendRequest(MARK_ITEM_READ_REQUEST,url_mark,null, true);
	}
	
	/**
	 * Pages through a chat by start index and count; the chat ID comes from mInID.
	 */
	public XMLTag sendGetChatRequest(int inStartIndex, int inTotal, boolean inCanBeOffline) 
	{	
		//Chatrequest
		URL url_getchat = makeRequestURL();
		url_getchat.addString("id", mInID);
		url_getchat.addInt("start", inStartIndex);
		url_getchat.addInt("total", inTotal);
		
		String key = null;
		// The key encodes chat, start and count, so each page is cached separately; for mInID abc,
		// start 0 and total 20 the key is chat-abc-0-20.
		if (inCanBeOffline) key = "chat-" + mInID + "-" + inStartIndex + "-" + inTotal;
		//make the cached request offline enabled
		return sendRequest(GET_CHAT_REQUEST, url_getchat, key, true);
	}

	public XMLTag sendReportMessageRequest(
		String inUserID, String inChatID, String inMessageID, String inText, String inImage) {

		URL url_report = makeRequestURL();
		url_report.addString("uid", inUserID);
		url_report.addString("cid", inChatID);
		url_report.addString("mid", inMessageID);
		url_report.addString("text", inText);
		url_report.addString("image", inImage);
		
		return sendRequest(REPORT_MESSAGE_REQUEST, url_report, null, true);
	}
	
	/**
	 * debit is sent as a boolean field alongside the product ID.
	 */
	public XMLTag sendPurchaseRequest(String inID, boolean inDebitCredits) 
	{	
		URL url_purchase = makeRequestURL();
		url_purchase.addString("pid", inID);
		url_purchase.addBoolean("debit", inDebitCredits);
		
		return sendRequest(PURCHASE_PRODUCT_REQUEST, url_purchase, "", true);
	}
	
	/**
	 * The recipient is flattened into three fields: address type as an integer, the unformatted
	 * address and the display name.
	 */
	public XMLTag sendPurchaseGiftRequest(String inGiftID, Recipient inRecipient, String inParams) 
	{	
		URL url_deliver = makeRequestURL();
		url_deliver.addString("id", inGiftID);
		url_deliver.addInt("rtype", inRecipient.mAddress.getType());
		url_deliver.addString("raddr", inRecipient.mAddress.getLocationUnformatted());
		url_deliver.addString("rname", inRecipient.mName);
		
		// params goes through add rather than addString, unlike the other fields.
		url_deliver.add("params",inParams,false);
		
		return sendRequest(SEND_DELIVER_GIFT_REQUEST, url_deliver, "", true);
	}
	
	public XMLTag sendAddFriendRequest(String inID)
	{
		URL url_getfriend = makeRequestURL();
		url_getfriend.addString("id", inID);
		
		return sendRequest(ADD_FRIEND_REQUEST, url_getfriend, null, true);
	}
	
	public XMLTag sendRemoveFriendRequest(String inID)
	{
		URL url_getfriend = makeRequestURL();
		url_getfriend.addString("id", inID);
		
		return sendRequest(REMOVE_FRIEND_REQUEST, url_getfriend, null, true);
	}
	
	public XMLTag sendGetSettingsRequest() 
	{	
		URL url_setting = makeRequestURL();
		
		return sendRequest(GET_SETTINGS_REQUEST, url_setting, null, true);
	}
	
	/**
	 * The file name is used directly as the request address, not joined to server-url, and the
	 * body holds only an empty URL, so no sid is sent.
	 */
	public byte[] sendBarfileRequest(String inFileName) 
	{	 		
		return sendRequestForBarFile(LOGIN_REQUEST_ID, inFileName, new URL());
	}
	
	/**
	 * Logs in the current subscriber with device details and the local UTC offset; the fixed key
	 * loginkey lets a failed login reply fall back to a cached login response.
	 */
	public XMLTag sendLogin() 
	{	
		URL url_a = makeRequestURL();
		
		url_a.addString("model","ANDROID_"+ApplicationClass.getInstance().mDeviceModel);
		url_a.addString("width",ApplicationClass.getInstance().mDeviceWidth);
		url_a.addString("height",ApplicationClass.getInstance().mDeviceHeight);
		url_a.addString("udid",Utils.getUdid());
		url_a.addString("aid",Utils.getString("app-id"));
		url_a.addString("build",ApplicationClass.getInstance().mBuildNumber);
		url_a.addInt("utc",Utils.localTimeOffset());
		
		//make the cached request offline enabled
		return sendRequest(LOGIN_REQUEST_ID, url_a, "loginkey", false);
	}
	
	/**
	 * Same fields as the no-argument sendLogin, with username added first.
	 */
	public XMLTag sendLogin(String username) 
	{	
		URL url_a = makeRequestURL();
		
		url_a.addString("username",username);
		url_a.addString("model","ANDROID_"+ApplicationClass.getInstance().mDeviceModel);
		url_a.addString("width",ApplicationClass.getInstance().mDeviceWidth);
		url_a.addString("height",ApplicationClass.getInstance().mDeviceHeight);
		url_a.addString("udid",Utils.getUdid());
		url_a.addString("aid",Utils.getString("app-id"));
		url_a.addString("build",ApplicationClass.getInstance().mBuildNumber);
		url_a.addInt("utc",Utils.localTimeOffset());
		
		//make the cached request offline enabled
		return sendRequest(LOGIN_REQUEST_ID, url_a, "loginkey", false);
	}
	
	/**
	 * Builds from a bare URL, so signup sends no sid; the server is expected to identify the
	 * device by udid and the other fields.
	 */
	public XMLTag sendLoginSignup(
		String inRealName, 
		String inUserName, 
		String inEmail,
		String inBirthDate,
		int inGender,
		String inFacebookID)
	{	
		URL url_a = new URL();
		
		url_a.addString("realname", inRealName);
		url_a.addString("username", inUserName);
		url_a.addString("birthdate", inBirthDate);
		// email is the only optional field here; facebookid is added even when it is null.
		if (inEmail != null) url_a.addString("email",inEmail);
		url_a.addInt("gender", inGender);
		url_a.addString("facebookid", inFacebookID);
		url_a.addString("model","ANDROID_"+ApplicationClass.getInstance().mDeviceModel);
		url_a.addString("machine","");
		url_a.addString("udid",Utils.getUdid());
		url_a.addInt("utc", Utils.localTimeOffset());
		url_a.addString("aid", Utils.getString("app-id"));	
		url_a.addString("build",ApplicationClass.getInstance().mBuildNumber);
		
		return sendRequest(LOGIN_REQUEST_ID, url_a, "loginkey", false);
	}

	/**
	 * Like sendLoginSignup but sends only the Facebook ID and device fields, again with no sid.
	 */
	public XMLTag sendLoginAsFacebookUser(String inFacebookID)
	{	
		URL url_a = new URL();
		
		url_a.addString("facebookid", inFacebookID);
		url_a.addString("model","ANDROID_"+ApplicationClass.getInstance().mDeviceModel);
		url_a.addString("machine","");
		url_a.addString("udid",Utils.getUdid());
		url_a.addInt("utc", Utils.localTimeOffset());
		url_a.addString("aid", Utils.getString("app-id"));	
		url_a.addString("build",ApplicationClass.getInstance().mBuildNumber);
		
		return sendRequest(LOGIN_REQUEST_ID, url_a, "loginkey", false);
	}
	
	/**
	 * Fetches the inbox for mInID; passing false for inCanBeOffline leaves the key null, so a
	 * failed reply returns no cached data.
	 */
	public XMLTag sendGetInboxRequest(boolean inCanBeOffline) 
	{		
		URL url_a = makeRequestURL();
		url_a.addString("id", mInID);
		
		String key = null;
		// One key per inbox ID, so for mInID abc the cached copy is stored under inbox-abc.
		if (inCanBeOffline) key = "inbox-" + mInID;
		
		//make the cached request offline enabled
		XMLTag tag = sendRequest(GET_INBOX_REQUEST, url_a, key, false);
		
		return tag;
	}
	
	/**
	 * With a null key, a failed reply can never be answered from the cache.
	 */
	public XMLTag sendGetUserRequest(String inUserID) 
	{		
		URL url_a = makeRequestURL();
		url_a.addString("userid", inUserID);
		
		//not offline-able
		XMLTag tag = sendRequest(GET_USER_REQUEST, url_a, null, false);
		
		return tag;
	}
	
	/**
	 * Updates only the notify flag of an existing account, which is found by its aid.
	 */
	public XMLTag sendSetAccountInfoRequest(LinkedAccount inAccount)
	{	
		//accountrequest
		URL url_account = makeRequestURL();
		url_account.addString("aid", inAccount.getID() );
		url_account.addBoolean("notify",inAccount.getNotify());
		XMLTag tag = sendRequest(SET_LINKED_ACCOUNT_INFO_REQUEST,url_account,null, true);
		
		return tag;
	}
	
	public XMLTag sendSetAvatarRequest(String inImageURL, String inAvatarID) 
	{	
		URL url_a = makeRequestURL();
		url_a.addString("url", inImageURL);
		url_a.addString("id", inAvatarID);
		XMLTag tag = sendRequest(SET_AVATAR_REQUEST,url_a,null, true);
		
		return tag;
	}
	
	/**
	 * Adds a photo by URL without a cost field; the overload below adds cost as an integer.
	 */
	public XMLTag sendAddPhotoRequest(String inImageURL) 
	{	
		URL url_a = makeRequestURL();
		url_a.addString("url", inImageURL);
		return sendRequest(ADD_PHOTO_REQUEST,url_a,null,true);
	}

	public XMLTag sendAddPhotoRequest(String inImageURL, int inCost) 
	{	
		URL url_a = makeRequestURL();
		url_a.addString("url", inImageURL);
		url_a.addInt("cost", inCost);
		return sendRequest(ADD_PHOTO_REQUEST,url_a,null,true);
	}
	
	/**
	 * Uploads raw bytes with the given MIME type to the upload-url address, building the
	 * connection eagerly so extra headers can be set before commitRequest sends it.
	 */
	public XMLTag sendUploadMediaRequest(
		String inMimeType, byte[] inContent) {
			
		ConnectionAndroid aConnection = null;
			try {
				// The upload address comes from its own string rather than from server-url plus a
				// table entry, because UPLOAD_MEDIA_REQUEST_ID has no table slot.
				String url = Utils.getString("upload-url");				
				
				aConnection = 
					new ConnectionAndroid(
						url,UPLOAD_MEDIA_REQUEST_ID,true,inContent,inContent.length,
						inMimeType);
				// Only the eager constructor opens the connection with POST, which addHeader
				// requires; the subscriber and app IDs travel as headers here, since the body is
				// the raw media.
				aConnection.addHeader("subID", ApplicationClass.getInstance().getSubscriberID());
				aConnection.addHeader("appID", Utils.getString("app-id"));
			} catch (MalformedURLException e) {
				// Setup failures leave no connection, so the method sets a status and returns null
				// without trying to send.
				setStatus("network error");
				return null;
			} catch (SocketTimeoutException e) {
				setStatus("timeout");
				return null;
			} catch (IOException e) {
				setStatus("network error");
				return null;
			}
		// commitRequest both sends and parses; its status result replaces the one set above.
		XMLTag request = aConnection.commitRequest();
		return request;
	}

	/**
	 * Sends the text to be rendered together with the device language, so the server can pick a
	 * language for the result.
	 */
	public XMLTag sendRenderRequest(String inText) 
	{	
		//renderrequest
		URL url_render = makeRequestURL();
		url_render.addString("text", inText);
		url_render.addString("lang", Utils.getDeviceLanguage());
		
		return sendRequest(RENDER_REQUEST,url_render,null, true);
	}	
	
	/**
	 * Joins the server-url string and the table entry for the ID; for GET_INBOX_REQUEST, which is
	 * 9, the file GetInboxResponse.xml is appended. An ID outside 0 to 39 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public String getServerPath(int inRequestID) 
	{	
		String aUrl = (new StringBuilder(String.valueOf(Utils.getString("server-url")))).append(
	               mgRequestedService[inRequestID]).toString();
		
		return aUrl;
	}	
	
	/**
	 * Order matters: the key must be stored before commit, because commit calls parseResponse on
	 * the same thread, and parseResponse reads and clears the key.
	 */
	private XMLTag send(ConnectionAndroid inConnection, 
		String inOfflineKey, boolean isRequestVulnerable) 
	{	
		// Java asserts only run when assertions are enabled, so in a normal run this check does
		// not stop overlapping requests.
		assert(!mBusy);
		
		mBusy = true;
		mSavedRequestKey = inOfflineKey;
		mSavedRequestIsVulnerable = isRequestVulnerable;
		return inConnection.commit();
	}	
	
	/**
	 * Chooses which bytes to parse: a 2xx reply uses inContent, while a reply outside 2xx uses the
	 * cached copy for the saved key if there is one. It then parses the bytes and sets status to
	 * error when an error tag carries a nonzero code; it returns null if nothing could be parsed.
	 */
	public XMLTag parseResponse(int inResponseCode, byte[] inContent)
	{
		mBusy = false;

		String key = mSavedRequestKey;

		mSavedRequestKey = null;

		byte[] content = null;
		
		XMLTag result = null;
		
		// With code 503 and saved key inbox-abc, cached bytes under that key are parsed as if the
		// server had returned them; with no cached copy, or no key, the reply is left unparsed and
		// null is returned.
		if (inResponseCode < 200 || inResponseCode > 299) 
		{
			if (key != null) 
			{
				content = mSavedRequests.readFromCache(key);

				if (content != null) 
				{
					// Rewriting the code to 200 sends the cached bytes through the normal parse
					// step below.
					inResponseCode = 200;
					
					Utils.alert(null, "Connection failed. We're now working offline so some data may be old.");
				}
				else
					content = inContent;
			}
			else
				content = inContent;
		}
		else
			content = inContent;
		
		// Only content judged successful, either live or from the cache, is parsed.
		if (inResponseCode >= 200 && inResponseCode <= 299) 
		{
			try 
			{
				result = XMLTagFactory.parse(content);
				
				int code = 0;
				
				// A missing error tag leaves code at 0, so the status is left as it is and commit
				// can then mark it ok.
				XMLTag t = result.findFirstTagByName("error",false);
				
				if (t != null)
					code = t.getAttributeInt("code");
				
				// A nonzero code still returns the parsed tree; callers tell success from a server
				// error only through getStatus.
				if (code != 0)
				{
					status = "error";
				}
			} 
			catch (IOException e) 
			{
			}	
		}
		
		return result;
	}	
	
	
	/**
	 * Shows inMsg through Utils.alert with the given context.
	 */
	public void doResponseError(Context context, int inResponseCode, String inMsg) {
		Utils.alert(context, inMsg);
	}	
	

	/**
	 * Inner class, so its methods can write the outer status field and call the outer
	 * parseResponse; each instance holds one request body and target address.
	 */
	private class ConnectionAndroid 
	{
		private static final String TAG = "ConnectionAndroid";
		
		/**
		 * Timeout in milliseconds used only by the eager constructor; commit and
		 * commitForRawByteArray set 40000 on their own connections.
		 */
		private static final int CONNECTION_TIMEOUT = 20000;
		
		public static final int CONNECTION_ABORTED = -666;
		public static final String CONTENT_TYPE_IMAGE_JPEG = "image/jpeg";
		public static final String CONTENT_TYPE_AUDIO_ILBC = "audio/iLBC";

		private ConnectionListener mListener;
		
		private Object mUserData;
		
		private HttpURLConnection httpConnection = null;
		private byte[] mContent;
		private String contentType;
		private int contentLength;

		private int mResponseCode;
		private String mURL;
		private int mRequestID;
		private boolean mIsPOST;
		
		/**
		 * Opens the connection at once and sets method, timeouts and headers, so addHeader can add
		 * headers before commitRequest writes the body. URL or I/O failures here reach the caller
		 * as exceptions.
		 */
		public ConnectionAndroid(String inURL,int inRequestID, boolean isPost, byte[] inContent, int inContentLength,
			String inContentType) throws MalformedURLException, SocketTimeoutException, IOException 
		{		
			mURL = inURL;
			mRequestID = inRequestID;
			
			// The code starts at 502 and keeps that value until a response code is read.
			mResponseCode = 502;
			
			mIsPOST = isPost;
			
			contentType = inContentType;
			contentLength = inContentLength;
			mContent = inContent;
			
			java.net.URL aUrl = new java.net.URL(mURL);
			// The connection is stored in the field, because commitRequest writes to this same
			// connection rather than opening a new one.
			httpConnection = (HttpURLConnection) (aUrl.openConnection());
			
			httpConnection.setDoOutput(true);
			httpConnection.setConnectTimeout(CONNECTION_TIMEOUT);
			httpConnection.setReadTimeout(CONNECTION_TIMEOUT);
			
			if (mIsPOST)
			{
				//request the stream through POST request
				httpConnection.setRequestMethod("POST");
			}
			else
			{
				httpConnection.setRequestMethod("GET");
			}
			// set the content type
			httpConnection.setRequestProperty("Content-Type", contentType);
			httpConnection.setRequestProperty("Content-Length", Integer.toString(contentLength) );			
		}
		
		/**
		 * Stores the body and address without opening anything; commit opens the connection later,
		 * so addHeader does nothing on an instance built here.
		 */
		public ConnectionAndroid(String inURL, int inRequestID,byte[] inContent, int inContentLength,
			String inContentType) 
		{		
			mURL = inURL;
			mRequestID = inRequestID;
			
			mResponseCode = 502;
			
			mIsPOST = true;
			
			contentType = inContentType;
			contentLength = inContentLength;
			mContent = inContent;
						
		}
		
		/**
		 * Uses 40-second timeouts and a local connection. On a fresh ConnectionAndroid, a non-200
		 * code or an exception leaves contentFromServer null, so the caller gets null.
		 */
		public byte[] commitForRawByteArray(){
			DataOutputStream dos = null;
			InputStream is = null;
			ByteArrayOutputStream bos = null;
			status = "";
			// uses its own connection, the field is left untouched
			HttpURLConnection httpConnection = null;
			try 
			{	
				java.net.URL aUrl = new java.net.URL(mURL);
				httpConnection = (HttpURLConnection) (aUrl.openConnection());
				httpConnection.setDoOutput(true);
				
				httpConnection.setConnectTimeout(40000);
				httpConnection.setReadTimeout(40000);
				
				//request the stream through POST request
				httpConnection.setRequestMethod("POST");
				
				// set the content type
				httpConnection.setRequestProperty("Content-Type", contentType);
				httpConnection.setRequestProperty("Content-Length",
				Integer.toString(contentLength));
			
				
				dos = new DataOutputStream(httpConnection.getOutputStream());
				dos.write(mContent);
				dos.close();
				
				
				// Only HTTP_OK is read; any other code leaves contentFromServer unchanged, which
				// on a fresh instance means null is returned.
				mResponseCode = httpConnection.getResponseCode();
				switch (mResponseCode) {
					case HttpURLConnection.HTTP_OK:
						is = httpConnection.getInputStream();
						bos = new ByteArrayOutputStream();
						
						// The buffer is sized from available(), with a minimum of 1, and each
						// buffer is filled completely before being written out. With 3 bytes
						// available and a 7-byte body, writes of 3, 3 and then 1 byte occur before
						// read returns -1 and the loop ends.
						int arrSize = Math.max(is.available(), 1);
						int arrIndex = 0;
						
						int bytesRead = 0;
						byte[] buffer = new byte[arrSize];
						int n = is.read(buffer);
						arrIndex = n;
						bytesRead = bytesRead + arrIndex;
						
						while( n > 0)
						{
							// Tops up a partly filled buffer until it is full or the stream ends,
							// so a short read in the middle does not cause a short write.
							while(n > 0 && arrIndex < arrSize)
		                    {
		                         n = is.read(buffer, arrIndex, arrSize - arrIndex);
		                         if (n > 0) arrIndex += n;
		                         bytesRead += arrIndex;
		                    }
							
						    bos.write(buffer, 0, arrIndex);
						    buffer = new byte[arrSize];
						    n = is.read(buffer);
						    arrIndex = n;
						}
						
						bos.flush();
						contentFromServer = bos.toByteArray();
						
						bos.size();
						bos.close();						
						
						break;
				}					

				} catch (MalformedURLException urlException) {
					status = "network error";
				} catch (FileNotFoundException fnfe) {
					status = "network error";
				} catch (SocketTimeoutException ste) {
					status = "network delay";
				} catch (SocketException se) {
					status = "network error";
				} catch (UnknownHostException uhe) {
					status = "network error";
				} catch (IOException ioexception) {
					status = "network error";
				} catch (Exception exception) {
				} finally {
					if (is != null) {
						try {
							is.close();
							is = null;
						} catch (Throwable throwable) {
						}
					}
					if (httpConnection != null) {
						httpConnection.disconnect();
					}
				}

				return contentFromServer;
			}
		
		
		/**
		 * Headers are added only when the eager constructor has opened a POST connection;
		 * otherwise the call is a no-op.
		 */
		public void addHeader(String inName, String inValue) {
			
			if (httpConnection != null && httpConnection.getRequestMethod().equals("POST")) {
				
				httpConnection.addRequestProperty(inName, inValue);
			}
		}
		
		/**
		 * Sends the body on the connection opened by the eager constructor, reads a 200 reply byte
		 * by byte and parses it through parseResponse; returns null when no connection exists, the
		 * code is not 200, or an I/O error occurs.
		 */
		public XMLTag commitRequest()
		{
			XMLTag aTag = null;

			status = "";
			
			DataOutputStream dos = null;
			InputStream is = null;
			ByteArrayOutputStream bos = null;

			// The field is nulled in the finally block below, so a second commitRequest on the
			// same instance returns null without sending anything.
			if (httpConnection != null) 
			{
				try 
				{					
					//writing data
					dos = new DataOutputStream(httpConnection.getOutputStream());			
				    dos.write(mContent);
					dos.close();					
					
					mResponseCode = httpConnection.getResponseCode();
					switch (mResponseCode) {
						case HttpURLConnection.HTTP_OK:
							is = httpConnection.getInputStream();
							bos = new ByteArrayOutputStream();
							
							int b = is.read();
							while (b > -1) 
							{
								bos.write(b);
								b = is.read();
							}
							
							bos.flush();
							contentFromServer = bos.toByteArray();
							bos.close();
							
							// parseResponse may set status to error, so the check after it must
							// run after the parse, not before.
							aTag = RequestFactoryAndroid.this.parseResponse(
								mResponseCode,contentFromServer);
							
							// Status becomes ok only for a parsed tree with no error code;
							// otherwise it keeps the value parseResponse left.
							if (aTag != null && !status.equals("error")) 
								status = "ok";
							break;
					}					

				} catch (SocketTimeoutException ste) {

					// SocketTimeoutException is a subclass of IOException, so it is caught first
					// to record timeout rather than the general commit error.
					setStatus("timeout");

				} catch (IOException ioexception) {
					status = "network error while commit";
				} finally {
					if (is != null) {
						try {
							is.close();
							is = null;
						} catch (Throwable throwable) {
						}
					}
					if (httpConnection != null) {
						httpConnection.disconnect();
						httpConnection = null;
					}
				}
			} 
			
			return aTag;
		}
		
		/**
		 * Opens a fresh POST connection with 40-second timeouts, writes the body and reads a 200
		 * reply; the parsed tree comes back through parseResponse, while failures are recorded
		 * only in status.
		 */
		public XMLTag commit() 
		{
			XMLTag aTag = null;

			// Clearing the status first means a value left by an earlier request can't leak into
			// this one.
			status = "";

			DataOutputStream dos = null;
			InputStream is = null;
			ByteArrayOutputStream bos = null;

			 java.net.URL aUrl = null;

			try 
			{
				aUrl = new java.net.URL(mURL);

				// A new connection is opened on every call and stored in the field, replacing any
				// connection opened by the eager constructor.
				httpConnection = (HttpURLConnection) (aUrl
					.openConnection());
				httpConnection.setDoOutput(true);
				httpConnection.setConnectTimeout(40000);

				httpConnection.setReadTimeout(40000);

				// request the stream through POST request
				httpConnection.setRequestMethod("POST");

				// set the content type
				httpConnection.setRequestProperty("Content-Type", contentType);
				httpConnection.setRequestProperty("Content-Length",
						Integer.toString(contentLength));

				// writing the content
				dos = new DataOutputStream(httpConnection.getOutputStream());
				dos.write(mContent);
				dos.close();

				mResponseCode = httpConnection.getResponseCode();
				
				switch (mResponseCode) {
				// Only an exact 200 is read and parsed; other 2xx codes and all error codes return
				// null and do not call parseResponse.
				case HttpURLConnection.HTTP_OK:
					is = httpConnection.getInputStream();
					bos = new ByteArrayOutputStream();

					int b = is.read();
					while (b > -1) {
						bos.write(b);
						b = is.read();
					}

					bos.flush();
					contentFromServer = bos.toByteArray();
					bos.close();

					// Runs on the same thread, so mSavedRequestKey set by send is still in place
					// when it is read.
					aTag = RequestFactoryAndroid.this.parseResponse(
						mResponseCode, contentFromServer);
					
					if (aTag != null && !status.equals("error")) {
						status = "ok";
					}
					
					if (P2W.showFullXmlResponse())
					{
					XMLTag bTag;				
					for (int i = 0; i < aTag.numChildren(); i++) 
					{
							bTag = aTag.getChildAtIndex(i);
							String aId = bTag.getAttribute("id");
							for (int j = 0; j < bTag.numChildren(); j++) 
							{
								XMLTag cTag = bTag.getChildAtIndex(j);
								Iterator itr = cTag.getAttributes().keySet().iterator();
								while (itr.hasNext()) 
								{
									String key = (String) itr.next();
								}
								if (cTag.numChildren() > 0)
								{
									for (int k = 0; k < cTag.numChildren(); k++) 
									{
										Iterator itr2 = cTag.getChildAtIndex(k).getAttributes().keySet().iterator();
										while (itr2.hasNext()) 
										{
											String key = (String) itr2.next();
										}
									}
								}
								cTag.getCData();
							}
					}
					}
					break;
				}

			} catch (MalformedURLException urlException) {
				status = "network error";
			} catch (FileNotFoundException fnfe) {
				status = "network error";
			} catch (SocketTimeoutException ste) {
				status = "network delay";
			} catch (SocketException se) {
				status = "network error";
			} catch (UnknownHostException uhe) {
				status = "network error";
			} catch (IOException ioexception) {
				status = "network error";
			} catch (Exception exception) {
			} finally {
				if (is != null) {
					try {
						is.close();
						is = null;
					} catch (Throwable throwable) {
					}
				}
				// Disconnecting and nulling the field in finally means no connection outlives a
				// call, whether it succeeded or failed.
				if (httpConnection != null) {
					httpConnection.disconnect();
					httpConnection = null;
				}
			}

			// Each branch yields aTag, null included, so callers must check getStatus to tell a
			// server error reply from a good one.
			if (status.equals("ok")) 
				return aTag;
			else if (aTag != null)
				return aTag;
			else 
				return null;

		}
		
		/**
		 * Body of the last 200 reply read by this instance; it stays null when no such reply
		 * arrived.
		 */
		private byte[] contentFromServer ;
	}

	/**
	 * Only meaningful after a send method returns; it holds the result of the most recent exchange
	 * on this instance.
	 */
	public String getStatus() 
	{
		return status;
	}
	
	private synchronized void setStatus(String s)
	{
		status = s;
	}
	
	/**
	 * Posts a message into the chat held in mInID, with an optional attachment URL and any number
	 * of recipients sent as indexed fields.
	 */
	public XMLTag sendMessageRequest(String parentId, String inText, String bubbleId, String photoUrl,
		RecipientList recipients)
	{
		URL url_message = makeRequestURL();
		url_message.addString("parent", parentId);
		url_message.addString("chatid", mInID);
		url_message.addString("text", inText);
		url_message.addString("bubble", bubbleId);
		if (photoUrl != null && !photoUrl.equals("")) url_message.addString("attachment", photoUrl);
		
		int numRecipients = 0;
		// A null or empty list gives numrecipients 0 and no recipient fields.
		if (recipients != null && recipients.size() > 0) numRecipients = recipients.size();
		url_message.addString("numrecipients", String.valueOf(numRecipients));
		
		if (numRecipients > 0)
		{
			// Field names carry the index, so two recipients produce rtype0, raddr0, rname0,
			// rtype1, raddr1 and rname1, and numrecipients 2.
			for (int index = 0; index < recipients.size(); index++)
			{
				Recipient recipient = recipients.getRecipient(index);
				url_message.addInt("rtype" + index, recipient.mAddress.getType());
				url_message.addString("raddr" + index, recipient.mAddress.getLocationUnformatted());
				url_message.addString("rname" + index, recipient.mName);
			}
		}
		
		// With a null key, messages are never answered from the cache on failure.
		String key = null;
		return sendRequest(SEND_MESSAGE_REQUEST, url_message, key, true);
	}
	
	/**
	 * A new account is sent by type, unformatted address and notify flag; the server assigns the
	 * ID used later as aid.
	 */
	public XMLTag sendAddAccountRequest(LinkedAccount inAccount)
	{
		URL url_account = makeRequestURL();
		url_account.addInt("type", inAccount.getType());
		url_account.addString("address", inAccount.getAddress().getLocationUnformatted());
		url_account.addBoolean("notify", inAccount.getNotify());
		
		return sendRequest(ADD_LINKED_ACCOUNT_REQUEST, url_account, null, true);
	}
	
	/**
	 * Sends the account's registration ID as the push notification token.
	 */
	public XMLTag sendC2DMAccountRequest(LinkedAccount inAccount)
	{
		URL url_token = makeRequestURL();
		url_token.addString("token", inAccount.getRegId());
		
		return sendRequest(SEND_PUSH_NOTIFICATION_TOKEN_REQUEST, url_token, null, true);
	}
	
	public XMLTag sendSetLocationSettingPropertyRequest(String inID, String inValue, double inLatitude,
		double inLongitude)
	{
		URL url_location = makeRequestURL();
		url_location.addString("id", inID);
		url_location.addString("value", inValue);
		// Double.toString switches to scientific notation below 0.001, so a longitude of 0.0005 is
		// sent as 5.0E-4, while 51.5 is sent as 51.5.
		url_location.addString("latitude", Double.toString(inLatitude));
		url_location.addString("longitude", Double.toString(inLongitude));
		
		return sendRequest(SET_LOCATION_SETTING_PROPERTY_REQUEST, url_location, null, true);
	}
	
	/**
	 * Looks up a room by ID, with no offline key.
	 */
	public XMLTag findRoomRequest(String inRoomID)
	{
		URL url_room = makeRequestURL();
		url_room.addString("room", inRoomID);
		
		return sendRequest(FIND_ROOM_REQUEST, url_room, null, true);
	}
}
