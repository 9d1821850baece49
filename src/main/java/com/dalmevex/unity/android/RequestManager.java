/*
 * Builds signed HTTP requests, runs them on the caller's thread, a single shared worker thread or
 * an AsyncTask, and checks signed replies. sendPostRequest and sendGetRequest append device info,
 * wrap the data with identifiers, a random nine-digit seed and an MD5 hash keyed by the salt, then
 * hand a RequestData to processRequest, which calls handleRequest and reports through a
 * RequestListener. Replies of the form hash=...&json=... are validated by extractJSONResponse or
 * parseJSONResponse, which require the hash of the JSON plus salt to match unless hash checking is
 * off; parseJSONResponse also requires the echoed rand to equal the seed.
 */
package com.dalmevex.unity.android;

import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import net.iharder.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * This class is used for HTTP requests formation and send.
 */

public class RequestManager {
	
    private static final String DEFAULT_REQUEST_SALT = "YOUR_REQUEST_SALT";
	/**
	 * Each constructor call replaces this, so instance() returns the most recently built manager,
	 * or null before the first.
	 */
	private static RequestManager instance;
	private Context ctx;
	/**
	 * Shared secret mixed into request hashes and reply checks; starts as DEFAULT_REQUEST_SALT
	 * until setSalt is called.
	 */
	private String _salt;
	
	public static RequestManager instance() {
		return instance;
	}
	
	int _connId;
		
	public RequestManager(Context ctx) {
		this.ctx = ctx;
		
		_salt = DEFAULT_REQUEST_SALT;
		_connId = 0;
	
		instance = this;
	}
	
	public void setSalt(String salt) {
		_salt = salt;
	}
	
	/**
	 * When true, checkHash accepts any reply hash; rand matching in parseJSONResponse still
	 * applies.
	 */
	private boolean mIgnoreHashCheck = false;
	
	public void setIgnoreHash(boolean ignore){
		mIgnoreHashCheck = ignore;
	}
	
	public final static int RM_OK = 0;
	public final static int RM_BAD_RESPONSE = -1;
	
	/**
	 * threadOption values for processRequest; any other value only logs an error and the listener
	 * is never called.
	 */
	public final static int THREAD_OPTION_SAME = 0;
	public final static int THREAD_OPTION_SEPARATE = 1;
	public final static int THREAD_OPTION_ASYNC_TASK = 2;
	
	// big wrapper of system info to send on server
	private String makeRequestString(String requestDataStr, int randSeed) {
		TelephonyManager mTelephonyMgr;
		
		String uniq = "0"; // not used
		// Identifiers default to "0"; when TelephonyManager access throws, imei and imsi keep "0",
		// and a null imsi becomes empty.
		String udid = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		String imei = "0";
		String imsi = "0";
		try {
			mTelephonyMgr = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE); 
			imei = mTelephonyMgr.getDeviceId();
			imsi = mTelephonyMgr.getSubscriberId();
		} catch (Exception e) { }
		
		String guid = "0"; // not used
		if (imsi == null) imsi = "";
		
		String randomParamStr = "" + randSeed;
		
	    // Hash input is salt + udid + imei + request data + seed, concatenated with no separators;
	    // changing the order or any field changes the hash.
	    StringBuilder s = new StringBuilder(200);    
	    s.append(_salt);
	    s.append(udid);
	    s.append(imei);
	    s.append(requestDataStr);
	    s.append(randomParamStr);
		String hash = calcMD5Hash(s.toString());
		
	    // Result looks like
	    // udid=..&imei=..&imsi=..&uniq=0&guid=0&rand=<seed>&hash=<base64>&action=<request data>,
	    // with action last so the request's own & parameters follow it.
	    StringBuilder str = new StringBuilder(200);
	    str.append(String.format("udid=%s&", udid));
	    str.append(String.format("imei=%s&", imei));
	    str.append(String.format("imsi=%s&", imsi));
	    str.append(String.format("uniq=%s&", uniq));
	    str.append(String.format("guid=%s&", guid));
	    str.append(String.format("rand=%s&", randomParamStr));
	    str.append(String.format("hash=%s&", hash));
	    str.append(String.format("action=%s", requestDataStr));
		
