package com.pelnorex.rccRed.conversation_list;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.pelnorex.rccRed.Feeds;

import java.io.File;
import java.util.UUID;

/**
 * 
 * Custom camera function for conversation, instead of returning Bitmap data, it
 * uses MediaStore action from Camera intent.
 * 
 */
public class Conversation_TakePhotoHelper {

	public static final String photoDir = Feeds.TAKE_PHOTO_DIRECTORY;

	/**
	 * @return Returns the file path of the photo. (It takes a while to save
	 *         file, photo might not be immediately available after returning
	 *         the value)
	 */
	public String startTakePhoto(Context c) {

		Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
		File dir = new File(photoDir);
		String photoPath = "";
		if (!dir.exists())
			dir.mkdirs();

		String uuid = getUUID();
		while (new File(photoDir + uuid + ".jpg").exists()) {
			uuid = getUUID();
		}
		photoPath = photoDir + uuid + ".jpg";
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoPath)));

		((Conversation_Activity) c).startActivityForResult(intent, Conversation_Activity.RESULT_TAKE_PICTURE);
		return photoPath;
	}

	private String getUUID() {
		String uuid = UUID.randomUUID().toString();
		return uuid.toString().replace("-", "");

	}

	public void sendImage() {

	}

}
