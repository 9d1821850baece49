/*
 * Bridges two server lists to Unity through UnitySendMessage on the "OfferManager" object, and
 * init must run first: it creates the listener instance, prepares OfferManager and creates the
 * RequestManager. requestOfferList asks OfferManager for offers, and the callbacks turn the result
 * into a hand-built JSON string or forward the failure reason. requestMoreGames rescans installed
 * non-system apps into InstalledPackages, then either re-sends the cached MoreGames map or POSTs a
 * request whose parsed reply becomes that cache. refreshMoreGames tags each listed game with an
 * install status from the scan before serialising the map, and launchApp starts only apps found by
 * that scan.
 */
package com.dalmevex.unity.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.seventeenbullets.offerwall.OfferListNotifier;
import com.seventeenbullets.offerwall.OfferManager;
import com.seventeenbullets.offerwall.OfferObj;
import com.seventeenbullets.offerwall.TransactionObj;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Native Offer System plugin for Unity
 */

public class OfferSystemListener implements OfferListNotifier {
	private static final String MG_URL  = "http://offer.studio.example/ourgames.php";
	private static String TAG = "OfferSystemListener";
	
	/**
	 * Set by init; requestOfferList throws IllegalStateException while it is null, and this
	 * instance receives the offer-list callbacks.
	 */
	private static OfferSystemListener me;
	/**
	 * Maps package name to AppInfo for the last scan; cleared and refilled by each
	 * requestMoreGames, read by packageStatus and launchApp.
	 */
	private static HashMap<String, AppInfo> InstalledPackages = new HashMap<String, AppInfo>();
	/**
	 * Last accepted more-games reply; while it is non-empty, requestMoreGames skips the network
	 * and only recomputes statuses. It is replaced from the request worker thread.
	 */
	private static HashMap<String, Object> MoreGames = new HashMap<String, Object>();
	/**
	 * Created by init; requestMoreGames uses it without a null check, so init must come first.
	 */
	private static RequestManager requestor;
	
    /**
     * Preferences object for store local information
     */
    public static final String PREFERENCES = "OfferWallPrefrences";
    /**
     * KEY in preferences for emulated device ID
     */
    public static final String EMU_DEVICE_ID = "emuDevID";
	
	/**
	 * 
	 * @param appKey App token for offer wall
	 * @param secretKey Game salt for secure network communication
	 */
	public static void init(String appKey, String secretKey) {
		me = new OfferSystemListener();
		OfferManager.prepare(UnityPlayer.currentActivity, appKey, secretKey, false);
		// also initialize moregames' requests manager
		requestor = new RequestManager(UnityPlayer.currentActivity);
		requestor.setIgnoreHash(false);
	}
	
	/**
	 * Queries the server for additional offer/money list
	 */
	public static void requestOfferList() {
		if (me == null) {
			throw new IllegalStateException("OfferSystem was not properly initialized.");
		}
		
		OfferManager.getOfferManagerInstance().getOfferList(me);
	}

	/* (non-Javadoc)
	 * @see com.seventeenbullets.offerwall.OfferListNotifier#getOfferListResponse(java.util.ArrayList, java.util.ArrayList)
	 */
	@Override
	public void getOfferListResponse(ArrayList<OfferObj> offers,
			ArrayList<TransactionObj> transactions) {
		// The JSON is assembled by concatenation: every string value goes through escape, numbers
		// are written bare, and "rand" is always an empty string.
		String response = "{\"rand\":\"\",\"offer\":[";

		for(OfferObj offer : offers){
			String tmp = String.format("{\"cost\":\"%s\",\"name\":\"%s\",\"appURL\":\"%s\",\"iconURL\":\"%s\",\"description\":\"%s\",\"amount\":%d,\"maxTimesToDisplay\":%d,\"terms\":\"%s\",\"buttonText\":\"%s\",\"windowTitle\":\"%s\"}", escape(offer.cost), escape(offer.name), escape(offer.appURL), escape(offer.iconURL), escape(offer.description), offer.amount, offer.maxTimesToDisplay, escape(offer.terms), escape(offer.buttonText), escape(offer.windowTitle));
			response += tmp;
			response += ",";
		}
		
		// Each entry is followed by a comma, so the last one is trimmed: with two offers
		// "{..},{..}," becomes "{..},{..}", and an empty list leaves the "[" untouched.
		if (offers.size() > 0) {
			response = response.substring(0, response.length()-1);
		}
		response += "], \"money\":[";
		
		for(TransactionObj tr : transactions){
			String tmp = String.format("{\"transactionId\":\"%s\",\"gameId\":\"%s\",\"money\":%d}", escape(tr.transactionId), escape(tr.gameId), tr.money);
			response += tmp;
			response += ",";
		}
		if (transactions.size() > 0) {
			response = response.substring(0, response.length()-1);
		}

		response += "]}";
		UnityPlayer.UnitySendMessage("OfferManager", "onOffersReceived", response);
	}
	
