/*
 * Downloads the app update archive on its own thread into the app's files folder, showing byte
 * progress in the given dialog. The dialog is dismissed however the download ends, and
 * VersionUtils.installApk runs only when the stream was read to its end; any exception skips
 * installation.
 */
package com.symevan;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import com.symevan.utils.VersionUtils;
import com.newrelic.agent.android.instrumentation.URLConnectionInstrumentation;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class ApkDownloader extends Thread {
	private final ProgressDialog	progressDialog;
	  
	private final Context context;
	  
	public ApkDownloader(ProgressDialog progressDialog, Context context) {
		super();
		this.progressDialog = progressDialog;
		this.context = context;
	}
	
	public final void run(){
		FileOutputStream outputStream= null;
	       boolean downloaded= false;
	       // The app's own files folder: no other app can replace the archive before it is installed.
	       File file = new File(context.getFilesDir().getAbsolutePath() + "/" + VersionUtils.getApkFileName());
	       BufferedInputStream inputStream= null;
	       try{
	    	   // The connection is opened through the New Relic URLConnectionInstrumentation
	    	   // wrapper, on the URL built from VersionUtils.getUpdateAddress().
	    	   HttpURLConnection connection = (HttpURLConnection) URLConnectionInstrumentation.openConnection((new URL(VersionUtils.getDownloadUrl(VersionUtils.getUpdateAddress()))).openConnection());
	           connection.setConnectTimeout(5000);
	           // getContentLength() is -1 when the server sends no length, and the bar then has no
	           // meaningful maximum.
	           progressDialog.setMax(connection.getContentLength());
	           outputStream= new FileOutputStream(file);
	           inputStream= new BufferedInputStream(connection.getInputStream());
	           
	           byte[] buffer= new byte[1024];
	           int total = 0;
	           do{
	        	   // Reads up to 1024 bytes at a time; progress is the running total of bytes
	        	   // written so far.
	        	   int count= inputStream.read(buffer);
	               if(count!= -1){
	            	   outputStream.write(buffer, 0, count);
	            	   total += count;
	            	   progressDialog.setProgress(total);
	               }else{
	            	   // read() returning -1 is the only way downloaded becomes true.
	            	   outputStream.flush();
	            	   // The package installer reads it; only this app may write it.
	            	   file.setReadable(true, false);
	                   downloaded= true;
	                   break;
	               }
	           }while(true);
	           
	       }catch(Exception exception)
	       {
	           Log.e("VersionUtils", "On downloadApk", exception);
	       }
	       finally{
	           if(inputStream != null)
	           {
	               try
	               {
	                   inputStream.close();
	               }
	               catch(Exception ignored) { }
	           }
	           if(outputStream != null)
	           {
	               try
	               {
	                   outputStream.close();
	               }
	               catch(Exception ignored) { }
	           }
	       }
	       progressDialog.dismiss();
	       if(downloaded)
	       {
	           VersionUtils.installApk(context, file);
	       }
	}

}
