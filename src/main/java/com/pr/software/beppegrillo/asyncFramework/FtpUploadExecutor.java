/*
 * Uploads a map of files to an FTP server as a background job. doRun connects and logs in, then
 * moves into a directory named by BeppeSharedPreferences.getID(), creating it first if needed. It
 * switches to binary passive transfer and stores each file under its map key. A refused step
 * disconnects and throws, and either outcome reaches BeppeApi.requestFinished on the caller
 * thread.
 */
package com.pr.software.beppegrillo.asyncFramework;

import android.util.Log;

import com.pr.software.beppegrillo.BeppeSharedPreferences;
import com.pr.software.beppegrillo.api.BeppeApi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Set;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class FtpUploadExecutor extends AbstractRunnableExecutorBase {
	
	private HashMap<String, File> mFiles;
	private FTPClient mFtpClient;
	private BeppeApi mApi;
	
	public FtpUploadExecutor(BeppeApi api,HashMap<String, File> files){
		mFiles = files;
		mFtpClient = new FTPClient();
		mApi = api;
	}
	
	@Override
	public void doPrepare() {
	}

	@Override
	public void doRun() throws Exception {
		
		
		mFtpClient.connect("ftp.upload.example");
		
		int reply = mFtpClient.getReplyCode();
		
		// Checks the server's greeting reply; anything other than a positive completion ends the
		// job before login.
		if(!FTPReply.isPositiveCompletion(reply)) {
			mFtpClient.disconnect();
			throw new Exception("Exception in connecting to FTP Server");
		}
		
		String dirName = BeppeSharedPreferences.getID();
		
		if (!mFtpClient.login("<FTP_USER>", "<FTP_PASSWORD>")) {
			mFtpClient.disconnect();
			throw new Exception("FTP login refused");
		}
		// each device uploads into its own directory
		if ( ! mFtpClient.changeWorkingDirectory(dirName)) {
			mFtpClient.mkd(dirName);
			mFtpClient.changeWorkingDirectory(dirName);
		}
		// Binary type sends file bytes unchanged, and passive mode makes the client open the data
		// connection instead of the server connecting back.
		mFtpClient.setFileType(FTP.BINARY_FILE_TYPE);
		mFtpClient.enterLocalPassiveMode(); 
		
		Set<String> keys = mFiles.keySet();
		
		for (String key : keys)
		{
			File f = mFiles.get(key);
			ProgressInputStream progressInputStream= new ProgressInputStream(f);
			
			Log.i("FTP", " uploading " + key);
			
			
			// storeFile reports a refused transfer by returning false rather than throwing. The
			// stream is closed before that result is checked.
			boolean result = mFtpClient.storeFile(key, progressInputStream);
			progressInputStream.close();
			
			Log.i("FTP", " uploaded " + result);
			if (!result) {
				mFtpClient.disconnect();
				throw new Exception("FTP upload refused: " + key);
			}
		}
		
		
		mFtpClient.disconnect();
	}

	@Override
	public void doClose() {
	}

	@Override
	public void onComplete() {
		// Both callbacks run on the caller-thread Handler and pass the executor itself; a null
		// exception means success.
		mApi.requestFinished(this, null);
	}

	@Override
	public void onError(Exception e) {
		mApi.requestFinished(this, e);
	}

	@Override
	public void onProgress(long total, long currentPosition,
			Object... debugInfo) {
	}
	
	
	private class ProgressInputStream extends FileInputStream {

		public ProgressInputStream(File file) throws FileNotFoundException {
			super(file);
		}

		@Override
		public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException
		{
			return super.read(buffer, byteOffset, byteCount);
		}
	}

}
