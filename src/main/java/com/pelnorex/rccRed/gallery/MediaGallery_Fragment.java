/*
 * Fragment that shows one message image. create stores the message in the argument bundle,
 * onCreate reads it back, and onCreateView inflates the layout and decodes the image into _bm,
 * which onDestroyView recycles. Content that lacks either the store segment or the media host is
 * taken as a local file path. Otherwise the file is looked up by name in the photo directory.
 */
package com.pelnorex.rccRed.gallery;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelnorex.rccRed.Feeds;
import com.pelnorex.rccRed.Helper.BitmapHelper;
import com.pelnorex.rccRed.R;
import com.pelnorex.rccRed.RcEnum;
import com.pelnorex.rccRed.rc_object.MessageObj;

import java.io.File;

public class MediaGallery_Fragment extends Fragment {

	public static final String MSG_IMAGE_THUMBNAIL_PATH =  Feeds.MSG_IMAGE_THUMBNAIL_PATH;
	public static final String TAKE_PHOTO_DIRECTORY = Feeds.TAKE_PHOTO_DIRECTORY;
	
	private ImageView _iv;
	private MessageObj _msgObj;
	
	private Bitmap _bm;
	
	/**
	 * Keeping the message in the arguments lets the platform hand it back when it recreates the
	 * fragment. This requires MessageObj to be Serializable.
	 */
	public static MediaGallery_Fragment create(MessageObj msgObj){
		MediaGallery_Fragment fragment =  new MediaGallery_Fragment();
		
		Bundle args = new Bundle();
		args.putSerializable(RcEnum.INTENT_EXTRA_ARRAY_OF_MESSAGE, msgObj);
		fragment.setArguments(args);
		
		return fragment;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must have been built by create; otherwise getArguments returns null.
        _msgObj = (MessageObj) getArguments().getSerializable(RcEnum.INTENT_EXTRA_ARRAY_OF_MESSAGE);
    }
	
	// the view draws the bitmap until it is destroyed; onCreateView decodes it again
	@Override
	public void onDestroyView(){
		super.onDestroyView();
		// _bm is null until showImage has run.
		if(_bm != null){
			_bm.recycle();
		}
	}
	
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.media_gallery_fragment, container, false);
        _iv = (ImageView) rootView.findViewById(R.mediaList.iv);
        
        showImage();
        
        return rootView;
    }
	
	private void showImage(){
		
		String imageURI = _msgObj.getContent();
		boolean isLocalImg = true;
		String image_path ;
		
		// check is local photo
		if(imageURI.contains("ImageStore/")){
			if(imageURI.contains("http://media.host.example")){
				isLocalImg = false;
			}
		}
        
		if(isLocalImg){
			image_path = imageURI;
		}else{
			image_path = getImagePath(imageURI, TAKE_PHOTO_DIRECTORY);
		}
		
		// Decodes with 600 as the minimum size and applies rotation. The bitmap is kept in _bm so
		// onDestroyView can recycle it.
		_bm = BitmapHelper.decodeImageFileWithMinSizeAndRotation(new File(image_path), 600);
		_iv.setImageBitmap(_bm);

	}
	
	
	/**
	 * Returns directory + the last segment after splitting on "/"; for example, "x/y/p.jpg" with
	 * directory D gives "Dp.jpg". Returns null for an all-slash URL.
	 */
	private String getImagePath(String imageURL, String directory){
		String[] tmp = imageURL.split("/");
		String image_path = null;
		if(tmp.length != 0){
			image_path = directory + tmp[tmp.length-1];
		}
		
		return image_path;
	}
	
}
