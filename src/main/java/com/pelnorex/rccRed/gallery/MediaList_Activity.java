/*
 * Shows one contact's media messages as a thumbnail grid and opens the full-screen gallery at a
 * tapped item. Each resume reloads from the conversation database on a worker thread, keeping only
 * messages whose image and thumbnail files exist locally. On the UI thread the new messages
 * replace _mediaList's contents, and mediaListUpdated refreshes the adapter and closes the waiting
 * dialog. The adapter reads this same list instance, so the list is changed in place and never
 * reassigned.
 */
package com.pelnorex.rccRed.gallery;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.pelnorex.rccRed.Feeds;
import com.pelnorex.rccRed.R;
import com.pelnorex.rccRed.RcEnum;
import com.pelnorex.rccRed.main.MainApplication;
import com.pelnorex.rccRed.rc_object.MessageObj;
import com.pelnorex.rccRed.sql_helper.Conversation_SqlHelper;

import java.io.File;
import java.util.ArrayList;

public class MediaList_Activity extends Activity {
	
	private Context _context;
	private MainApplication _mainApplication;
	private String _contactPersonID = "", _contactPersonName = "";
	private ArrayList<MessageObj> _mediaList;
	public static final String MSG_IMAGE_THUMBNAIL_PATH, TAKE_PHOTO_DIRECTORY;

