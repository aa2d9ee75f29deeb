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
	  
	public ApkDownloader(ProgressDialog paramProgressDialog, Context paramContext) {
		super();
		this.progressDialog = paramProgressDialog;
		this.context = paramContext;
	}
	
	public final void run(){
		FileOutputStream localFileOutputStream= null;
	       boolean flag= false;
	       // The app's own files folder: no other app can replace the archive before it is installed.
	       String s= (new StringBuilder()).append(context.getFilesDir().getAbsolutePath()).append("/").toString();
	       File file = new File((new StringBuilder()).append(s).append(VersionUtils.getApkFileName()).toString());
	       BufferedInputStream bufferedinputstream= null;
	       try{
	    	   HttpURLConnection httpurlconnection = (HttpURLConnection) URLConnectionInstrumentation.openConnection((new URL(VersionUtils.getDownloadUrl(VersionUtils.getUpdateAddress()))).openConnection());
	           httpurlconnection.setConnectTimeout(5000);
	           progressDialog.setMax(httpurlconnection.getContentLength());
	           localFileOutputStream= new FileOutputStream(file);
	           bufferedinputstream= new BufferedInputStream(httpurlconnection.getInputStream());
	           
	           byte abyte0[]= new byte[1024];
	           int i = 0;
	           do{
	        	   int j= bufferedinputstream.read(abyte0);
	               if(j!= -1){
	            	   localFileOutputStream.write(abyte0, 0, j);
	            	   i += j;
	            	   progressDialog.setProgress(i);
	               }else{
	            	   localFileOutputStream.flush();
	            	   // The package installer reads it; only this app may write it.
	            	   file.setReadable(true, false);
	                   flag= true;
	                   break;
	               }
	           }while(true);
	           
	       }catch(Exception exception1)
	       {
	           Log.e("VersionUtils", "On downloadApk", exception1);
	       }
	       finally{
	           if(bufferedinputstream != null)
	           {
	               try
	               {
	                   bufferedinputstream.close();
	               }
	               catch(Exception exception5) { }
	           }
	           if(localFileOutputStream != null)
	           {
	               try
	               {
	                   localFileOutputStream.close();
	               }
	               catch(Exception exception6) { }
	           }
	       }
	       progressDialog.dismiss();
	       if(flag)
	       {
	           VersionUtils.installApk(context, file);
	       }
	}

}
