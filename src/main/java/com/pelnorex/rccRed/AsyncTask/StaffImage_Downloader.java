package com.pelnorex.rccRed.AsyncTask;

import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.pelnorex.rccRed.Feeds;
import com.pelnorex.rccRed.RcEnum;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads a staff photo to a local JPEG file once and shows it in the given view or button.
 */
public class StaffImage_Downloader extends AsyncTask<String, String, String> {

	private String _employeeID;
	private ImageView _imageView;
	private ImageButton _imageButton;

	private boolean _isResultOK;

	private static final int NUM_TO_TRY_TO_SEND = 3;
	private static final int SECOND_TO_WAIT = 1;

	File _jpegFile;
	private String _image_path;
	public static final String STAFF_IMAGE_CACHE_PATH = Feeds.STAFF_IMAGE_CACHE_PATH;
	public static final String STAFF_IMAGE_PATH = Feeds.STAFF_IMAGE_PATH;

	public StaffImage_Downloader(String employeeID, ImageView imageView, ImageButton imageButton, boolean isInDB) {

		try {
			// Strips the staff ID prefix; if the ID is shorter than the prefix, the whole ID is
			// used as is.
			_employeeID = new String(employeeID.substring(RcEnum.STAFF_ID_PREFIX.length()));
		} catch (Exception e) {
			_employeeID = employeeID;
		}

		_imageView = imageView;
		_imageButton = imageButton;

		// Photos of staff not in the database go to the cache folder, the rest to the permanent
		// folder.
		if (isInDB == false)
			_image_path = STAFF_IMAGE_CACHE_PATH + _employeeID + ".jpeg";
		else
			_image_path = STAFF_IMAGE_PATH + _employeeID + ".jpeg";
		_jpegFile = new File(_image_path);
		// Both folders are created here so that creating the file later does not fail for a
		// missing parent.
		File dir = new File(STAFF_IMAGE_CACHE_PATH);
		if (!dir.exists())
			dir.mkdirs(); // in case the directory doesn't exist
		dir = new File(STAFF_IMAGE_PATH);
		if (!dir.exists())
			dir.mkdirs(); // in case the directory doesn't exist
	}

	@Override
	protected String doInBackground(String... params) {
		for (int i = 0; i < NUM_TO_TRY_TO_SEND; i++) {
			_isResultOK = getImageFromURL(_employeeID);
			if (_isResultOK)
				return null;
			try {
				// This waits one millisecond, not one second, because SECOND_TO_WAIT is not
				// multiplied.
				Thread.sleep(SECOND_TO_WAIT);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	private boolean getImageFromURL(String employeeID) {
		InputStream inputStream = null;
		FileOutputStream ouputStream = null;
		try {
			String urlInString = String.format("http://photos.example/staffphoto/110/%s.jpeg", employeeID);
			URL myFileUrl = new URL(urlInString);
			File jpegFile = _jpegFile;

			// An existing file counts as success without downloading; a failed attempt removes
			// the file it made unless the server has no photo for the ID (see the catch below).
			if (!jpegFile.exists()) {
				jpegFile.createNewFile();
				URLConnection ucon = myFileUrl.openConnection();

				inputStream = ucon.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(inputStream);

				/* Read bytes to the Buffer until there is nothing more to read(-1). */
				byte[] byteArray = new byte[1024];

				ouputStream = new FileOutputStream(jpegFile);
				while (true) {

					int count = bis.read(byteArray);
					if (count != -1) {
						ouputStream.write(byteArray, 0, count);
					} else {
						inputStream.close();
						ouputStream.close();
						break;
					}
				}
			}
			return true;
		} catch (Exception e) {
			try {
				if (ouputStream != null)
					ouputStream.close();
				if (inputStream != null)
					inputStream.close();
			} catch (Exception closeException) { }
			// Not found means the server has no photo: the empty file stays, so the ID is not
			// asked for again. Any other failure removes the file, so the next try fetches it.
			if (!(e instanceof FileNotFoundException))
				_jpegFile.delete();
			_isResultOK = false;
		}
		return false;
	}

	@Override
	protected void onPostExecute(String result) {
		try {
			if (_isResultOK == true) {
				// The view may have been reused for another staff member while downloading; the
				// tag check shows the photo only if it still asks for this ID, and the length
				// check skips empty files.
				if (_imageView != null && _imageView.getTag() != null && _jpegFile.length() > 0
						&& ((String) _imageView.getTag()).substring(RcEnum.STAFF_ID_PREFIX.length()).equals(
								_employeeID)) {
					_imageView.setImageURI(Uri.parse(_jpegFile.getAbsolutePath()));
				}

				if (_imageButton != null && _jpegFile.length() > 0) {
					_imageButton.setImageURI(Uri.parse(_jpegFile.getAbsolutePath()));
				}
			}
		} catch (Exception e) {

		}
	}
}
