/*
 * Loads a bitmap for a URL, first from the shared BitmapHolder cache and otherwise by downloading
 * and decoding it over HTTP. All work happens in the blocking constructor, so callers run it on a
 * background thread. getBitmap then returns the result, or null.
 */
package com.mivanex.funchat.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.mivanex.funchat.android.utils.Utils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class BitmapFromUrl {
	private static final String TAG = "BitmapFromUrl";
	private Bitmap bitmap = null;

	public BitmapFromUrl(String url) {
		if(url != null && !url.equals("")){
			// The cache key drops the server-url setting, the image service prefix and the
			// characters . : / ? & = from the URL, so an id part 42.png becomes 42png.
			final String name = getFilenameFromUrl(url);
			if(name != null){
				final BitmapHolder bitmapHolder = BitmapHolder.getInstance();
				bitmap = bitmapHolder.get(name);
				if(bitmap == null) {
					InputStream input = null;
					boolean fosOpened = false;
					FileOutputStream fos = null;
					try {
						final URL newUrl = new URL(url);
						final HttpURLConnection connection = (HttpURLConnection) newUrl.openConnection();
						connection.setDoInput(true);
						// Connect and read each give up after 30,000 ms, surfacing as an
						// IOException caught below.
						connection.setConnectTimeout(30000);
						connection.setReadTimeout(30000);
						connection.connect();
						input = connection.getInputStream();
						boolean testing = false;
						// The stream is decoded as it arrives; a failed decode leaves the
						// bitmap null.
						if(!testing){
							// Okay try to get from remote location
							bitmap = BitmapFactory.decodeStream(input);
						}else{
							bitmap = null;
						}
						// Only a successful decode is cached, so a failed load is tried again on
						// the next request.
						if(bitmap != null){
							bitmapHolder.add(name, bitmap);
						}
						
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}catch(Exception e){
						e.printStackTrace();
					}finally{
						try {
							if(input != null){
								input.close();
							}
							if(fosOpened){
								fos.close();
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}
	
	public Bitmap getBitmap() {
		return bitmap;
	}
	
	public static String getFilenameFromUrl(String url){
		return 	url.replace(Utils.getString("server-url"), "")
			.replace("FunMailService/f?&fmImageId=", "")
			.replace(".", "").replace(":", "").replace("/", "").replace("?", "").replace("&", "").replace("=", "");
	}
}
