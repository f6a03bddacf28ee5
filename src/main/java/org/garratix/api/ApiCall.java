/*
 * Sends one POST call to the API in the background and turns the JSON reply into a typed result.
 * The caller adds parameters with addParam, then calls send; doInBackground gets a sorted, signed
 * map from buildParams, writes it as a form body and parses the reply. A reply starting with
 * {"error" has its error object thrown; otherwise the value under resultName is returned. On any
 * failure the result is null and the exception is kept for getException.
 */
package org.garratix.api;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.io.IOUtils;

public class ApiCall<T> extends AsyncTask<String,Void,T> {
	private static final String TAG = "ApiCall";
	
	/**
	 * NONE adds no key and no signature; AUTHKEY uses the stored user key pair from ApiHelper, and
	 * SHAREDKEY uses the shared pair.
	 */
	public static enum SignatureType { NONE, AUTHKEY, SHAREDKEY };
	
	private String component;
	private boolean withZtime;
	private SignatureType signatureType;
	/**
	 * String.class makes doInBackground return the raw reply body without parsing it.
	 */
	private Type resultClass;
	private String resultName;
	private Throwable exception;
	
	
	/**
	 * buildParams copies these after component, format and ztime, so a parameter with one of those
	 * names replaces it.
	 */
	private Map<String,String> params = new TreeMap<String,String>();
	
	public ApiCall(String component, boolean withZtime, SignatureType signatureType, String resultName, Type resultClass) {
		this.component = component;
		this.withZtime = withZtime;
		this.signatureType = signatureType;
		this.resultName = resultName;
		this.resultClass = resultClass;
	}
	
	
	/**
	 * An AsyncTask runs only once, so each instance can be sent once; add every parameter first,
	 * because buildParams reads them in the background.
	 */
	public ApiCall<T> send() {
		this.execute(component);
		return this;
	}
	
	@Override
	protected T doInBackground(String... args) {
		Gson gson = new Gson();
		T res = null;
		Map<String, String> postParams = buildParams();

		
		Log.i(TAG,String.format("Sending API call to %s %s",component,gson.toJson(postParams)));
		try {
	        URL url = new URL(System.getProperty("api.endpoint", "https://api.garratix.org/v2/"));
	        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	        conn.setDoInput(true);
	        conn.setDoOutput(true);
	        conn.setRequestMethod("POST");
	        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
	        
	        Writer output = new BufferedWriter(
	        	    new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));
	        // Keys are written in TreeMap order; each key and value is URL-encoded and pairs are
	        // joined by &.
	        boolean first = true;
	        for(String key : postParams.keySet()) {
	        	if(!first)
	        		output.write("&");
	        	output.write(URLEncoder.encode(key,"UTF-8"));
	        	output.write("=");
	        	output.write(URLEncoder.encode(postParams.get(key),"UTF-8"));
	        	first = false;
	        }
	        
	        output.close();
	        
	        if(conn.getResponseCode()==HttpURLConnection.HTTP_OK) {
	        	String jsonres = IOUtils.toString(conn.getInputStream(),"UTF-8");
	        	Log.d(TAG,String.format("Received result from %s: %s",component,jsonres));
	        	// An error reply is recognized only by this exact prefix.
	        	if(jsonres.startsWith("{\"error\"")) {
	        		Map<String,ApiException> resmap = gson.fromJson(jsonres, new MapType(ApiException.class));
	        		throw resmap.get("error");
	        	} else {
	        		if(resultClass != String.class) {
	        			// E.g. the reply {"ztime":1500} with resultName "ztime" and Long.class
	        			// gives 1500L; a missing key gives null with no exception.
	        			Map<String,T> resmap = gson.fromJson(jsonres, new MapType(resultClass));
	        			res = resmap.get(resultName);
	        		} else {
	        			res = (T)jsonres;
	        		}
	        	}
	        } else {
	        	throw new Exception("Unexpected HTTP code "+conn.getResponseCode());
	        }
		} catch(Exception e) {
			Log.e(TAG,"Calling api component "+component,e);
			// The result stays null, so callers check getException to tell a failure from a
			// missing value.
			exception = e;
		}
		
		return res;
	}


	/**
	 * A later call with the same name replaces the earlier value; a null value throws
	 * NullPointerException.
	 */
	public ApiCall<T> addParam(String name, Object value) {
		params.put(name,value.toString());
		return this;
	}

	private Map<String, String> buildParams() {
		TreeMap<String,String> sortedParams = new TreeMap<String,String>();
        sortedParams.put("component",component); 
        sortedParams.put("format", "json");
        if(withZtime) {
        	sortedParams.put("ztime",ApiHelper.getZtime().toString());
        }
    	sortedParams.putAll(params);
        
        // add sign
        String privatekey = null;
        switch(signatureType) {
        case AUTHKEY:
        	sortedParams.put("authkey",ApiHelper.getAuthKey());
        	privatekey = ApiHelper.getAuthPrivateKey();
        	break;
        case SHAREDKEY:
        	sortedParams.put("sharedkey",ApiHelper.getSharedKey());
        	privatekey = ApiHelper.getPrivateKey();
        	break;
        }
        
        // The signature goes in last because getSignature hashes every entry already in the map;
        // anything added later would not be covered.
        if(privatekey != null) {
        	sortedParams.put("signature",ApiHelper.getSignature(sortedParams,privatekey));
        }
        
        return sortedParams;
	}
	
	public Throwable getException() {
		return exception;
	}
	
	/**
	 * This class is used to parse the json result object
	 * That object, if successful, is as follows
	 * {resultName: resultJson }
	 * */
	private static class MapType implements ParameterizedType {

		private Type type;
		
		private MapType(Type type) {
			this.type = type;
		}
		
		@Override
		public Type[] getActualTypeArguments() {
			return new Type[] { String.class, type };
		}

		@Override
		public Type getRawType() {
			return HashMap.class;
		}

		@Override
		public Type getOwnerType() {
			// Null because the map type is not nested in another type.
			return null;
		}
	};
}
