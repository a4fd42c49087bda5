package com.pelnorex.rccRed.gallery;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelnorex.rccRed.Feeds;
import com.pelnorex.rccRed.Helper.BitmapHelper;
import com.pelnorex.rccRed.R;
import com.pelnorex.rccRed.RcEnum;
import com.pelnorex.rccRed.rc_object.MessageObj;

import java.io.File;

/**
 * One page of MediaGallery_FragmentActivity's pager: the image of one message, decoded to the
 * screen size. Pinch or double-tap zooms, a drag pans while zoomed, and a single tap shows or
 * hides the image description. Paging is switched off while the image is zoomed.
 */
public class MediaGallery_Fragment_zoom extends Fragment {

	private static final String ARG_SCREEN_HEIGHT = "screenHeight";
	private static final String ARG_SCREEN_WIDTH = "screenWidth";
	
	private static final float MAX_ZOOM = 4f;
	private static final float DOUBLE_TAP_ZOOM = 2f;
	
	private ImageView _iv;
	private MessageObj _msgObj;
	private int _screenHeight;
	private int _screenWidth;
	
	private Bitmap _bm;
	
	/**
	 * Zoom relative to the fitted image; 1 means not zoomed.
	 */
	private float _zoom = 1f;
	private Matrix _matrix = new Matrix();
	private Matrix _fitMatrix = new Matrix();
	private ScaleGestureDetector _scaleDetector;
	private GestureDetector _gestureDetector;
	
	public static MediaGallery_Fragment_zoom create(MessageObj msgObj, int screenHeight, int screenWidth){
		MediaGallery_Fragment_zoom fragment = new MediaGallery_Fragment_zoom();
		
		Bundle args = new Bundle();
		args.putSerializable(RcEnum.INTENT_EXTRA_ARRAY_OF_MESSAGE, msgObj);
		args.putInt(ARG_SCREEN_HEIGHT, screenHeight);
		args.putInt(ARG_SCREEN_WIDTH, screenWidth);
		fragment.setArguments(args);
		
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_msgObj = (MessageObj) getArguments().getSerializable(RcEnum.INTENT_EXTRA_ARRAY_OF_MESSAGE);
		_screenHeight = getArguments().getInt(ARG_SCREEN_HEIGHT);
		_screenWidth = getArguments().getInt(ARG_SCREEN_WIDTH);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.media_gallery_fragment, container, false);
		_iv = (ImageView) rootView.findViewById(R.mediaList.iv);
		
		_scaleDetector = new ScaleGestureDetector(getActivity(), onScaleListener);
		_gestureDetector = new GestureDetector(getActivity(), onGestureListener);
		_iv.setOnTouchListener(onTouchListener);
		
		return rootView;
	}
	
	// the bitmap is decoded on start and recycled on stop, so a stopped page holds no pixels
	@Override
	public void onStart() {
		super.onStart();
		showImage();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		_iv.setImageDrawable(null);
		if (_bm != null) {
			_bm.recycle();
			_bm = null;
		}
	}
	
	private void showImage(){
		
		String imageURI = _msgObj.getContent();
		String image_path;
		
		// a server image is kept locally under TAKE_PHOTO_DIRECTORY by its file name
		if(imageURI.contains("ImageStore/") && imageURI.contains("http://media.host.example")){
			image_path = getImagePath(imageURI, Feeds.TAKE_PHOTO_DIRECTORY);
		}else{
			image_path = imageURI;
		}
		
		_bm = BitmapHelper.decodeImageFileWithMaxSizeAndRotation(new File(image_path), Math.max(_screenHeight, _screenWidth));
		// starts fitted to the view; the first touch takes over the fitted matrix
		_iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		_iv.setImageBitmap(_bm);
		setZoom(1f);
	}
	
	private String getImagePath(String imageURL, String directory){
		String[] tmp = imageURL.split("/");
		String image_path = null;
		if(tmp.length != 0){
			image_path = directory + tmp[tmp.length-1];
		}
		
		return image_path;
	}
	
	private void setZoom(float zoom){
		_zoom = zoom;
		((MediaGallery_FragmentActivity) getActivity()).setPagingEnable(_zoom <= 1f);
	}
	
	/**
	 * Scales by factor around (x, y), keeping the zoom between 1 and MAX_ZOOM.
	 */
	private void zoomBy(float factor, float x, float y){
		if (_bm == null) return;
		float zoom = Math.min(_zoom * factor, MAX_ZOOM);
		if (zoom <= 1.0001f) {
			// back to the fitted image
			_matrix.set(_fitMatrix);
			zoom = 1f;
		} else {
			_matrix.postScale(zoom / _zoom, zoom / _zoom, x, y);
		}
		setZoom(zoom);
		applyMatrix();
	}
	
	/**
	 * Keeps the image on the view: centred along a side smaller than the view, otherwise with no
	 * gap at its edges.
	 */
	private void applyMatrix(){
		RectF rect = new RectF(0, 0, _bm.getWidth(), _bm.getHeight());
		_matrix.mapRect(rect);
		float dx = getShift(rect.left, rect.right, _iv.getWidth());
		float dy = getShift(rect.top, rect.bottom, _iv.getHeight());
		_matrix.postTranslate(dx, dy);
		_iv.setImageMatrix(_matrix);
	}
	
	private float getShift(float start, float end, int viewSize){
		if (end - start <= viewSize) return (viewSize - (end - start)) / 2 - start;
		if (start > 0) return -start;
		if (end < viewSize) return viewSize - end;
		return 0;
	}
	
	private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (_bm != null && _iv.getScaleType() != ImageView.ScaleType.MATRIX) {
				_fitMatrix.set(_iv.getImageMatrix());
				_matrix.set(_fitMatrix);
				_iv.setScaleType(ImageView.ScaleType.MATRIX);
				_iv.setImageMatrix(_matrix);
			}
			_scaleDetector.onTouchEvent(event);
			_gestureDetector.onTouchEvent(event);
			// the pager must not take a pinch or a drag of the zoomed image
			v.getParent().requestDisallowInterceptTouchEvent(_zoom > 1f || event.getPointerCount() > 1);
			return true;
		}
	};
	
	private ScaleGestureDetector.SimpleOnScaleGestureListener onScaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
			return true;
		}
	};
	
	private GestureDetector.SimpleOnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}
		
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			((MediaGallery_FragmentActivity) getActivity()).showImageDescription();
			return true;
		}
		
		// zooms in at the tapped point, or back out to the fitted image when zoomed
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			zoomBy((_zoom > 1f) ? 1f / _zoom : DOUBLE_TAP_ZOOM, e.getX(), e.getY());
			return true;
		}
		
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if (_bm == null || _zoom <= 1f || _scaleDetector.isInProgress()) return false;
			_matrix.postTranslate(-distanceX, -distanceY);
			applyMatrix();
			return true;
		}
	};
}
