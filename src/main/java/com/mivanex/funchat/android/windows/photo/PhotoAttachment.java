/*
 * Uploads a local JPEG file as a photo in two server requests and turns the outcome into one of
 * the PHOTO_UPLOAD_ status codes. uploadPhoto reads the file's bytes and sends them as an
 * upload-media request, then takes the returned media URL and sends an add-photo request with the
 * configured cost. On success it records the photo id as the attachment id, adds a Photo to the
 * subscriber's inventory, adds it to the current MyPhotoes instance if there is one, and updates
 * the balance. On a server error it keeps the server's message.
 */
package com.mivanex.funchat.android.windows.photo;

import com.mivanex.funchat.android.ApplicationClass;
import com.mivanex.funchat.android.messages.Attachment;
import com.mivanex.funchat.android.store.products.impl.Photo;
import com.mivanex.funchat.android.utils.Utils;
import com.mivanex.funchat.android.utils.network.RequestFactoryAndroid;
import com.mivanex.funchat.android.utils.xml.XMLTag;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class PhotoAttachment extends Attachment{

	private static final String TAG = "PhotoAttachment";

	public static final String CONTENT_TYPE_IMAGE_JPEG = "image/jpeg";
	/** Photo Upload Attempt Status **/
	public static final int PHOTO_UPLOAD_OK				= 300;
	public static final int PHOTO_UPLOAD_NETWORK_ERROR	= 301;
	public static final int PHOTO_UPLOAD_NETWORK_TIMEOUT= 302;
	/** Invalid View Input **/
	public static final int PHOTO_UPLOAD_INVALID_INPUT	= 303;
	/** Cannot find photo file  **/
	public static final int PHOTO_UPLOAD_FILE_NOT_FOUND	= 304;
	/** Server return invalid input/upload error **/
	public static final int PHOTO_UPLOAD_SERVER_ERROR	= 305;

	
	private String mFilePath;
	private String mPhotoUrl;
	private String mAttachmentId;
	public String mPhotoID;
	private byte[] mContents;
	private String status;
	/**
	 * Read from the "upload-photo-cost" setting by the file-path and XML constructors; the
	 * no-argument constructor leaves it at 0.
	 */
	private int mCost;
	
	private int mStatus;
	private String errorMsgFromServer;
	
	public int getStatus() {
		return mStatus;
	}

	public void setStatus(int status) {
		mStatus = status;
		// Any status change also discards the uploaded URL.
		mPhotoUrl = null;
	}

	public PhotoAttachment(String filepath){
		mFilePath = filepath;
		mCost =  Utils.getInteger("upload-photo-cost");
	}
	
	public PhotoAttachment(XMLTag inTag){
		super(inTag);
		mCost =  Utils.getInteger("upload-photo-cost");
	}
	
	public PhotoAttachment(){
		
	}
	
	public int uploadPhoto(){
		XMLTag tag = null;
		
		if(mFilePath != null && !mFilePath.equals("")){
			mContents = getImageFromCache(mFilePath);
			if(mContents != null){
				RequestFactoryAndroid request = new RequestFactoryAndroid();
				tag = request.sendUploadMediaRequest(CONTENT_TYPE_IMAGE_JPEG, mContents);
				
				status = request.getStatus();
			}
			else{
				mStatus = PHOTO_UPLOAD_FILE_NOT_FOUND;
				return mStatus;
			}
			
			// The second request runs only if the first returned "ok". Otherwise the first
			// request's status goes to the checks below, so a "timeout" on the first request
			// yields PHOTO_UPLOAD_NETWORK_TIMEOUT without a second request.
			if(status.equals("ok")){
				setPhotoUrl(getUploadUrl(tag));
				
				RequestFactoryAndroid request = new RequestFactoryAndroid();
				tag = request.sendAddPhotoRequest(getPhotoUrl(), mCost);
				
				status = request.getStatus();
			}
			
			if(status.equals("ok")){
				mStatus = PHOTO_UPLOAD_OK;
				
				String id = getAttachmentId(tag);
				mPhotoID = id;
				setAttachmentId(getAttachmentId(tag));

				XMLTag photoTag = tag.findFirstTagByName("photo", false);
				if(photoTag != null){
					String url = photoTag.getAttribute("image");
					String urlHD = photoTag.getAttribute("imagehd");
					// getAttributeInt returns -1 when the photo tag has no state attribute.
					int state = photoTag.getAttributeInt("state");
					
					Photo photo = new Photo(id, url, urlHD, url, state);
					ApplicationClass.mSubscriber.mInventory.addProduct(photo);

					XMLTag balanceTag = photoTag.findFirstTagByName("balance", false);
					if(balanceTag != null){
						int balance = Integer.parseInt(balanceTag.getText());
						// A negative balance is ignored and the stored balance is kept.
						if(balance >=0){
							ApplicationClass.mSubscriber.mBalance.setBalance(balance);
						}
					}

					if(MyPhotoes.getInstance() != null)
						MyPhotoes.getInstance().addPhoto(photo);
				}
				
				setErrorMsgFromServer(null);
			}
			else if(status.equals("timeout")){
				mStatus = PHOTO_UPLOAD_NETWORK_TIMEOUT;
			}
			else if(status.equals("error")){
				mStatus = PHOTO_UPLOAD_SERVER_ERROR;
				
				String msg = parseErrorMsgFromServer(tag);
				setErrorMsgFromServer(msg);
			}
			else{
				// Any status other than "ok", "timeout" or "error" counts as a network error.
				mStatus = PHOTO_UPLOAD_NETWORK_ERROR;
			}
		}
		else mStatus = PHOTO_UPLOAD_INVALID_INPUT;
		
		return mStatus;
	}
	
	private String parseErrorMsgFromServer(XMLTag tag) {
		XMLTag errorMsgTag = tag.findFirstTagByName("error", false);
		String errorMsg = errorMsgTag.getAttribute("msg");
		return errorMsg;
	}

	private String getUploadUrl(XMLTag tag){
		XMLTag mediaTag = tag.findFirstTagByName("media", false);
		return mediaTag.getAttribute("url");
	}

	public void setAttachmentId(String attachmentId){
		mAttachmentId = attachmentId;
	}
	
	public String getAttachmentId() {
		return mAttachmentId;
	}

	private String getAttachmentId(XMLTag tag) {
		XMLTag attachmentTag = tag.findFirstTagByName("photo", false);
		String id = attachmentTag.getAttribute("id");
		return id;
	}
	
	private byte[] getImageFromCache(String filepath){
		byte[] buffer = null;
		FileInputStream filein = null;
		
		try {
			filein = new FileInputStream(filepath);
			// The buffer is sized from available(). The loop keeps reading at the next position
			// until a read returns 0 or -1, which happens when the buffer is full or the file has
			// ended.
			int size = filein.available();
			ByteBuffer buf=ByteBuffer.allocate(size);

			FileChannel fChan = filein.getChannel();
			int bytesRead=fChan.read(buf);
			int curReadPos = bytesRead;
			while (bytesRead > 0) {
				bytesRead=fChan.read(buf, curReadPos);
				curReadPos += bytesRead;
			}
			
			buffer = buf.array();
			
			return buffer;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// A missing file and any other IOException both return null, which uploadPhoto reports
			// as PHOTO_UPLOAD_FILE_NOT_FOUND; the stream is closed in either case.
			return buffer;
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			if (filein != null) {
				try {
					filein.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return buffer;
	}
	
	public void setPhotoUrl(String photoUrl) {
		mPhotoUrl = photoUrl;
	}

	public String getPhotoUrl() {
		return mPhotoUrl;
	}

	private synchronized void setErrorMsgFromServer(String errorMsgFromServer) {
		this.errorMsgFromServer = errorMsgFromServer;
	}

	public String getErrorMsgFromServer() {
		return errorMsgFromServer;
	}

}