	/**
	 * Disabling HTML escaping keeps characters such as < > & = literal instead of turning them
	 * into unicode escapes.
	 */
	private static final Gson JSON_STRINGS = new GsonBuilder().disableHtmlEscaping().create();
	
	// the value escaped for a JSON string, without its quotes
	private static String escape(String value) {
		// String.valueOf turns null into the text "null", so a missing field arrives as that word
		// rather than as JSON null; the outer quotes Gson adds are then cut off.
		String quoted = JSON_STRINGS.toJson(String.valueOf(value));
		return quoted.substring(1, quoted.length() - 1);
	}

	/* (non-Javadoc)
	 * @see com.seventeenbullets.offerwall.OfferListNotifier#getOfferListResponseFailed(java.lang.String)
	 */
	@Override
	public void getOfferListResponseFailed(String reason) {
		// just send value to unity
		UnityPlayer.UnitySendMessage("OfferManager", "onOffersError", reason);
	}
	
	
	// Information about available/installed apps
    private static class AppInfo {
    	
		String mPackageName;
        String mName;
        String mDesc;
        String mAppUrl;
        String mIconUrl;
        int mAppStatus;
        int mBuild;
        Intent mLaunchIntent;

        public static final int APPSTATUS_NOT_INSTALLED = 0;
        public static final int APPSTATUS_INSTALLED = 1;
        public static final int APPSTATUS_NEEDS_UPDATE = 2;
        
        public AppInfo(String packageName, String name, String desc,
        		Intent launchIntent, int appStatus, int build) {
        	
            mPackageName = packageName;
            mName = name;
            mDesc = desc;
            mLaunchIntent = launchIntent;
            mAppStatus = appStatus;
            mBuild = build;
        }
        public String getName() {
            return mName;
        }
        public String getPackageName() {
            return mPackageName;
        }
        public String getDesc() {
            return mDesc;
        }
        public int getAppStatus() {
            return mAppStatus;
        }
        public void setAppStatus(int appStatus) {
            mAppStatus = appStatus;
        }
        public int getBuild() {
            return mBuild;
        }
        public Intent getLaunchIntent() {
            return mLaunchIntent;
        }
        public void setLaunchIntent(Intent launchIntent) {
            mLaunchIntent = launchIntent;
        }
        public Intent getMarketIntent() {
            // Uses the app URL when one was set, otherwise falls back to a market details URI
            // built from the package name.
            String appUrl = mAppUrl;
            if (appUrl == null)
                appUrl  = "market://details?id=" + mPackageName;

            Intent localIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(appUrl));

