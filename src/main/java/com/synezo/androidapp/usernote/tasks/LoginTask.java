/*
 * Signs the user in by posting the email and password to the Usernote server and parsing the reply
 * as a user. On success doInBackground inserts or updates that user in the content provider,
 * stores the credentials through UserCredentialsHelper, and then sets the Crashlytics user name
 * and email. The results follow the same 1, -1 and 0 codes as the other tasks here, and
 * onPostExecute passes them to the listener. connectToUsernote installs a process-wide cookie
 * manager before each request.
 */
package com.synezo.androidapp.usernote.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.crashlytics.android.Crashlytics;
import com.synezo.androidapp.sqlite.JIMContentProvider;
import com.synezo.androidapp.sqlite.QueryDBManager;
import com.synezo.androidapp.usernote.parsers.LoginXMLParser;
import com.synezo.androidapp.usernote.tasks.listeners.TaskListener;
import com.synezo.androidapp.utils.UserCredentialsHelper;
import com.synezo.androidapp.utils.UsernoteServerHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

/**
 * Async task to log user into Usernote.
 *
 */
public class LoginTask extends AsyncTask<String, Void, Integer> {

	private static final String LOGIN_URL = "api/signin.action";

	private Context context;
	private TaskListener listener;

	public LoginTask(Context context, TaskListener listener){
		this.context = context;
		this.listener = listener;
	}

	@Override
	protected Integer doInBackground(String... params){
		try {
			InputStream in = null;			
			LoginXMLParser xmlParser = new LoginXMLParser(context);
			// params must hold the email first and the password second.
			String email = params[0];
			String password = params[1];
			LoginXMLParser.User user = null;
			
			try {
				in = connectToUsernote(email, password);
				if (in != null) {
					// Parsing is only attempted on a 200 reply; any other status gives a null
					// stream and a result of -1.
					user = xmlParser.parseUser(in);
				}	
			}  finally {
				if (in != null) {
					in.close();
				}
			}
			
			// updateDB runs before the credentials are stored, so an exception thrown by either
			// one is caught below and reported as 0, even though the user row may already be
			// written.
			if(user != null) {
				//The login succeeded.
				updateDB(user);
				
				//Store credentials.
				UserCredentialsHelper.storeCredentials(context, email, password);
				
				// Save user email and name to Crashlytics if user is logged in
				Crashlytics.setUserName(user.name+" "+user.surname);
				Crashlytics.setUserEmail(email);
				return 1;
			}
			
			//The login failed.
			return -1;
		} catch (IOException e) {
          e.printStackTrace();
		} catch (Exception e) {
          e.printStackTrace();
		}
		
		//The Usernote server is probably unreachable.
		return 0;
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		if (result == 1) {
			listener.onSuccessfulExecute();
		}  else if (result == -1) {
			listener.onUnsuccessfulExecute();
		} else {
			listener.onUsernoteUnreachable();
		}
	}
	
	//Transform the credentials to an encoded form body.
	private String getQuery(String email, String password) throws UnsupportedEncodingException {
		String query = "";
		String charset = "UTF-8";
		
		// With password p&q the body ends in password=p%26q, so an ampersand in a value cannot
		// split the form fields.
		query = String.format("username=%s&password=%s", 
				URLEncoder.encode(email, charset),
				URLEncoder.encode(password, charset));
		
		return query;
	}
	
	
	//Establish connection to Usernote with a given url.
	private InputStream connectToUsernote(String email, String password) throws IOException, KeyManagementException, NoSuchAlgorithmException {
		// CookieHandler.setDefault is process-wide, so later HttpURLConnection requests store and
		// send cookies through this manager, which accepts cookies from any host.
		CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
		InputStream in = null;
		String charset = "UTF-8";
		URL url = new URL(UsernoteServerHelper.getUsernoteURL(context) + LOGIN_URL
				+ AbstractAutoLoginTask.getExtraParameters(false, context));

		HttpURLConnection conn = null;

		conn = (HttpURLConnection) url.openConnection();

		conn.setRequestProperty("Accept-Charset", charset);
		HttpURLConnection.setFollowRedirects(true);
		conn.setReadTimeout(30000);
		conn.setConnectTimeout(30000);
		// The credentials go in a POST body, so they stay out of the URL and the logs that keep it.
		conn.setRequestMethod("POST");
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + charset);
		// Opening the output stream starts the connection, so the later connect call has no
		// further effect.
		OutputStream out = conn.getOutputStream();
		out.write(getQuery(email, password).getBytes(charset));
		out.close();
		conn.connect();

		int response = conn.getResponseCode();

		if (response == HttpURLConnection.HTTP_OK) {
			in = conn.getInputStream();            
		} else {
			// Only this path disconnects; on a 200 reply the connection stays open while the
			// caller reads the stream.
			conn.disconnect();
		}

		return in;
	}
	
	private boolean isNewUser(long newUserID) {
		// A user counts as new when QueryDBManager.isLoggedUserID returns false for the ID.
		return !QueryDBManager.isLoggedUserID(context.getContentResolver() , newUserID);
	}
	
	private void createNewUser(LoginXMLParser.User newUser) {
		ContentValues values = new ContentValues();
		// The server ID becomes the row's _id, which updateUser later uses in the row URI.
		values.put("_id", newUser.id);
		values.put("email", newUser.email);
		values.put("name", newUser.name);
		values.put("surname", newUser.surname);
		values.put("imagefilename", newUser.imageFileName);
		context.getContentResolver().insert(JIMContentProvider.USER_CONTENT_URI, values);
  	}
	
	private void updateUser(LoginXMLParser.User user){
		ContentValues values = new ContentValues();
		values.put("email", user.email);
		values.put("name", user.name);
		values.put("surname", user.surname);
		values.put("imagefilename", user.imageFileName);
		Uri uri = Uri.parse(JIMContentProvider.USER_CONTENT_URI + "/" + user.id);
		context.getContentResolver().update(uri, values, null, null);
	}
	
	private void updateDB(LoginXMLParser.User user) {
		if (isNewUser(user.id)){
			createNewUser(user);
		} else {
			updateUser(user);
		}
	}
}
