package com.pelnorex.rccRed.conversation_list;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import com.pelnorex.rccRed.Feeds;
import com.pelnorex.rccRed.Helper.BitmapHelper;
import com.pelnorex.rccRed.R;
import com.pelnorex.rccRed.RcEnum;
import com.pelnorex.rccRed.main.MainApplication;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ImageView_Activity extends Activity {

	private static final String ACTION_PROGRESS_BAR = "action_image_view_activity";
	private NotificationManager _notificationManager;
	// synchronized: the download thread reads and writes them while the UI thread does
	private static Map<String, Integer> _notifcationIDMap;
	private static Map<String, Boolean> _isDownloadFinishedMap;
	private static Map<String, Long> _startDownloadTimeMap;
	private String _currShowingUrl="";
	private ProgressDialog _progressDialog;
	private ImageView _imageView;
	private Bitmap _bm;
	
	private final static int MENU_REDOWNLOAD = 0;
	private MenuItem _downloadMenuItem;
	
	private ImageViewBroadCastReceiver _receiver;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_view);

		_imageView = (ImageView) findViewById(R.id.image_view_IV);

		// get the url from the intent 
		String url = getIntent().getStringExtra(RcEnum.INTENT_EXTRA_URL);

		// if url is not passed, finished activity 
		if (url == null)
			finish();
		else {

			_notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			
			if(_notifcationIDMap == null)
				_notifcationIDMap = Collections.synchronizedMap(new HashMap<String, Integer>());

			if(_isDownloadFinishedMap == null)
				_isDownloadFinishedMap = Collections.synchronizedMap(new HashMap<String, Boolean>());
			
			if(_startDownloadTimeMap == null)
				_startDownloadTimeMap = Collections.synchronizedMap(new HashMap<String, Long>());
			
			_receiver = new ImageViewBroadCastReceiver();
			
			_currShowingUrl = url;
		}
	};

	@Override
	public void onResume (){
		super.onResume();
		// register the receiver for the progress dialog 
		registerReceiver();
		
		// Check if it is downloading 
		Boolean isDownloadFinished = null;
		isDownloadFinished = _isDownloadFinishedMap.get(_currShowingUrl);
		if(isDownloadFinished != null && isDownloadFinished != true){
			if(_progressDialog != null)
				_progressDialog.show();
		}
		
		// initialize the normal stuff 
		initialize(_currShowingUrl, getNotificationID(_currShowingUrl));
	}

	@Override
	public void onPause(){
		// set image to null for garbage collection 
		if (_imageView != null)
			_imageView.setImageBitmap(null);
		
		if (_bm != null && !_bm.isRecycled())
			_bm.recycle();
		
		super.onPause();
	}
	@Override
	public void onStop(){
		// unregister the progress dialog receiver 
		if(_receiver != null){
			unregisterReceiver(_receiver);
		}
		super.onStop();
	}
	@Override
	protected void onNewIntent (Intent i){

		String url = i.getStringExtra(RcEnum.INTENT_EXTRA_URL);
		
		// if not null and not same 
		if (url != null && !_currShowingUrl.equals(url)){
			initialize(url,getNotificationID(url));
		}

	}

	private void initialize(String url,int notificationImageDownloadID) {
		
		makeProgressDialog(this);
		_progressDialog.show();

		_currShowingUrl = url;

		_startDownloadTimeMap.put(url, System.currentTimeMillis());
		// get the image path by the url 
		String image_path = getImagePathFromURL(url);

		// initiate the downloader and start the downloading 
		new Image_View_Downloader(this, url, image_path,notificationImageDownloadID)
		.execute();		

	}

	/**
	 * Get the image path by the image url and create the directory 
	 * @param url
	 * @return
	 */
	private String getImagePathFromURL(String url) {

		String image_path = "";
		String[] tmp = url.split("/");
		File tmpDir = new File(Feeds.TAKE_PHOTO_DIRECTORY);
		if (!tmpDir.exists()) {
			tmpDir.mkdir();
		}
		if (tmp.length != 0)
			image_path = tmpDir + "/" + tmp[tmp.length - 1];
		else
			image_path = tmpDir + url + "/tmpImage.jpg";
		return image_path;

	}


	/**
	 * Get Image from URL 
	 * @param urlInString
	 * @param image_path
	 * @param notificationImageDownloadID
	 * @return
	 */
	private String getImageFromURL(String urlInString, String image_path,int notificationImageDownloadID) {
		URL url;
		InputStream inputStream = null;
		FileOutputStream ouputStream = null;

		try {

			if(urlInString.contains("ImageStore/") && urlInString.contains("http://media.host.example")) {
				url = new URL(urlInString);
				File file = new File(image_path);
				// If the file is not exist 
				if (!file.exists()) {

					file.createNewFile();

					Boolean isDownloadFinished = null;
					isDownloadFinished = _isDownloadFinishedMap.get(urlInString);
					if(isDownloadFinished == null || isDownloadFinished)
					{ 
						_isDownloadFinishedMap.put(urlInString, false);

						// Begin the download 
						URLConnection ucon = url.openConnection();

						int fileSize = ucon.getContentLength();

						// download the file

						inputStream = ucon.getInputStream();
						BufferedInputStream bis = new BufferedInputStream(inputStream);
						byte[] byteArray = new byte[1024];
						ouputStream = new FileOutputStream(file);

						// variable for download progress determination 
						int percentage = 0;
						int tmpPercentage = 0;
						int total = 0;

						int count = 0;
						// Actual Downloading 
						while ((count = bis.read(byteArray)) != -1) {

							ouputStream.write(byteArray, 0, count);

							// sending the progress broadcast to notify the client 
							total = (total + count);

							sendProgressBroadcast(total,fileSize,urlInString);

							if (fileSize != 0)
								tmpPercentage = (int) ((double) total / (double) fileSize * 100);

							if (percentage != tmpPercentage) {
								percentage = tmpPercentage;
								makeProgressNotification(percentage, urlInString,notificationImageDownloadID);
							}
						}
						inputStream.close();
						ouputStream.close();
						askGalleryToUpdate(image_path);


						_isDownloadFinishedMap.put(urlInString, true);
						return image_path;
					}
				}
			} else {
				image_path = urlInString.toString();


			}
		} catch (Exception e) {
			// A failed download closes its streams and leaves no partial file and no unfinished
			// status, so the next view of the url downloads it again.
			try {
				if (inputStream != null) inputStream.close();
				if (ouputStream != null) ouputStream.close();
			} catch (Exception closeError) {
			}
			if (Boolean.FALSE.equals(_isDownloadFinishedMap.get(urlInString))) {
				new File(image_path).delete();
				_isDownloadFinishedMap.remove(urlInString);
			}
			// Hide the progress dialog 
			cancelProgressDialog();
		}

		return image_path;
	}

	// Update the gallery 
	private void askGalleryToUpdate(String image_path) {

		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
				Uri.parse("file://" + image_path));
		sendBroadcast(intent);


	}

	/**
	 * Display the image for the url 
	 * @param url
	 * @param image_path
	 */
	private void setImageToView(String url,String image_path) {

		try {
			if(_currShowingUrl.equals(url)){
				Boolean isDownloadFinished = null;
				isDownloadFinished = _isDownloadFinishedMap.get(url);
				if(isDownloadFinished == null || isDownloadFinished){
					WebView myWebView = (WebView) findViewById(R.id.image_view_WebView);

					File file = new File(Uri.parse(image_path).toString());

					myWebView.getSettings().setAllowFileAccess(true);
					myWebView.getSettings().setBuiltInZoomControls(true);

					if (file.exists() && file.length() != 0) {

						String height="";
						String strImgCss="";
						int rotate=BitmapHelper.getImageOrientation(image_path);
						MyImageSize size = createImageSize(file, rotate);
						
						String html = "<html>" +
								"<head>" +
								"<link rel=\"stylesheet\" href=\"css/imagestyle.css\" type=\"text/css\" />" +
								"</head>" +
								" <body>"+strImgCss+height+"<img class=\"rotate"+rotate+"\" WIDTH="+size.width*size.scaleSize+" HEIGHT="+size.height*size.scaleSize+" src=\""+TextUtils.htmlEncode("file://"+image_path)+"\" /></body>" +
								" </html>";

						html.toString();
						myWebView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", "");
						cancelProgressDialog();
					}
					else {
						Toast.makeText(this, getResources().getString(R.string.image_is_not_found), Toast.LENGTH_SHORT).show();				
						cancelProgressDialog();
					}

				}
			}
		} catch (Exception e) {


		}

	}

	private int getNotificationID(String url) {

		int notificationImageDownloadID;
		if (_notifcationIDMap.get(url) != null) {
			// if it already has the notification
			notificationImageDownloadID = _notifcationIDMap.get(url);
		} else {
			// if it does not have the notification 
			// get the notification id and add to the notification map 

			notificationImageDownloadID = ((MainApplication) getApplication()).getDownloadImageNotificationID();
			_notifcationIDMap.put(url, notificationImageDownloadID);
		}

		return notificationImageDownloadID;

	}

	/**
	 * Send Notification to notify downloading events
	 * @param progress
	 * @param url
	 * @param notificationImageDownloadID
	 */
	@SuppressWarnings("deprecation")
	private void makeProgressNotification(int progress, String url,
			int notificationImageDownloadID) {

		try {

			String downloadProgress = getResources().getString(R.string.DownloadProgress);
			String title = "";
			Notification notification = null;
			Long startTime = _startDownloadTimeMap.get(url);

			if (progress != 100) {

				title = getResources()
				.getString(R.string.DownloadImageDownloadingTitle);

				notification = new Notification(
						android.R.drawable.stat_sys_download, title,
						startTime);

			} else {
				_isDownloadFinishedMap.put(url, true);
				title = getResources().getString(R.string.DownloadImageFinishedTitle);
				notification = new Notification(
						android.R.drawable.stat_sys_download_done, title,
						startTime);

			}

			// reopen this activity for the url when the notification is tapped; the url's own
			// request code keeps the pending intent of another url from being reused
			Intent intent = new Intent(this, ImageView_Activity.class);
			intent.putExtra(RcEnum.INTENT_EXTRA_URL, url);
			PendingIntent lauchPendingIntent = PendingIntent.getActivity(this,
					notificationImageDownloadID, intent, 0);

			notification.setLatestEventInfo(this, title, downloadProgress
					+ ": " + progress + "%", lauchPendingIntent);

			// Finally, set everything in motion via the Notification Manager.
			_notificationManager.notify(notificationImageDownloadID,
					notification);
		} catch (Exception e) {

		}
	}

	private void cancelProgressDialog() {

		if (_progressDialog != null && _progressDialog.isShowing())
			_progressDialog.cancel();

	}

	private void makeProgressDialog(Context context) {

		try {

			cancelProgressDialog();

			_progressDialog = new ProgressDialog(context);

			_progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

			_progressDialog.setMessage(getResources().getString(R.string.loading));

		} catch (Exception e) {

		}

	}
	
	
	/**
	 * Define a Download image async task class 
	 *
	 */
	private class Image_View_Downloader extends AsyncTask<String, String, String> {

		private String _url;
		private String _image_path;
		private int _notificationImageDownloadID;

		private Image_View_Downloader(Context context, String url,
				String image_path,int notificationImageDownloadID) {

			_url = url;
			_image_path = image_path;
			_notificationImageDownloadID = notificationImageDownloadID;
		}

		@Override
		protected void onPreExecute() {
			_progressDialog.show();
		}

		// image download 
		@Override
		protected String doInBackground(String... args) {

			_image_path = getImageFromURL(_url, _image_path,
						_notificationImageDownloadID);

			return null;
		}

		@Override
		protected void onPostExecute(String file_url) {

			// Display the downloaded image into ImageView

			setImageToView(_url,_image_path);

		}
	}
	
	@Override
	public boolean onCreateOptionsMenu (Menu menu){
		_downloadMenuItem = menu.add(0,MENU_REDOWNLOAD,0,getResources().getString(R.string.redownlaod));
		_downloadMenuItem.setIcon(R.drawable.ic_menu_save);
		return super.onCreateOptionsMenu(menu);
	}
	// When the item is selected 
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		
		switch(item.getItemId())
		{
		case MENU_REDOWNLOAD:{
			reDownload();
			break;
		}
			
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Clean the download image and re-download the image again 
	 */
	public void reDownload(){
		
		
		synchronized(this){
			if(_currShowingUrl.contains("ImageStore/") && _currShowingUrl.contains("http://media.host.example"))
			{
				// remove the image from the local storage 
				String imagePath = getImagePathFromURL(_currShowingUrl);
				File file = new File(imagePath);
				
				if(file.exists()){
					file.delete();
				}
			}
		}
		
		_isDownloadFinishedMap.remove(_currShowingUrl);
		_startDownloadTimeMap.remove(_currShowingUrl);
		initialize(_currShowingUrl, getNotificationID(_currShowingUrl));
		
	}
	
	// A class that store the calculated image size of the image/file  
	private class MyImageSize{
		int height;
		int width;
		double scaleSize;
		
		MyImageSize(int height,int width,double scaleSize){
			this.height = height;
			this.width = width;
			this.scaleSize = scaleSize;
		}
	}
	private MyImageSize createImageSize(File file,int rotate)
	{
			
		try{
		    FileInputStream in =new FileInputStream(file);
		    
		    if(in.read() == 0xFF && in.read() == 0xD8)
		    {
		      DisplayMetrics display = MyWindowDisplay.getDisplay(getApplicationContext());
		      MyImageSize size = new MyImageSize(display.widthPixels,display.widthPixels,1);
		      // walk the JPEG markers until a frame header (SOF0-SOF15 but DHT, JPG and DAC), e.g. SOF2 of a progressive JPEG
		      while (in.read()==0xFF){
		        int marker = in.read();
		        
		        int len = in.read() << 8 | in.read();
		        if(marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC){
		          in.skip(1);
		          int height = in.read() << 8 | in.read();
		          int width =  in.read() << 8 | in.read();
		          
		          double scaleSize = 1.0;
		          if(width != 0)
		        	  scaleSize = display.widthPixels*0.65/((rotate == 90 || rotate == 270) ? height : width);
		          
		          size = new MyImageSize(height,width,scaleSize);
		          break;
		        }
		        else
		        {
		          in.skip(len-2);
		        }
		      }
		      in.close();
		      return size;
		    }
		    in.close();
		    return new MyImageSize(250,250,1);
	    }catch(Exception e)
	    {
	    	return new MyImageSize(250,250,1);
	    }
	}

    public static class MyWindowDisplay
    { static DisplayMetrics metrics;
       static DisplayMetrics getDisplay(Context context)
        {
        if(metrics == null)
        {
           metrics = new DisplayMetrics();
           WindowManager wm =(WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
           wm.getDefaultDisplay().getMetrics(metrics);
        }
            return  metrics ;
        }
    }
	
	private void sendProgressBroadcast(int count,int maximum,String url){
		try{
			
			Intent intent = new Intent();
			
			intent.setAction(ACTION_PROGRESS_BAR);
			
			intent.putExtra(RcEnum.INTENT_EXTRA_PROGRESS_MAXIMUM, maximum);
			intent.putExtra(RcEnum.INTENT_EXTRA_PROGRESS_COUNT, count);
			intent.putExtra(RcEnum.INTENT_EXTRA_URL, url);
			
			sendBroadcast(intent);
			
		}catch(Exception e){
			
		}
	}
	
	/**
	 * Register ImageView_Activity broadcast receiver 
	 */
	private void registerReceiver(){
		
		if(_receiver == null){
			_receiver = new ImageViewBroadCastReceiver();
		}
		
		   
        IntentFilter mIntentFilter = new IntentFilter();  
        mIntentFilter.addAction(ACTION_PROGRESS_BAR);  
        
       
        registerReceiver(_receiver,mIntentFilter);
	}
	

    private class ImageViewBroadCastReceiver extends BroadcastReceiver{  
    	  
        @Override
        public synchronized void onReceive(Context context, Intent intent) {  
        	
            if(intent.getAction().equals(ACTION_PROGRESS_BAR))
            {	
            	
            	String url = intent.getStringExtra(RcEnum.INTENT_EXTRA_URL);
            	int maximum = intent.getIntExtra(RcEnum.INTENT_EXTRA_PROGRESS_MAXIMUM, 0);
            	int count = intent.getIntExtra(RcEnum.INTENT_EXTRA_PROGRESS_COUNT, 0);
            	
            	// check if the url and the current showing URL is same 
            	if(url != null && _currShowingUrl.equals(url))
            	{
            		
            		if(count < maximum)
            		{
            			if(_progressDialog == null  ){
            				makeProgressDialog(context);
							_progressDialog.show();
            			}
							_progressDialog.setMax(maximum);
							_progressDialog.setProgress(count);
							
							// disable the download if the current is still downloading 
							if(_downloadMenuItem != null)
							{
								_downloadMenuItem.setEnabled(false);
							}
            		}
            		else
            		{
            			// enable the download once the current download is finished 
						if(_downloadMenuItem != null)
						{
							_downloadMenuItem.setEnabled(true);
						}
						
            			// close the progres dialog 
            			cancelProgressDialog();
            			
            			// create the webview html container 
            			setImageToView(url, getImagePathFromURL(url)); 
            		}
            	}
            }  
        }  
    }  
  
}
