package com.synezo.androidapp.usernote.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.synezo.androidapp.sqlite.JIMContentProvider;
import com.synezo.androidapp.usernote.tasks.listeners.AutoLoginTaskListener;
import com.synezo.androidapp.utils.FileUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Task to download the prototype along with its associate images and files.
 *
 */
public class DownloadPrototypeTask  extends AbstractAutoLoginTask<Long, Integer>{
	
	private static final String DOWNLOAD_URL = "downloadHTML.action";
	private String fileName="";
	private int totalBytes;
	private long prototypeID;

	public DownloadPrototypeTask(Context context, AutoLoginTaskListener listener) {
		super(context, listener);
	}
	
	@Override
	protected String getActionURL(Long... params){
		prototypeID = params[0];
		return DOWNLOAD_URL + getQuery(prototypeID);

	}
	
	@Override
	protected boolean hasURLParameters() {
		return true;
	}
	
	@Override
	protected TaskResult processInputStream(InputStream result) {
		
		//Get the total content length.
		totalBytes = getConn().getContentLength();
		fileName = "aux.zip";
		
		//We must retrieve the name of the file to download.
		//This field is sent by the server in the header Content-Disposition, so it is just a matter of looking for it.
		String disposition = getConn().getHeaderField("content-disposition");
		if(disposition!=null){
			int index = disposition.indexOf("filename=");
			if (index>0) {
				fileName = disposition.substring(index + 10, disposition.length() - 1);
			}
		}
		
		try {
			//Start the download process.
			File tmpZipFile = downloadZip(result);
			if (tmpZipFile != null) {
				File tmpDir = FileUtils.unpackZip(getContext(), tmpZipFile);
				if (tmpDir != null) {
					FileUtils.moveDirFromTmp(getContext(), prototypeID, tmpDir);
					updateDB(prototypeID);
					return TaskResult.OK;
				}
			}
		} catch(IOException e) {
			return TaskResult.NOT_REACH;
		}
		return TaskResult.FAIL;
	}
	
	@Override
    protected void onProgressUpdate(Integer... percentage) {
		getListener().onProgressUpdate(percentage[0]);
    }
	
	@Override
	protected void onCancelled (Integer result) {
		closeConnection();
    }

	//Transform the query parameter(s) to an encoded string.
	private String getQuery(long prototypeId) {
		String query = "";
		String charset = "UTF-8";

		try {
			query = String.format("prototypeId=%s", 
					URLEncoder.encode(Long.toString(prototypeId), charset));
		} catch (UnsupportedEncodingException e) {
			//Encoding not correctly supported.
		}

		return "?" + query;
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
						return null;
					}
					if(totalBytes>0){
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

		// Check available storage.
		if (FileUtils.isExternalStorageWritable()){
			//Create the file where we will download the zip.
			File dir = FileUtils.getTempStorageDir(getContext());
			dir.mkdirs();
			if (dir.isDirectory()) {
				for (File oldFile : dir.listFiles()){
					FileUtils.delete(oldFile);
				}
				file = new File(dir, fileName);
				if (!isInsideDir(dir, file)) {
					return null;
				}
				boolean success = file.createNewFile();
				if (success==false) {
					file = null;
				}
			}
		}
		return file;
	}
	
	private boolean isInsideDir(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}
	
	private void updateDB(long prototypeID) {
		Uri uri = Uri.parse(JIMContentProvider.PROTOTYPE_CONTENT_URI + "/" + prototypeID);
		ContentValues values = new ContentValues();
		values.put("pendingupdate", 0);
		getContext().getContentResolver().update(uri, values, null, null);
	}
}
