package org.garratix.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.codec.binary.Hex;

/**
 * Contains helpers for api
 * */
public class ApiHelper {
	private static final String TAG = "ApiHelper";

	private static String authkey;

	private static String authprivatekey;

	/**
	 * This is the server clock minus the local clock, in milliseconds. It stays 0 until
	 * loadServerZTime succeeds. It is written on the main thread and read by calls building their
	 * parameters in the background, hence volatile.
	 */
	private static volatile long ztime_delta = 0l;
	/**
	 * @return an ztime representing current time
	 * */
	public static Long getZtime() {
		return System.currentTimeMillis() + ztime_delta;
	}
	
	/**
	 * Requests the ztime from server to synchronize it
	 * */
	public static void loadServerZTime() {
		// The local time is taken before sending, so the delta includes the request delay. For
		// example, local 1000 and server 1500 give a delta of 500.
		final long myztime = System.currentTimeMillis();
		ApiCall<Long> zTimeCall = new ApiCall<Long>("ztime", false, ApiCall.SignatureType.NONE, "ztime", Long.class) {
			@Override
			protected void onPostExecute (Long ztime) {
				// A failed call leaves the previous delta unchanged.
				if(ztime != null) {
					ztime_delta = ztime - myztime;
				}
			}
		}; 
		zTimeCall.send();
	}

	public static String getSharedKey() {
		// Returns the plain shared api key necessary for calls not related to an user
		return "YOUR_SHARED_KEY";
	}
	
	public static String getPrivateKey() {
		// Returns the plain private api key necessary for signing calls not related to an user
		return "YOUR_PRIVATE_KEY";

	}

	public static String getAuthKey() {
		return authkey;
	}

	public static String getAuthPrivateKey() {
		return authprivatekey;
	}
	
	/**
	 * The keys are kept in memory and persisted together. commit writes synchronously.
	 */
	public static void saveAuthKey(Context ctx, String authkey, String privatekey) {
		ApiHelper.authkey = authkey;
		ApiHelper.authprivatekey = privatekey;
		SharedPreferences prefs = ctx.getSharedPreferences(ApiHelper.class.getCanonicalName(),Context.MODE_PRIVATE);
		SharedPreferences.Editor edt = prefs.edit();
		edt.putString("authkey", authkey);
		edt.putString("authprivatekey", privatekey);
		edt.commit();
		
	}

	public static void loadAuthKey(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences(ApiHelper.class.getCanonicalName(),Context.MODE_PRIVATE);
		// Both are null if nothing was ever saved.
		authkey = prefs.getString("authkey", null);
		authprivatekey = prefs.getString("authprivatekey", null);
	}

	/**
	 * The signed text is the private key, then "&key=value" for each key in sorted order, with
	 * values not URL-encoded. For example, key k with a=1, b=2 signs "k&a=1&b=2". The output is
	 * lowercase SHA-1 hex, or null if hashing fails.
	 */
	public static String getSignature(SortedMap<String, String> sortedParams, String privatekey) {
		StringBuilder signDataBuilder = new StringBuilder();
		signDataBuilder.append(privatekey);
		for(String key : sortedParams.keySet()) {
			signDataBuilder.append("&");
			signDataBuilder.append(key);
			signDataBuilder.append("=");
			signDataBuilder.append(sortedParams.get(key));
		}
		
		String resultSignature = null;
		
		try {
			byte[] signDataBytes = signDataBuilder.toString().getBytes("UTF-8");
			MessageDigest sha1Digest = MessageDigest.getInstance("SHA-1");
			byte[] sha1Data = sha1Digest.digest(signDataBytes);
			resultSignature = new String(Hex.encodeHex(sha1Data));
			Log.d(TAG,String.format("Calculating signature for %s: %s",sortedParams,resultSignature));
		} catch(Exception e) {
		}
		return resultSignature;
	}

	public static String getAuthenticatedUrl(String url) {
		String result = null;
		try {
			SortedMap<String,String> params = new TreeMap<String,String>();
			params.put("u", url);
			params.put("a", ApiHelper.getAuthKey());
			// s is added after signing, so the signature covers only a and u.
			params.put("s", ApiHelper.getSignature(params,ApiHelper.getAuthPrivateKey()));
			StringBuilder resultb = new StringBuilder(System.getProperty("api.login", "https://www.garratix.org/apilogin"));
			boolean first = true;
			for(Map.Entry<String, String> param : params.entrySet()) {
				if(first) {
					resultb.append("?");
					first = false;
				} else resultb.append("&");
				resultb.append(param.getKey());
				resultb.append("=");
				// Only values are URL-encoded. Key names are appended as they are.
				resultb.append(URLEncoder.encode(param.getValue(),"UTF-8"));
			}
			
			result = resultb.toString();
		} catch(UnsupportedEncodingException uee) {
			
		}
		
		return result;
	}

}
