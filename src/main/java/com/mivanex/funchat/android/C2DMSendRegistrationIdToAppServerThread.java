/*
 * Uploads a C2DM registration id to the app server on a background thread and, when the server
 * status is ok, records in preferences that the id was sent.
 */
package com.mivanex.funchat.android;

import android.os.AsyncTask;

import com.mivanex.funchat.android.accounts.impl.C2DMAccount;
import com.mivanex.funchat.android.utils.network.RequestFactoryAndroid;
import com.mivanex.funchat.android.utils.xml.XMLTag;

class C2DMSendRegistrationIdToAppServerThread extends AsyncTask<String, Integer, String>{

	private static final String TAG = 
		"C2DMSendRegistrationIdToAppServerThread";
	
	@Override
    protected String doInBackground(String... params)
    {
		// Only the first parameter is read. The result stays "error" unless a response tag came
		// back and the request status is "ok".
		String registrationId = params[0];
		String newStatus = "error";
		C2DMAccount linkedInAcct = new C2DMAccount(null, 
				registrationId, 
				true, 
				true);
        RequestFactoryAndroid request = new RequestFactoryAndroid();
        
        XMLTag inTag = request.sendC2DMAccountRequest(linkedInAcct);
 
        if (inTag != null) {
            if (request.getStatus().equals("ok")){
                newStatus = "ok";
            }
            
            else {
            	inTag.findFirstTagByName("error", false);
            }
        }
        return newStatus;

    }

    @Override
    protected void onPostExecute(String response)
    {
        // Runs on the main thread after the upload; any result other than "ok" leaves the sent
        // flag false, as handleRegistration set it.
        if (response.equals("ok")){
        	ApplicationClass.mPreferences.putBoolean("prefs_c2dm_registration_id_sent_to_app_server", true);
        }
	
    }
}
