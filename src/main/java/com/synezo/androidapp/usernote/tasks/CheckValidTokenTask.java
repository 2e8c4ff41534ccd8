/*
 * Asks the Usernote server whether a token is valid by sending it as a GET query and parsing the
 * reply as a single prototype. doInBackground opens the request through connectToUsernote, which
 * keeps the connection in the conn field so that onCancelled can disconnect it from the main
 * thread. The outcome is reduced to 1 when a prototype was parsed, -1 when the reply was not 200
 * or nothing was parsed, and 0 on an IOException. onPostExecute maps these codes to the three
 * listener callbacks.
 */
package com.synezo.androidapp.usernote.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.synezo.androidapp.usernote.parsers.PrototypesListXMLParser;
import com.synezo.androidapp.usernote.tasks.listeners.TaskListener;
import com.synezo.androidapp.utils.UsernoteServerHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Async task to check if a token is valid or not.
 *
 */
public class CheckValidTokenTask extends AsyncTask<String, Void, Integer>{

	private static final String CHECK_TOKEN_URL = "api/checkValidToken.action";
	
	private Context context;
	private TaskListener listener;
	private PrototypesListXMLParser.Prototype prototype;
	/**
	 * Set by connectToUsernote and read both by the finally block in doInBackground and by
	 * onCancelled, so either one may disconnect it.
	 */
	private HttpURLConnection conn;
	
	
	public CheckValidTokenTask(Context context, TaskListener listener){
		this.context = context;
		this.listener = listener;
	}
	
	@Override
	protected Integer doInBackground(String... params) {
		
		// Reset first so that getPrototype returns null unless this run parses a prototype.
		prototype = null;
		
		try {
			//Get the token.
			String token = params[0];
			
			//Create a reader to parse the response.
			
			InputStream in = null;
			PrototypesListXMLParser xmlParser = new PrototypesListXMLParser(context);
			
			try {
				in = connectToUsernote(token);
				// A null stream means the server answered with a status other than 200, which ends
				// as -1 rather than 0.
				if (in != null) {
					prototype = xmlParser.parseSinglePrototype(in);
				}	
			} finally {
				if (in != null) {
					in.close();
				}
				if (conn != null) {
					conn.disconnect();
				}
			}
			
			if(prototype != null) {
				//The token is valid.
				return 1;
			}
			
			//The token is not valid.
			return -1;
			
		} catch (IOException e) {
		} 
		
		//Usernote is probably unreachable.
		return 0;
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		// Any value other than 1 or -1, including the 0 from an IOException, reports the server as
		// unreachable.
		if (result == 1) {
			listener.onSuccessfulExecute();
		} else if (result == -1) {
			listener.onUnsuccessfulExecute();
		} else {
			listener.onUsernoteUnreachable();
		}
	}
	
	@Override
	protected void onCancelled (Integer result) {
    	if (conn != null) {
    		conn.disconnect();
    		conn = null;
    	}
    }
	
	//Transform the query parameter(s) to an encoded string.
	private String getQuery(String token) throws UnsupportedEncodingException {
		String query = "";
		String charset = "UTF-8";
		
		query = String.format("token=%s", 
				URLEncoder.encode(token, charset));
		
		// For token "a b" the result is "?token=a+b", since URLEncoder turns spaces into plus
		// signs.
		return "?" + query;
	}
	
	//Establish connection to Usernote with a given url.
	private InputStream connectToUsernote(String token) throws IOException {
		InputStream in = null;
		String charset = "UTF-8";
		URL url = new URL(UsernoteServerHelper.getUsernoteURL(context) + CHECK_TOKEN_URL + getQuery(token)
				+ AbstractAutoLoginTask.getExtraParameters(true, context));
		conn = (HttpURLConnection) url.openConnection();
		conn.setRequestProperty("Accept-Charset", charset);
		conn.setReadTimeout(30000);
		conn.setConnectTimeout(25000);
		conn.setRequestMethod("GET");
		conn.setDoInput(true);
	    
	    // getResponseCode sends the request, so connection failures and timeouts surface here as
	    // an IOException.
	    int response = conn.getResponseCode();
	    
	    if (response == HttpURLConnection.HTTP_OK) {
	      in = conn.getInputStream();
	    }
		return in;
	}
	
	/**
	 * Meaningful only after doInBackground finishes; it is null when the token was rejected or the
	 * server was unreachable.
	 */
	public PrototypesListXMLParser.Prototype getPrototype() {
		return prototype;
	}
}
