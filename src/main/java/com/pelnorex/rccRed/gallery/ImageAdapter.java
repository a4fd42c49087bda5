/*
 * Gallery adapter that shows one thumbnail per message. The constructor decodes every thumbnail up
 * front into an array, reading files in the thumbnail directory named after the last path segment
 * of each message's content. getView then only binds the stored bitmap. update repeats the
 * decoding and tells the view to refresh. The item count follows the array length, not the list.
 */
package com.pelnorex.rccRed.gallery;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.pelnorex.rccRed.Feeds;
import com.pelnorex.rccRed.Helper.BitmapHelper;
import com.pelnorex.rccRed.R;
import com.pelnorex.rccRed.rc_object.MessageObj;

import java.io.File;
import java.util.ArrayList;

public class ImageAdapter extends BaseAdapter {

	public static final String MSG_IMAGE_THUMBNAIL_PATH =  Feeds.MSG_IMAGE_THUMBNAIL_PATH;
	
	private Context _context;
	
	/**
	 * Index i holds the thumbnail for _mediaList item i.
	 */
	private Bitmap[] imageBitmaps;
	private Bitmap placeholder;
	private LayoutInflater _mInflater;
	private ArrayList<MessageObj> _mediaList;
	/**
	 * Holds only the path of the item setBitmaps decoded most recently.
	 */
	private String _local_thumbnail_image_path;

	/**
	 * Resource id read from the PicGallery style, or 0 when the attribute is absent.
	 */
	int defaultItemBackground;
	
	public ImageAdapter(Context context, ArrayList<MessageObj> mediaList) {
		_context = context;
		_mInflater = LayoutInflater.from(_context);
		_mediaList = mediaList;
		setBitmaps();
		placeholder = BitmapFactory.decodeResource(_context.getResources(), R.drawable.default_image);
		
		// read the item background from the PicGallery style
		TypedArray styleAttrs = _context.obtainStyledAttributes(R.styleable.PicGallery);
		defaultItemBackground = styleAttrs.getResourceId(0, 0); 
		// A TypedArray must be recycled once its values are read.
		styleAttrs.recycle();
	}
	
	 private void setBitmaps() {

		 
		 // The size is fixed to the list's current size, so items added to _mediaList later appear
		 // only after update.
		 imageBitmaps = new  Bitmap[_mediaList.size()];
         for (int i = 0; i < imageBitmaps.length; i++) {
        	 
             String imageURI = _mediaList.get(i).getContent();
             _local_thumbnail_image_path = getThumbnailImagePath(imageURI);
             
             Bitmap bm =  BitmapHelper.decodeImageFileWithReqSize(new File(_local_thumbnail_image_path), Feeds.THUMBNAIL_IMAGE_SIZE);
             imageBitmaps[i] = bm;
            
         }
	 }
	 
	 public void update() {
		 setBitmaps();
		 // Both notifications go out after the array is rebuilt, so the gallery reads the new
		 // count and bitmaps.
		 this.notifyDataSetChanged();
		 this.notifyDataSetInvalidated(); 
	 }
	 
	@Override
	public int getCount() {
		return imageBitmaps.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position, not the MessageObj.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
			Bitmap bm = imageBitmaps[position];
		
			ImageHolder holder;
			
				// A recycled view already carries its ImageHolder in the tag, which saves the
				// findViewById lookup.
				if (convertView == null) {
					convertView = _mInflater.inflate(R.layout.media_list_item, null);
					holder = new ImageHolder();
					holder.imageView = (ImageView) convertView.findViewById(R.mediaList.iv); 
		    		convertView.setTag(holder);
		    	} else{
		    		holder = (ImageHolder)convertView.getTag();
		    	}
				
				// Stores the position as the view id for both new and recycled views.
				convertView.setId(position);
				holder.imageView.setImageBitmap(bm);
				holder.imageView.setBackgroundResource(defaultItemBackground);
				
			
	    	return convertView;
	}
	
	/**
	 * Returns false only when the URL contains both the store segment and the fixed media host;
	 * anything else counts as local.
	 */
	private boolean checkIslocalPhoto(String imageURL){
		boolean isLocalPhoto = true;
		if(imageURL.contains("ImageStore/")){
			if(imageURL.contains("http://media.host.example")){
				isLocalPhoto = false;
			}
		}
		
		return isLocalPhoto;
	}
	
	/**
	 * Returns true only for an existing file with nonzero length. An empty file is deleted and
	 * reported as missing.
	 */
	private boolean checkHaveThumbnailFile(String localThumbnailImagePath){
		boolean isValid = false;
		
		File thumbnailFile = new File(localThumbnailImagePath);
		try{
			if (thumbnailFile.exists()){
              if(thumbnailFile.length() > 0){
            	  isValid = true;
              }else{
            	  thumbnailFile.delete();
              }
			}
		}catch(Exception e){
              Log.d("FILE","Thumbnail error: " + e.getMessage());
              
		}
		
		return isValid;
	}
	
	/**
	 * Keeps the last segment after splitting on "/", so "a/b/c.jpg" gives MSG_IMAGE_THUMBNAIL_PATH
	 * + "c.jpg". split drops trailing empty parts, so "a/b/" gives "b". Only an all-slash URL
	 * yields an empty array and the fallback name.
	 */
	private String getThumbnailImagePath(String imageURL){
		String[] tmp = imageURL.split("/");
		String image_path;
		if(tmp.length != 0){
			image_path = MSG_IMAGE_THUMBNAIL_PATH + tmp[tmp.length-1];
		}else{
			// image not found
			image_path = MSG_IMAGE_THUMBNAIL_PATH +"tmpImage.jpg";
		}
		
		return image_path;
	}
	
	
	/**
	 * Caches the ImageView of one inflated item view.
	 */
	public class ImageHolder{
		ImageView imageView;
	}

}
