/*
 * Produces a thumbnail for a message image and shows it in an ImageView. doInBackground names the
 * thumbnail after the last path segment of the image URL and reuses a non-empty file already in
 * the thumbnail folder. Otherwise it scales a local photo into that file or downloads the server
 * thumbnail of the same name, up to three times. onPostExecute sets the image only when the view's
 * tag still equals the message ID.
 */
package com.pelnorex.rccRed.AsyncTask;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.pelnorex.rccRed.Feeds;
import com.pelnorex.rccRed.Helper.BitmapHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class MsgThumbnail_AsyncTask extends AsyncTask<String, String, String>{
	
	private static final int NUM_TO_TRY_TO_SEND = 3;
	private static final int SECOND_TO_WAIT = 1;
	
	public static final String MSG_IMAGE_SERVER_THUMBNAIL_PATH = "http://media.host.example:20001/fileservice/thumbnails//";
	public static final String MSG_IMAGE_THUMBNAIL_PATH = Feeds.MSG_IMAGE_THUMBNAIL_PATH;
	
	private boolean _isResultOK = false;
	private String _imageURL;
	private ImageView _imageView;
	private String _local_thumbnail_image_path;
	private String _msgID;
	
	public MsgThumbnail_AsyncTask(ContentResolver cr, String ImageURL, String msgID, ImageView imageView){
		_imageURL = ImageURL;
		_msgID = msgID;
		_imageView = imageView;
		
		// The folder is created up front so the thumbnail file can be written later.
		File dir = new File(MSG_IMAGE_THUMBNAIL_PATH);
		if(!dir.exists()){
		  dir.mkdirs();
		}  	
	}
	
	
	//Do background task
	@Override
	protected String doInBackground(String... params) {	
		Boolean isLocalPhoto = checkIslocalPhoto(_imageURL);
		_local_thumbnail_image_path = getThumbnailImagePath(_imageURL);
		
		if(checkHaveThumbnailFile(_local_thumbnail_image_path)){
			_isResultOK = true;
		}else{
			if(isLocalPhoto){
				Bitmap tBitmap;
				File tfile = new File(_imageURL);
				
				if(tfile.exists()){
					tBitmap = BitmapHelper.decodeImageFileWithReqSize(tfile, 150);
					tBitmap = BitmapHelper.rotateBitmap(tfile.getAbsolutePath(), tBitmap, true);
					
					if(tBitmap != null){
						File newFile = new File(_local_thumbnail_image_path);
						FileOutputStream fout = null;
						try {
							fout = new FileOutputStream(newFile);
							tBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fout);
							fout.flush();
							fout.close();
						} catch (Exception e) {
							e.printStackTrace();
							try {
								if (fout != null)
									fout.close();
							} catch (Exception closeException) { }
						}
						
						// The pixels are freed once the JPEG is written; success is judged by the
						// file on disk, so an empty write leaves _isResultOK false.
						tBitmap.recycle();
						
						if(checkHaveThumbnailFile(_local_thumbnail_image_path))
							_isResultOK = true;				
					}
				}
				
			}else{
				String serverThumbnailURL = getServerThumbnailImageURL(_imageURL);
				
				boolean isGetImageFromURLOK = false;
				
				for(int i=0; i<NUM_TO_TRY_TO_SEND; i++){
					isGetImageFromURLOK = getImageFromURL(serverThumbnailURL);
					
					if(isGetImageFromURLOK){
						_isResultOK = true;
						break;
					}
						
					
					try { 
						Thread.sleep(SECOND_TO_WAIT * 1000); 
					} catch(InterruptedException e) { 
						e.printStackTrace();
					}
				}
			}
		}
		
		return null;	
	}
	
	@Override
	protected void onPostExecute(String result) {
		try{
			if(_isResultOK && _imageView != null && _imageView.getTag() != null){
				// A view whose tag has changed to another message in the meantime keeps its image,
				// so a late result never lands on the wrong message.
				if(_imageView.getTag().equals(_msgID)){
					File finalThumbnailFile = new File(_local_thumbnail_image_path);				
					_imageView.setImageURI(Uri.parse(finalThumbnailFile.getAbsolutePath()));
				}	
			}
		}catch(Exception e){
			//Swallow the exception
		}
	}   
	
	/**
	 * Returns true at once if the target file already exists, without downloading. Otherwise it
	 * creates the file and copies the response into it in 1024-byte chunks. On any error it closes
	 * the streams and deletes the file, so a partial download is not later taken for a finished
	 * thumbnail.
	 */
	private boolean getImageFromURL(String imageURL){
		InputStream is = null;
		FileOutputStream ous = null;
		try{
			URL url = new URL(imageURL);
			File file = new File(_local_thumbnail_image_path);
			
			if(!file.exists()){
				file.createNewFile();
				
				URLConnection ucon = url.openConnection();
				// Connecting and each read have a 5 second limit.
				ucon.setConnectTimeout(5000);
				ucon.setReadTimeout(5000);
				is = ucon.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(is);

				byte[] byteArray = new byte[1024];
				int current = 0;

				ous = new FileOutputStream(file);
				
				while ((current = bis.read(byteArray)) != -1) {
				   ous.write(byteArray, 0, current);
				}

				is.close();
				ous.close();
			}
			
			return true;
			
		}catch(Exception e){
			Log.d("Connect", "getImageFromURL " + e.getMessage());
			try{
				if(ous != null)
					ous.close();
				if(is != null)
					is.close();
			}catch(Exception closeException){ }
			
			File file = new File(_local_thumbnail_image_path);
			if(file.exists()){
				file.delete();
			}
			
			return false;
		}
	}
	
	/**
	 * Counts as remote only when the URL contains both the image-store segment and the media host;
	 * any path lacking either, such as a file path on the device, counts as local.
	 */
	private boolean checkIslocalPhoto(String imageURL){
		boolean isLocalPhoto = false;
		
		// handle oneself sent image
		if(!imageURL.contains("ImageStore/") || !imageURL.contains("http://media.host.example"))
			isLocalPhoto = true;
				
		return isLocalPhoto;
	}

	/**
	 * True only for an existing file longer than zero bytes; a zero-length file is deleted so the
	 * next call builds it again, and an exception gives false.
	 */
	private boolean checkHaveThumbnailFile(String localThumbnailImagePath){
		boolean isHaveFile = false;
		File thumbnailFile = new File(localThumbnailImagePath);
		

		try{
			if(thumbnailFile.exists()){
				// check any bad thumbnail file ( 0kB)
				if( thumbnailFile.length() > 0){
					isHaveFile = true;
				}else{
					thumbnailFile.delete();
				}
			}
		}catch(Exception e){
			// may thread access but catch
			Log.d("FILE", "Thumbnail error: " + e.getMessage());
		}

		return isHaveFile;
	}
	
	
	/**
	 * Uses the text after the last slash, e.g. "a/b/pic.jpg" gives the thumbnail folder plus
	 * "pic.jpg". split drops trailing empty parts, so a string made only of slashes yields no
	 * parts and gets the fallback name.
	 */
	private String getThumbnailImagePath(String imageURL){
		String [] tmp = imageURL.split("/");
		String image_path;
		
		if(tmp.length != 0)
			image_path = MSG_IMAGE_THUMBNAIL_PATH + tmp[tmp.length-1];
		else
			image_path = MSG_IMAGE_THUMBNAIL_PATH + "tmpImage.jpg";
		
		return image_path;
	}
	
	/**
	 * Same last-segment rule against the server base; with no parts the result is an empty string.
	 */
	private String getServerThumbnailImageURL(String imageURL){
		String [] tmp = imageURL.split("/");
		String image_path = "";
		
		if(tmp.length != 0)
			image_path = MSG_IMAGE_SERVER_THUMBNAIL_PATH + tmp[tmp.length-1];
		
		return image_path;
	}
}
