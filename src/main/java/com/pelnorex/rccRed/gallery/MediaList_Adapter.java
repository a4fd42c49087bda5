/*
 * Feeds the thumbnail grid from a list owned by the caller and read live, so callers change that
 * list and then call update. Each cell recycles its view through an ImageHolder tag and shows the
 * thumbnail file found by the last path segment of the message content.
 */
package com.pelnorex.rccRed.gallery;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.pelnorex.rccRed.Feeds;
import com.pelnorex.rccRed.R;
import com.pelnorex.rccRed.rc_object.MessageObj;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaList_Adapter extends BaseAdapter {

	public static final String MSG_IMAGE_THUMBNAIL_PATH;
	private Context _context;
	private LayoutInflater _mInflater;
	private ArrayList<MessageObj> _mediaList;
	private String _local_thumbnail_image_path;
	static {
		MSG_IMAGE_THUMBNAIL_PATH = Feeds.MSG_IMAGE_THUMBNAIL_PATH;
	}

	public class ImageHolder {
		ImageView imageView;
	}

	public MediaList_Adapter(Context context, final List<MessageObj> mediaList) {
		_context = context;
		_mInflater = LayoutInflater.from(context);
		// Keeps the caller's own list; a List that is not an ArrayList fails this cast.
		_mediaList = (ArrayList<MessageObj>) mediaList;
	}

	/**
	 * Makes the grid redraw from the shared list's current contents after the caller has changed
	 * it.
	 */
	public void update() {
		this.notifyDataSetChanged();
		this.notifyDataSetInvalidated();
	}

	@Override
	public int getCount() {
		return _mediaList.size();
	}

	@Override
	public MessageObj getItem(int position) {
		return _mediaList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the ID.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final MessageObj imageItem = _mediaList.get(position);

		ImageHolder holder;
		// Inflates only when no recycled view is given, caching the ImageView in the tag so reuse
		// skips findViewById.
		if (convertView == null) {
			convertView = _mInflater.inflate(R.layout.media_list_item, null);

			holder = new ImageHolder();
			holder.imageView = (ImageView) convertView
					.findViewById(R.mediaList.iv);
			convertView.setTag(holder);
		} else {
			holder = (ImageHolder) convertView.getTag();
		}
		convertView.setId(position);
		// Not checked here for existence; the owning activity has already dropped messages without
		// a thumbnail file.
		_local_thumbnail_image_path = getThumbnailImagePath(imageItem
				.getContent());

		final File finalThumbnailFile = new File(_local_thumbnail_image_path);
		holder.imageView.setImageURI(Uri.parse(finalThumbnailFile
				.getAbsolutePath()));

		return convertView;
	}

	/**
	 * True unless the URL contains both the image-store segment and the media host, the same rule
	 * the activities use.
	 */
	private boolean checkIslocalPhoto(final String imageURL) {

		if (!imageURL.contains("ImageStore/")
				|| !imageURL.contains("http://media.host.example")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * True only for an existing non-empty file, deleting an empty one; errors are logged and
	 * return false.
	 */
	private boolean checkHaveThumbnailFile(
			final String local_thumbnail_image_path) {
		boolean isExist = false;
		final File thumbmail = new File(local_thumbnail_image_path);
		try {
			if (thumbmail.exists() == true) {
				if (thumbmail.length() > 0) {
					isExist = true;
				} else {
					thumbmail.delete();
				}
			}
		} catch (Exception e) {
			Log.d("FILE", "Thumbnail error: " + e.getMessage());
		}
		return isExist;
	}

	/**
	 * Thumbnail directory plus the last path segment; unlike the activities' version it never
	 * returns null, falling back to a fixed file name when split leaves no pieces.
	 */
	private String getThumbnailImagePath(final String local_photo_path) {
		final String[] tmp = local_photo_path.split("/");
		String image_path = "";
		if (tmp.length != 0) {
			image_path = MSG_IMAGE_THUMBNAIL_PATH
					+ tmp[tmp.length - 1];
		} else {
			image_path = MSG_IMAGE_THUMBNAIL_PATH
					+ "tmpImage.jpg";
		}
		return image_path;
	}

}