	private Conversation_SqlHelper _conversationDBHelper = null;
	private String _userID = "";
	/**
	 * Created with the activity on the UI thread, so runnables posted to it from the worker run
	 * there.
	 */
	private Handler handler_GetMediaList = new Handler();
	private GridView _gv;
	private MediaList_Adapter _adapter;
	private TextView _tv_Title;
	static {
		MSG_IMAGE_THUMBNAIL_PATH = Feeds.MSG_IMAGE_THUMBNAIL_PATH;
		TAKE_PHOTO_DIRECTORY = Feeds.TAKE_PHOTO_DIRECTORY;
	}
	private ProgressDialog _progressDialog;	

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Closes the waiting dialog before the window goes away.
		cancelWaitingDialog();
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.media_list_activity);

		_context = getApplicationContext();
		_mainApplication = (MainApplication) getApplication();
		_userID = _mainApplication.getUserID();
		_conversationDBHelper = _mainApplication.getConversationDBHelper();
		_contactPersonID = getIntent().getStringExtra(
				RcEnum.INTENT_EXTRA_CONTACT_PERSON_ID);
		_contactPersonName = getIntent().getStringExtra(
				RcEnum.INTENT_EXTRA_CONTACT_PERSON_NAME);
		_mediaList = new ArrayList<MessageObj>();
		// The adapter shares this list instance, so each reload shows after update() is called.
		_adapter = new MediaList_Adapter(_context, _mediaList);
		initializeUI();
	}

	@Override
	protected void onResume() {
		super.onResume();
		getMediaList();
	}

	private void initializeUI() {

		_gv = (GridView) findViewById(R.mediaList.gv);
		_gv.setAdapter(_adapter);
		_gv.setOnItemClickListener(onItemClickListener);
		_tv_Title = (TextView)findViewById(R.id.TitleBar_HeaderTitleTV);
		// The contact's name from the intent is the title.
		_tv_Title.setText(_contactPersonName);
	}

	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos,
				long id) {
			// The click position indexes _mediaList directly because the grid's adapter reads this
			// same list.
			openGallery(_mediaList.get(pos));
		}

	};
	
	/**
	 * Reloads on every resume; the list is built off the UI thread and put in _mediaList on the UI
	 * thread, where the grid reads it.
	 */
	private void getMediaList() {
		makeWaitingDialog();
		final Thread background = new Thread(new Runnable() {
			public void run() {
				try {
						// Messages whose image or thumbnail is missing or empty on disk are left
						// out, so every grid cell has a thumbnail file.
						final ArrayList<MessageObj> tList = _conversationDBHelper
								.getMediaMsgArray(_contactPersonID);
						final ArrayList<MessageObj> mediaList = new ArrayList<MessageObj>();
						for (final MessageObj msg : tList) {
							if (!isImageAndThumbnailExist(msg.getContent())) {
								continue;
							} else {
								mediaList.add(msg);
							}
						}
					// The swap and the adapter refresh happen in one UI-thread runnable, so the
					// grid never sees a list it has not been told about.
					handler_GetMediaList.post(new Runnable() {
						public void run() {
							_mediaList.clear();
							_mediaList.addAll(mediaList);
							mediaListUpdated.run();
						}
					});
				} catch (Throwable t) {
					Log.d("Error", "MediaList_Activity - getMediaList");
					// closes the waiting dialog on the list as it was
					handler_GetMediaList.post(mediaListUpdated);
				}
			}
		});
		background.start();

	}
	
	private final Runnable mediaListUpdated = new Runnable() {
		public void run() {
			_adapter.update();
			cancelWaitingDialog();
		}
	};

	private void openGallery(MessageObj selectedMessage){
		// Passes the whole filtered list and the tapped message's ID, so the gallery can skip its
		// database load and open on the tapped item.
		Intent intent = new Intent(this, MediaGallery_FragmentActivity.class);
		intent.putExtra(RcEnum.INTENT_EXTRA_CONTACT_PERSON_ID, _contactPersonID);
		intent.putExtra(RcEnum.INTENT_EXTRA_CONTACT_PERSON_NAME, _contactPersonName);
		// Sent as a Serializable extra; the gallery reads it back with getSerializableExtra.
		intent.putExtra(RcEnum.INTENT_EXTRA_ARRAY_OF_MESSAGE, _mediaList);
		intent.putExtra(RcEnum.INTENT_EXTRA_MESSAGE_ID, selectedMessage.getMsgID());
		startActivity(intent);
	}
	private void makeWaitingDialog() {
		// Closes any earlier dialog so repeated resumes never stack waiting dialogs.
		cancelWaitingDialog();
		_progressDialog = ProgressDialog.show(this, "",
				"\u4e0b\u8f09\u6a13\u76e4\u8cc7\u6599\u4e2d\uff0c\u8acb\u7a0d\u5019", true);
		_progressDialog.show();
	}

	private void cancelWaitingDialog() {
		if ((_progressDialog != null) && (_progressDialog.isShowing())) {
			_progressDialog.dismiss();
		}
	}

	/**
	 * True only for an existing non-empty file; an empty file is deleted and counts as missing,
	 * and an exception is logged and returns false.
	 */
	private boolean checkHaveFile(final String imagePath) {
		boolean isExist = false;
		final File imgFile = new File(imagePath);
		try {
			if (imgFile.exists() == true) {
				if (imgFile.length() > 0) {
					isExist = true;
				} else {
					imgFile.delete();
				}
			}
		} catch (Exception e) {
			Log.d("FILE", "Thumbnail error: " + e.getMessage());
		}
		return isExist;
	}

	/**
	 * Directory plus the last path segment, e.g. ".../a/b.jpg" with "/x/" gives "/x/b.jpg"; null
	 * when split leaves no pieces.
	 */
	private String getImagePath(final String imageURL, final String directory) {
		final String[] tmp = imageURL.split("/");
		String image_path = null;
		if (tmp.length != 0) {
			image_path = directory + tmp[tmp.length - 1];
		}
		return image_path;
	}

	/**
	 * Both the full image and the thumbnail must be present; the thumbnail is found by file name
	 * in the thumbnail directory.
	 */
	private boolean isImageAndThumbnailExist(final String imageURL) {
		boolean isExist = false;
		final String imagePath;
		final String thumbnailPath;
		// Remote images are cached locally under TAKE_PHOTO_DIRECTORY
		boolean isLocalImg = !(imageURL.contains("ImageStore/")
				&& imageURL.contains("http://media.host.example"));
		if (isLocalImg) {
			imagePath = imageURL;
		} else {
			imagePath = getImagePath(imageURL, TAKE_PHOTO_DIRECTORY);
		}
		thumbnailPath = getImagePath(imageURL, MSG_IMAGE_THUMBNAIL_PATH);
		if (imagePath != null && thumbnailPath != null) {
			if (checkHaveFile(imagePath) && checkHaveFile(thumbnailPath)) {
				isExist = true;
			}
		}
		return isExist;
	}	

}