		return str.toString();
	}
	
	// method for real request creation
	private RequestData makeRequest(String urlString, String requestString, boolean methodGet, boolean addSystemInfo, int randSeed) {
	    RequestData request = new RequestData();
	    
	    String str = requestString;
	    // Without system info the request string is sent as is, which is how sendSimpleGetStat
	    // uses it.
	    if(addSystemInfo) {
	        str = makeRequestString(requestString, randSeed);
	    }
	    // GET puts the string in the query; POST leaves the URL bare and carries the string as the
	    // body.
	    if(methodGet) {
	        urlString += "?";
	        urlString += str;
	    }
	    
	    Log.v("request:", methodGet ? urlString : urlString + "?" + str);
	    
	    try {
	        request.url = new URL(urlString);
	        if (!methodGet) request.data = str;
	    } catch (MalformedURLException e) {
	        e.printStackTrace();
	        // A null result tells callers to fail immediately instead of queueing.
	        request = null;
	    }
	    return request;
	}
	
	public interface RequestListener {
		/**
		* when the request success
		* @param rand - random number from request (can be used if there were more than 1 request at a time)
		* @param data - binary array with server response
		*/
		void onSuccess(int rand, byte[] data);

		/**
		* when the request fail
		*/
		void onFailure();
		
		/**
		* called to allow cancelling the request
		*/
		boolean getCancelFlag();
		
		/**
		* when some data received - for implementation of loading progress.
		* @param bos - stream filled with already received data. calling ByteArrayOutputStream.size() will tell the size of loaded data.
		*/
		void onDataReceived(ByteArrayOutputStream bos);
	}
	
	/**
	 * empty implementation of request success/failure callbacks
	 */
	public static class RequestAdapter implements RequestListener{
		/**
		 * volatile because the worker thread reads it between chunks while another thread may set
		 * it.
		 */
		protected volatile boolean mCancelFlag = false;
		
		public RequestAdapter() {
		}
		
		@Override
		public void onSuccess(int rand, byte[] data) {
		}
		
		public void onDataReceived(ByteArrayOutputStream bos) {
			
		}
		
		@Override
		public void onFailure() {
		}
		
		public boolean getCancelFlag() {
			return mCancelFlag;
		}
	};
	
	// internal structure for requests data
	private class RequestData {
		URL url;
		RequestListener listener;
		int randSeed;
		String data;
		
		byte[] responseData;
		
		int timeout;
	}
	
	/**
	 * Single worker for THREAD_OPTION_SEPARATE, null when idle; it is guarded by the queue lock
	 * together with the queue itself.
	 */
	private Thread workingThread = null;
	private ConcurrentLinkedQueue<RequestData> queue = new ConcurrentLinkedQueue<RequestData>();
	
	private boolean handleRequest(RequestData reqData) {
		boolean success = true;
		
	    try{ // trying to get remote data
            URLConnection conn = reqData.url.openConnection();
            conn.setConnectTimeout(reqData.timeout);
            conn.setReadTimeout(reqData.timeout);
            conn.setRequestProperty("Connection", "close");
            
            // A non-null body switches the connection to output, which for HTTP makes it a POST.
            if (reqData.data != null) {
                conn.setDoOutput(true);
                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                wr.write(reqData.data);
                wr.flush();
                wr.close();
            }
        	
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
        	BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
        	
        	int next = -1;
		    // Reads in 4096-byte chunks; after each chunk the listener sees the bytes so far and
		    // may cancel.
		    byte[] buffer = new byte[4096];
		    next = bis.read(buffer);
		    
		    while(next > -1) {
		    	bos.write(buffer, 0, next);
		    	if (reqData.listener != null) {
		    		reqData.listener.onDataReceived(bos);
		    		
		    		if (reqData.listener.getCancelFlag()) {
		    			// Cancelling throws into the catch below, so it is reported as onFailure
		    			// and no response is stored.
		    			throw new InterruptedException("cancelled by user");
		    		}
		    	}
		    	
		    	next = bis.read(buffer);
		    }
		    bis.close();
		    
		    bos.flush();
		    reqData.responseData = bos.toByteArray();
		} catch(Exception e){ // bad Internet connection
			Log.v("RequestManager", "Request failed: " + e.getLocalizedMessage());
		    success = false;
		}
	    
	    return success;
	}
	
	private void processRequest(RequestData requestData, int threadOption) {
		if (threadOption == THREAD_OPTION_SAME) {
			// Blocks the caller for the whole network round trip, and callbacks run on that same
			// thread.
			boolean success = handleRequest(requestData);
			if (requestData.listener != null) {
				if (success) {
					requestData.listener.onSuccess(requestData.randSeed, requestData.responseData);
				} else {
					requestData.listener.onFailure();
				}
			}
		} else if (threadOption == THREAD_OPTION_SEPARATE) {
			synchronized (queue) {
				queue.add(requestData);
				
				// Only one worker exists at a time; later requests just join the queue and run in
				// order.
				if (workingThread == null) {
					workingThread = new Thread(new Runnable() {
		
						@Override
						public void run() {
							while (true) {
								RequestData reqData;
								// under the same lock as processRequest, so no request is queued while the worker stops
								synchronized (queue) {
									reqData = queue.poll();
									// Clearing the reference under the lock means the next
									// processRequest sees null and starts a fresh worker.
									if (reqData == null) workingThread = null;
								}
								
								if (reqData == null) {
									break;
								} else {
									boolean success = handleRequest(reqData);
									if (reqData.listener != null) {
										if (success) {
											reqData.listener.onSuccess(reqData.randSeed, reqData.responseData);
										} else {
											reqData.listener.onFailure();
										}
									}
								}
							}
						}
					
					});
					workingThread.start();
				}
			}
		} else if (threadOption == THREAD_OPTION_ASYNC_TASK) {
			
			// Network work runs in doInBackground; onPostExecute delivers callbacks on the main
			// thread.
			AsyncTask<RequestData, Void, Void> task = new AsyncTask<RequestData, Void, Void>(){
				private boolean mSuccess;
				private RequestData mData;
				
				@Override
				protected Void doInBackground(RequestData... params) {
					mData = params[0];
					mSuccess = handleRequest(mData);
					return null;
				}
				
				@Override
				protected void onPostExecute(Void result) {
					if (mData.listener != null) {
						// Unlike the other two paths, success here also needs non-null response
						// data.
						if (mSuccess && mData.responseData != null) {
							mData.listener.onSuccess(mData.randSeed, mData.responseData);
						} else {
							mData.listener.onFailure();
						}
					}
				}
			};
			
			task.execute(requestData);
		} else {
			Log.e("RequestManager: ", "unknown threadOption!");
		}
	}
	
	/**
	 * Produces model=..&res=WxH&sysver=..&time=..&lang=..&country=.., with model and SDK version
	 * URL-encoded while lang and country are not.
	 */
	private String systemInfoRequstParams() {
		// device model
		String model = android.os.Build.MODEL;
		try {
			model = java.net.URLEncoder.encode(model, "UTF-8");
		} catch (UnsupportedEncodingException e) { }
		
	    // resolution
		Display d = ((WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		@SuppressWarnings("deprecation")
		int width = d.getWidth();
		@SuppressWarnings("deprecation")
		int height = d.getHeight();
		String resolution = String.format("%dx%d",
	            width,
	            height
	       );
		
	    // system version
	    String systemVersion = "" + android.os.Build.VERSION.SDK_INT;
		try {
			systemVersion = java.net.URLEncoder.encode(systemVersion, "UTF-8");
		} catch (UnsupportedEncodingException e) { }
	    
		// current timestamp
		String time = String.format("%d", (long)(System.currentTimeMillis() * 0.001));
		
	    // locale
		String lang = Locale.getDefault().getLanguage(); 
		String country = Locale.getDefault().getCountry();
	    
	    String str = String.format("model=%s&res=%s&sysver=%s&time=%s&lang=%s&country=%s",
	            model, resolution, systemVersion, time, lang, country);
		
	    return str;
	}
	
	private void sendRequest(String urlString, String requestString, int timeout, boolean methodGet,
			boolean addSystemInfo, int threadOption, RequestListener listener) 
	{
	    // Seed is 100000000 plus up to just under 899999999, giving a nine-digit value from
	    // 100000000 to 999999998; it is both hashed into the request and expected back in the
	    // reply.
	    int randSeed = (int) (1e8 + Math.random() * 8.99999999e8);
	    
	    String sysinfo = systemInfoRequstParams();
		// Device info is appended to the caller's string before wrapping, so it ends up inside
		// action and is covered by the hash.
		RequestData data = makeRequest(
				urlString, 
				requestString + "&" + sysinfo,
				methodGet, 
				addSystemInfo, 
				randSeed);
		if (data == null) {
			if (listener != null) listener.onFailure();
			return;
		}
		
	    data.timeout = timeout;
	    data.listener = listener;
	    // When no system info is added the listener receives seed 0.
	    if (addSystemInfo) {
	        data.randSeed = randSeed;
	    }
	    
	    processRequest(data, threadOption);
	}
	
	/**
	 * send request with POST method 
	 * @param urlString url string with http/https included
	 * @param requestString request data (can use [String.format] method)
	 * @param timeout in ms
	 * @param threadOption one of the THREAD_OPTION_* values
	 * @param listener Listener object for callbacks
	 */
	public void sendPostRequest(String urlString, String requestString, int timeout, int threadOption, RequestListener listener) {
		sendRequest(urlString, requestString, timeout, false, true, threadOption, listener);
	}
	
	public void sendGetRequest(String urlString, String requestString, int timeout, int threadOption, RequestListener listener) {
		sendRequest(urlString, requestString, timeout, true, true, threadOption, listener);
	}
	
	/**
	 * simplified GET request without system info and without callbacks.
	 * If needed more functionality - reuse the `sendRequest` method directly. 
	 * 
	 * @param urlString url string with http/https included
	 * @param params request data appended to the url
	 * @param timeout in ms
	 * @param separateBackgroundThread if the request should be processed on a separate thread
	 */
	public void sendSimpleGetStat(String urlString, String params, int timeout, boolean separateBackgroundThread) {
		// No device info, no hash, no seed and no listener: the params are appended to the URL as
		// given, and a malformed URL is dropped silently.
		RequestData data = makeRequest(urlString, params, true, false, 0);
		if (data == null) return;
		data.timeout = timeout;
		
		int threadOption;
		if (separateBackgroundThread) {
			threadOption = THREAD_OPTION_SEPARATE;
		} else {
			threadOption = THREAD_OPTION_SAME;
		}
		
		processRequest(data, threadOption);
	}
	
	private String calcMD5Hash(String sourceString) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset, and the 16-byte digest is returned
			// Base64-encoded rather than as hex.
			md.update(sourceString.getBytes());
			return Base64.encodeBytes(md.digest());
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("Failed to calculate checksum", e);
		}
	}
	
	private boolean checkHash(String inHash, String data)
	{
		// Reply hash is MD5 of the json text with the salt placed after it, unlike the request
		// hash where the salt comes first.
		String hash = calcMD5Hash(data + _salt);
		return mIgnoreHashCheck || inHash.equals(hash);
	}
	
	/**
	 * Extracts the JSON string from a "hash=...&json=..." response after checking its hash.
	 * See also parseJSONResponse().
	 */
	public String extractJSONResponse(int req_rand, String str) {
		String jsonStr = null;
		
		// The first & splits the hash part from the json part; a missing or leading & returns
		// null.
		int location = str.indexOf("&");
		if (location == -1 || location == 0) return jsonStr;
		
		String hashStr = str.substring(0, location);
		String[] keyvalue = hashStr.split("=", 2);
		if (keyvalue.length != 2 || !keyvalue[0].equals("hash")) return jsonStr;
		
		String hash = keyvalue[1];
		
		String jsonPart = str.substring(location + 1);
		// the "=" position is taken from the whole response
		location = str.indexOf("=");
		// For "hash=ab&json={..}" that first "=" is at index 4, matching the "=" after the
		// four-letter "json" in jsonPart, so jsonPart.substring(5) is "{..}".
		if (location == -1 || location < 4) return jsonStr;
		if (!jsonPart.substring(0, location).equals("json"))
			return jsonStr;
		
		jsonStr = jsonPart.substring(location + 1);
		// A hash mismatch returns null even though the JSON text was extracted.
		if (!checkHash(hash, jsonStr)) {
			return null;
		}
		
		return jsonStr;
	}
	
	public HashMap<String, Object> parseJSONResponse(int req_rand, String str) {
		HashMap<String, Object> res = null;
		
		int location = str.indexOf("&");
		// Same envelope checks as extractJSONResponse; any failure before parsing returns null.
		if (location == -1 || location == 0) return res;
		
		String hashStr = str.substring(0, location);
		String[] keyvalue = hashStr.split("=", 2);
		if (keyvalue.length != 2 || !keyvalue[0].equals("hash")) return res;
		
		String hash = keyvalue[1];
		
		String jsonPart = str.substring(location + 1);
		// the "=" position is taken from the whole response
		location = str.indexOf("=");
		if (location == -1 || location < 4) return res;
		if (!jsonPart.substring(0, location).equals("json")) return res;
		
		String jsonStr = jsonPart.substring(location + 1);
		if (!checkHash(hash, jsonStr)) {
			return null;
		}
		
		res = new HashMap<String, Object>();
		
		GsonBuilder gsonb = new GsonBuilder();
	    gsonb.registerTypeAdapter(Object.class, new NaturalDeserializer());
	    Gson gson = gsonb.create();
	    
	    try {
	    	// Parsed into a HashMap with NaturalDeserializer registered for Object-typed values;
	    	// invalid JSON returns null.
	    	res = gson.fromJson(jsonStr, res.getClass());
	    } catch(Exception e) {
	    	return null;
	    }
	    
	    try {
	    	// A missing or non-numeric "error" throws and is caught below; a non-zero code
	    	// replaces the whole result with just error and, when non-empty, msg.
	    	Integer error = ((Number) res.get("error")).intValue();
		    if (error != null && error != 0) {
		    	// return result as error and optional message
		    	HashMap<String, Object> errorRes = new HashMap<String, Object>();
		    	errorRes.put("error", error);
		    	if (!res.containsKey("msg")) return errorRes;
		    	String mess = (String)res.get("msg");
		    	if (mess == null || mess.length() <= 0) return errorRes;
		    	errorRes.put("msg", mess);
		    	return errorRes;
		    }
		} catch (Exception e) {
			// that's fine. we don't need error code here
		}
	    
	    try {
	    	// The reply must carry "rand" as a string equal to the request seed; a missing,
	    	// non-string or different value returns null, so seed 123456789 needs
	    	// "rand":"123456789".
	    	String rand_s = (String) res.get("rand");
	    	if (rand_s == null) return null;
	    	Integer rand_i = Integer.parseInt(rand_s);
	    	if (rand_i != req_rand) return null;
	    	
	    } catch(Exception e) {
	    	e.printStackTrace();
	    	return null;
	    }
	    
		return res;
	}
}
