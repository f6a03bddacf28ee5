/*
 * Uploads one file from a content URI as a multipart POST to the URL in a WorkUploadLookup, and
 * returns the reply body. The lookup's uploadid is sent as a form field and also serves as the
 * multipart boundary. Any failure is logged and yields null.
 */
package org.garratix.api;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.garratix.api.results.WorkUploadLookup;

public class UploadTask extends AsyncTask<Uri,Void,String> {
	private static final String TAG = "UploadTask";
	
	private String fileName;
	private String mimetype;
	private Context context;
	
	private WorkUploadLookup lookupRes;
	
	public UploadTask(Context context, WorkUploadLookup lookupRes, String filename, String mimetype) {
		fileName = filename;
		this.mimetype = mimetype;
		this.lookupRes = lookupRes;
		this.context = context;
	}

	@Override
	protected String doInBackground(Uri... args) {
		// Only the first URI is uploaded.
		Uri uri = args[0];
		Log.d(TAG,String.format("Preparing upload for file %s (%s)", fileName,mimetype));
		String uploadurl = null;
		String result = null;
		try {
			uploadurl = lookupRes.uploadurl;
			String uploadid = lookupRes.uploadid;
			Log.d(TAG, String.format("Obtained uploadid %s and url %s)",uploadid,uploadurl));
			// Start upload uploadurl
			URL url = new URL(uploadurl);
	        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	        conn.setDoInput(true);
	        conn.setDoOutput(true);
	        conn.setRequestMethod("POST");
	        
	        // The header names the bare boundary, while each delimiter in the body is -- before
	        // it; e.g. uploadid abc gives --abc and the closing --abc--.
	        String MPBOUNDARY = "--"+uploadid;
	        conn.setRequestProperty("Content-Type","multipart/form-data;boundary="+uploadid);
	        
	        Log.d(TAG, String.format("Starting upload %s at %s)",uploadid,uploadurl));

	        DataOutputStream requestStream = new DataOutputStream(conn.getOutputStream());

    		// First part: the uploadid as a plain form field.
    		requestStream.writeBytes(MPBOUNDARY);
    		requestStream.writeBytes("\r\n");
    		requestStream.writeBytes("Content-Disposition: form-data; name=\"uploadid\"\r\n");
    		requestStream.writeBytes("\r\n");
    		requestStream.writeBytes(uploadid);
    		requestStream.writeBytes("\r\n");
    		requestStream.writeBytes(MPBOUNDARY);
    		requestStream.writeBytes("\r\n");
    		// Second part: the file, named fileName and typed mimetype, followed by its raw bytes.
    		requestStream.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\""+fileName+"\"\r\n");
    		requestStream.writeBytes("Content-Type: "+mimetype+"\r\n");
    		requestStream.writeBytes("\r\n");
    		// Copying the input stream to the connection
    		InputStream inputStream = context.getContentResolver().openInputStream(uri);
    		// The content stream is closed even if copying fails.
    		try {
    			IOUtils.copy(inputStream, requestStream);
    		} finally {
    			inputStream.close();
    		}
    		// The CRLF ends the file bytes, then the closing delimiter with its trailing -- ends
    		// the body.
    		requestStream.writeBytes("\r\n");
    		requestStream.writeBytes(MPBOUNDARY);
    		requestStream.writeBytes("--");
    		requestStream.writeBytes("\r\n");
    		requestStream.flush();
    		requestStream.close();
    		int uploadRes = conn.getResponseCode();
    		Log.d(TAG,String.format("Upload response code %d",uploadRes));
    		// Only 200 gives a result; any other code is thrown and ends as null.
    		if(uploadRes == HttpURLConnection.HTTP_OK) {
    			InputStream responseStream = conn.getInputStream();
    			result = IOUtils.toString(responseStream);
    			Log.d(TAG,"Obtained upload token: "+result);
    		} else {
    			throw new Exception("Invalid HTTP response "+uploadRes);
    		}

		} catch(Exception e) {
			Log.e(TAG,String.format("Uploading file %s to %s",fileName,uploadurl),e);
		}
		
		return result;
	}
}
