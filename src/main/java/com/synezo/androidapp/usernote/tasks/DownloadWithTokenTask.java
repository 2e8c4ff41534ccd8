/*
 * Downloads the zip that a token grants access to, writes it to a temporary file on external
 * storage, unpacks it and moves the unpacked directory to a place keyed by the token.
 * connectToUsernote sends the GET request and, on a 200 reply, records the content length and the
 * Content-Disposition file name in fields that downloadZip and prepareTempZipFile then use.
 * downloadZip copies the stream in 1024-byte chunks and publishes a percentage, which
 * onProgressUpdate forwards to the listener. The result codes 1, -1 and 0 reach the listener
 * through onPostExecute. The shared conn field lets onCancelled disconnect a request that is still
 * in progress.
 */
package com.synezo.androidapp.usernote.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.synezo.androidapp.usernote.tasks.listeners.TaskListener;
import com.synezo.androidapp.utils.FileUtils;
import com.synezo.androidapp.utils.UsernoteServerHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Async task to download a prototype with a given token.
 *
 */
public class DownloadWithTokenTask extends AsyncTask<String, Integer, Integer> {

	private static final String DOWNLOAD_URL = "api/loginWithToken.action";

	/**
	 * Replaced in connectToUsernote on a 200 reply, with "aux.zip" when no file name is found in
	 * Content-Disposition.
	 */
	private String fileName="";
	/**
	 * Content length reported by the server; it is -1 when unknown, and then no progress is
	 * published.
	 */
	private int totalBytes;
	private Context context;
	private TaskListener listener;
	private HttpURLConnection conn;
	
	public DownloadWithTokenTask(Context context, TaskListener listener){
		this.context = context;
		this.listener = listener;
	}

	@Override
	protected Integer doInBackground(String... params){
		try {
			InputStream in = null;			
			//Get the token.
			String token = params[0];
			
			File tmpZipFile = null;
			
			try {
				// Checked before connecting, so a task cancelled early makes no request.
				if(isCancelled()){
					return -1;
				}
				
				/*
				 * Download the zip file from the Usernote server.
				 */
				in = connectToUsernote(token);
				if (in != null) {
					//Start the download process.
					tmpZipFile = downloadZip(in);
				}
			} finally {
				if (in != null) {
					in.close();
				}
	            if (conn != null) {
	                conn.disconnect();
	            	// Cleared so that onCancelled, if it runs later, does not disconnect the
	            	// connection a second time.
	            	conn = null;
	            }
			}
			
			// A null file covers a non-200 reply, storage that cannot be written, a rejected file
			// name and a cancelled download; each of these ends as -1.
			if (tmpZipFile != null) {
				File tmpDir = FileUtils.unpackZip(context, tmpZipFile);
				if (tmpDir != null) {
					FileUtils.moveDirFromTmp(context, token, tmpDir);
					return 1;
				}
			}
			return -1;
		} catch (IOException e) {
			//The Usernote server is probably unreachable.
		}
		
		// Reached on any IOException thrown inside the try, from connecting through moving the
		// unpacked directory, and reported as unreachable.
		return 0;
		
	}
	
	@Override
    protected void onProgressUpdate(Integer... percentage) {
		listener.onProgressUpdate(percentage[0]);
    }
	
	@Override
	protected void onPostExecute(Integer result) {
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
		
		return "?" + query;
	}
	
	//Establish connection to Usernote with a given url.
	private InputStream connectToUsernote(String token) throws IOException {
		InputStream in = null;
		String charset = "UTF-8";
		URL url = new URL(UsernoteServerHelper.getUsernoteURL(context) + DOWNLOAD_URL + getQuery(token)
				+ AbstractAutoLoginTask.getExtraParameters(true, context));
		conn = (HttpURLConnection) url.openConnection();
		conn.setRequestProperty("Accept-Charset", charset);
		// setFollowRedirects is static, so it changes the default for every HttpURLConnection
		// created afterwards, not only for this one.
		HttpURLConnection.setFollowRedirects(true);
		conn.setRequestMethod("GET");
		conn.setDoInput(true);
		conn.setReadTimeout(30000);
		conn.setConnectTimeout(25000);
	    conn.connect();
	    
	    int response = conn.getResponseCode();
	    
	    if (response == HttpURLConnection.HTTP_OK) {
	      totalBytes = conn.getContentLength();
	      fileName = "aux.zip";
		  String disposition = conn.getHeaderField("content-disposition");		
		  if(disposition!=null){
			  int fileNameIndex = disposition.indexOf("filename=");
			  if (fileNameIndex>0) {
				  // For a header such as attachment; filename="proto.zip", the index plus 10 skips
				  // past filename= and the opening quote, and length minus 1 drops the closing
				  // quote, giving proto.zip.
				  fileName = disposition.substring(fileNameIndex + 10, disposition.length() - 1);
			  }
		  }
	      in = conn.getInputStream();
	    }
		return in;
	}
		
	/**
	 * Download the zip file containing images and html, to the external memory.
	 * 
	 * @param in as the inputStream to read from.
	 * @return zip file's reference.
	 * @throws IOException when accessing i/o operations.
	 */
	private File downloadZip(InputStream in) throws IOException {
		File file  = null;
		BufferedOutputStream out = null;

		file = prepareTempZipFile(fileName);
		if(file != null) {
			try {
				out = new BufferedOutputStream(new FileOutputStream(file), 1024);
				int read = 0;
				int dataSize = 0;
				byte[] bytes = new byte[1024];
				while ((read = in.read(bytes)) != -1) { 
					dataSize += read; 
					if(isCancelled()){
						// Returning null makes doInBackground skip unpacking; the finally block
						// still closes the output file.
						return null;
					}
					if(totalBytes>0){
						// For a 2048-byte download, the first full 1024-byte chunk publishes 50
						// and the second publishes 100.
						int percent = (int) ((((float)dataSize) / totalBytes) * 100.0F);
						publishProgress(percent);
					}
					out.write(bytes, 0, read);
				}
			} finally {
				if (out != null) {
					out.close();
				}
			}

		}
		return file;
	}
	
	/*
	 * Create a file where we download the zip. 
	 */
	private File prepareTempZipFile(String fileName) throws IOException {
		File file = null;
		File dir;

		// Check available storage.
		if (FileUtils.isExternalStorageWritable()){
			//Create the file where we will download the zip.
			dir = FileUtils.getTempStorageDir(context);
			dir.mkdirs();
			// Every entry left in the temporary directory by an earlier download is deleted before
			// the new file is created.
			for (File oldFile : dir.listFiles()){
				FileUtils.delete(oldFile);
			}
			file = new File(dir, fileName);
			// The canonical path check rejects names that resolve outside the directory, such as
			// ../x.zip.
			if (!isInsideDir(dir, file)) {
				return null;
			}
			// createNewFile returns false when the file already exists, and that case returns
			// null.
			boolean success = file.createNewFile();
			if (success==false) {
				file = null;
			}
		}
		return file;
	}
	
	private boolean isInsideDir(File dir, File file) throws IOException {
		// The trailing separator stops a sibling directory whose name starts with the same text,
		// such as tmp2 beside tmp, from passing the prefix test.
		String base = dir.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}
}