            return localIntent;
        }
        public String getAppUrl() {
            return mAppUrl;
        }
        public void setAppUrl(String appUrl) {
            mAppUrl = appUrl;
        }
        public String getIconUrl() {
            return mIconUrl;
        }
        public void setIconUrl(String iconUrl) {
            mIconUrl = iconUrl;
        }
    }	
    
	private static void addInstalledPackageInfo(Context ct, String packageName){
		PackageManager man = ct.getPackageManager();
	    try {
	        PackageInfo pInfo = man.getPackageInfo(packageName, 0);
	        // Name and description stay empty; only the launch intent and versionCode come from
	        // the system.
	        AppInfo info = new AppInfo(packageName, "", "", man.getLaunchIntentForPackage(packageName), AppInfo.APPSTATUS_INSTALLED, pInfo.versionCode);
	        InstalledPackages.put(packageName, info);
	    } catch (PackageManager.NameNotFoundException e) {
	    	// A package that vanished between listing and lookup is dropped from the map.
	    	InstalledPackages.remove(packageName);
	    }
	}
	
    private static synchronized void listInstalledPackages(Context ct) {
	    PackageManager man = ct.getPackageManager();
	    // Clearing first lets apps uninstalled since the last scan drop out of the map.
	    InstalledPackages.clear();
	    List<ApplicationInfo> packages = man.getInstalledApplications(PackageManager.GET_META_DATA);
	    for (ApplicationInfo packageInfo : packages) {
	        String packageName = packageInfo.packageName;
	        // System apps and updated system apps are skipped, so only user-installed apps can get
	        // an installed status.
	        if ((packageInfo.flags & (ApplicationInfo.FLAG_UPDATED_SYSTEM_APP | ApplicationInfo.FLAG_SYSTEM)) != 0)
	            continue;
	        addInstalledPackageInfo(ct, packageName);
	    }
	}
    
    private static int getCurrentBuild(Activity me) {
        // Stays -1 when the package lookup throws, since every exception is swallowed.
        int versionNumber = -1;
        try {
            PackageInfo pinfo = me.getPackageManager().getPackageInfo(me.getPackageName(), 0);
            versionNumber = pinfo.versionCode;
        } catch (Exception e) { }
        return versionNumber;
    }
    
    private static int packageStatus(String packageName, int availableBuild) {
    	int appstatus;
    	AppInfo info = InstalledPackages.get(packageName);
    	if (info != null) {
    		Log.v(TAG, packageName + " installed " + info.getBuild() + " available " + availableBuild);
    		// A higher server build means an update: installed 5 with available 7 gives
    		// APPSTATUS_NEEDS_UPDATE (2), available 5 or lower gives APPSTATUS_INSTALLED (1), and
    		// no map entry gives APPSTATUS_NOT_INSTALLED (0).
    		if (availableBuild > info.getBuild()) {
    			appstatus = AppInfo.APPSTATUS_NEEDS_UPDATE;
    		} else {
    			appstatus = AppInfo.APPSTATUS_INSTALLED;
    		}
    	} else {
    		appstatus = AppInfo.APPSTATUS_NOT_INSTALLED;
    	}
    	return appstatus;
    }
    
    /**
     * Querying the server for "offer from games" list
     * the response is parsed on a background thread with GSON and sent to Unity as a JSON string of matching structure
     */
    public static void requestMoreGames() {
 		Activity me = UnityPlayer.currentActivity;
 		// The scan runs on every call, so statuses sent to Unity reflect installs made since the
 		// last request.
 		listInstalledPackages(me);
 		
 		if (MoreGames.size() > 0) {
 			Log.v(TAG, "Refreshing already received more games list");
 			OfferSystemListener.refreshMoreGames();
 		} else {
	 		// The request has the form mg&platform=android&proj=<this package>&vercode=<own
	 		// versionCode or -1>, to which RequestManager adds system info and a signature.
	 		String requestStr = "mg&platform=android&proj=" + me.getPackageName() + "&vercode=" + String.valueOf(getCurrentBuild(me));
	        SharedPreferences prefs = me.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	        if (prefs.contains(EMU_DEVICE_ID)) {
	            String emuId = null;
	            try {
	                // getString throws ClassCastException when the stored value is not a String;
	                // the id is then simply left out.
	                emuId = prefs.getString(EMU_DEVICE_ID, "");
	            } catch (ClassCastException cce) {
	                emuId = null;
	            }
	            
	            if (emuId != null) {
	                requestStr += ("&" + "offerUdid" + "=" + emuId);
	            }
	        }
	        
	        // Sent as POST with a 10000 ms timeout on RequestManager's single worker thread, so
	        // both callbacks below run off the UI thread.
	        OfferSystemListener.requestor.sendPostRequest(MG_URL, requestStr,
	        	    10000,
	        	    RequestManager.THREAD_OPTION_SEPARATE,
	        	    new RequestManager.RequestAdapter(){
	
	        	        @Override
	        	        public void onSuccess(int rand, byte[] data) {
	        	        	String rawResponse = new String(data);
	        	        	// parseJSONResponse returns null for malformed replies, a bad hash or
	        	        	// a rand mismatch, and a map holding "error" when the server reported
	        	        	// one.
	        	        	final HashMap<String, Object> res = OfferSystemListener.requestor.parseJSONResponse(rand, rawResponse);
	        	        	
	        	            if (res == null || res.containsKey("error")) {
	        	                Log.v("MoreGamesController", "bad response for moregames");
	            	        	UnityPlayer.UnitySendMessage("OfferManager", "onMoreGamesError", "bad response from moregames");
	
	        	            } else {
	        	            	// Errors never reach this branch and leave MoreGames empty, so the
	        	            	// next requestMoreGames tries the network again.
	        	            	MoreGames = res;
	        	            	OfferSystemListener.refreshMoreGames();
	        	            }
	        	        }
	        	        
	        	        @Override
	        	        public void onFailure() {
	            	        Log.v("MoreGamesController", "failed to get moregames");
	            	        UnityPlayer.UnitySendMessage("OfferManager", "onMoreGamesError", "failed to get more games");
	        	        }
	        	    }
	        	);
 		}
    }
    
    /**
     * synchronized because it is reached both from requestMoreGames and from the network worker
     * thread, and both touch the cached maps.
     */
    private static synchronized void refreshMoreGames() {
    	// Nothing to send until a reply has been accepted.
    	if (MoreGames.size() == 0) {
    		return;
    	}
    	
		// Expects the reply's "data" to be a list of maps with a "package" string and a numeric
		// "latestBuild" cast to Double; any other shape throws here.
		List<HashMap<String, Object>> games = (List<HashMap<String, Object>>)MoreGames.get("data");
		for (HashMap<String, Object> game : games) {
			int status = OfferSystemListener.packageStatus((String)game.get("package"), ((Double)game.get("latestBuild")).intValue());
			// Status is written into the cached maps themselves, so each refresh overwrites the
			// previous value.
			game.put("status", status);
		}
		
		GsonBuilder gsonb = new GsonBuilder();
		Gson gson = gsonb.create();
		// Unity receives the whole cached reply, including its top-level keys and the new status
		// fields.
		String resp = gson.toJson(MoreGames);
        UnityPlayer.UnitySendMessage("OfferManager", "onMoreGamesReceived", resp);
    }
    
    public static void launchApp(String packageName) {
    	AppInfo info = InstalledPackages.get(packageName);
    	// Only packages found by the last scan can be launched; other names are silently ignored.
    	if (info != null) {
    		UnityPlayer.currentActivity.startActivity(info.getLaunchIntent());
    	}
    }
}
