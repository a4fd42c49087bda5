/*
 * Decodes image files into Bitmaps scaled down to bounded sizes, turns them upright from their
 * EXIF orientation, and writes square JPEG thumbnails. Each decode method first reads only the
 * image bounds, derives an inSampleSize from them, then decodes again with it. The two rotation
 * variants pass the result through rotateBitmap, which asks getImageOrientation for the angle.
 * Failures are caught inside each method, which then returns null, false or its input unchanged.
 */
package com.pelnorex.rccRed.Helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import com.pelnorex.rccRed.Feeds;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapHelper {

	public static Bitmap decodeFile(File f) {
		Bitmap b = null;
		try {

			int IMAGE_MAX_SIZE = 1600;

			// Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			// Only outWidth and outHeight are filled and no pixels are allocated, so the file is
			// opened a second time for the real decode.
			o.inJustDecodeBounds = true;

			FileInputStream fis = new FileInputStream(f);
			BitmapFactory.decodeStream(fis, null, o);
			fis.close();

			int scale = 1;
			int width_tmp = o.outWidth, height_tmp = o.outHeight;
			// Halves both sides while both are at least 1600, doubling the scale each time:
			// 4000x3000 stops at 2000x1500 with scale 2, and 3200x3200 goes on to 800x800 with
			// scale 4.
			while (width_tmp >= IMAGE_MAX_SIZE && height_tmp >= IMAGE_MAX_SIZE) {
				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}

			// Decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			fis = new FileInputStream(f);
			b = BitmapFactory.decodeStream(fis, null, o2);
			fis.close();

		} catch (IOException e) {
			Log.d("BitmapHelper", e.getMessage());
		}
		return b;
	}

	public static Bitmap decodeImageFileWithReqSize(File f, int REQUIRED_SIZE) {
		Bitmap b = null;
		try {

			// decode image size with subsample
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			options.outWidth = 0;
			options.outHeight = 0;
			options.inSampleSize = 1;
			BitmapFactory.decodeFile(f.getCanonicalPath(), options);

			// A width or height of -1 means the bounds could not be read; in that case, or when
			// REQUIRED_SIZE is not positive, null is returned.
			if (options.outWidth != -1 && options.outHeight != -1) {
				if (options.outWidth > 0 && options.outHeight > 0) {
					if (REQUIRED_SIZE > 0) {
						int width_tmp = (options.outHeight > options.outWidth) ? options.outHeight
								: options.outWidth;
						// The sample size is the longer side divided by REQUIRED_SIZE with integer
						// division, so 3000x2000 with 800 gives 3; an image whose longer side is
						// at or below the target decodes at full size.
						options.inSampleSize = (width_tmp > REQUIRED_SIZE ? width_tmp / REQUIRED_SIZE : 1);
						options.inJustDecodeBounds = false;
						b = BitmapFactory.decodeFile(f.getCanonicalPath(), options);
					}
				}
			}

		} catch (Exception e) {
			Log.d("BitmapHelper", e.getMessage());
		}
		return b;
	}

	public static Bitmap decodeImageFileWithMinSizeAndRotation(File f, int REQUIRED_SIZE) {
		Bitmap b = null;
		try {

			// decode image size with subsample
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			options.outWidth = 0;
			options.outHeight = 0;
			options.inSampleSize = 1;
			options.inPurgeable = true;
			options.inInputShareable = true;
			BitmapFactory.decodeFile(f.getCanonicalPath(), options);

			if (options.outWidth != -1 && options.outHeight != -1) {
				if (options.outWidth > 0 && options.outHeight > 0) {
					if (REQUIRED_SIZE > 0) {
						// Uses the shorter side instead, so that side ends near REQUIRED_SIZE:
						// 3000x2000 with 500 gives 2000 / 500 = 4.
						int width_tmp = (options.outHeight > options.outWidth) ? options.outWidth : options.outHeight;
						options.inSampleSize = (width_tmp > REQUIRED_SIZE ? width_tmp / REQUIRED_SIZE : 1);
						options.inJustDecodeBounds = false;
						b = rotateBitmap(f.getCanonicalPath(), BitmapFactory.decodeFile(f.getCanonicalPath(), options),
								false);
					}
				}
			}

		} catch (Exception e) {
		}
		return b;
	}

	public static Bitmap decodeImageFileWithMaxSizeAndRotation(File f, int REQUIRED_SIZE) {
		Bitmap b = null;
		try {

			// decode image size with subsample
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			options.outWidth = 0;
			options.outHeight = 0;
			options.inSampleSize = 1;
			BitmapFactory.decodeFile(f.getCanonicalPath(), options);

			if (options.outWidth != -1 && options.outHeight != -1) {
				if (options.outWidth > 0 && options.outHeight > 0) {
					if (REQUIRED_SIZE > 0) {
						// Same longer-side rule as decodeImageFileWithReqSize, with the result
						// then turned upright.
						int width_tmp = (options.outHeight > options.outWidth) ? options.outHeight : options.outWidth;
						options.inSampleSize = (width_tmp > REQUIRED_SIZE ? width_tmp / REQUIRED_SIZE : 1);
						options.inJustDecodeBounds = false;
						b = rotateBitmap(f.getCanonicalPath(), BitmapFactory.decodeFile(f.getCanonicalPath(), options),
								false);
					}
				}
			}

		} catch (Exception e) {
			Log.d("BitmapHelper", e.getMessage());
		}
		return b;
	}

	public static boolean saveThumbnail(Bitmap tBitmap, String filepath) {
		try {
			File jpegFile = new File(filepath);
			// An existing file is replaced rather than reused.
			if (jpegFile.exists()) {
				jpegFile.delete();
			}

			jpegFile.createNewFile();

			FileOutputStream ouputStream = new FileOutputStream(jpegFile);

			// Scales to a THUMBNAIL_IMAGE_SIZE square whatever the source's aspect ratio; only
			// this scaled copy is recycled, and tBitmap stays usable by the caller.
			Bitmap newBitmap = Bitmap.createScaledBitmap(tBitmap, Feeds.THUMBNAIL_IMAGE_SIZE, Feeds.THUMBNAIL_IMAGE_SIZE, false);
			newBitmap.compress(Bitmap.CompressFormat.JPEG, 90, ouputStream); // choose
																		// quality
																		// 0-100
			ouputStream.close();
			newBitmap.recycle();
		} catch (Exception e) {
			return false;
		}

		return true;
	}

	public static int getImageOrientation(String filePath) {
		int rotate = 0;
		try {
			ExifInterface exif = new ExifInterface(filePath);
			int orientation = exif.getAttributeInt(android.media.ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);

			// Only the three pure rotations map to an angle; normal, flipped or transposed
			// orientations, a missing tag and any read error all give 0.
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_270:
				rotate = 270;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				rotate = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				rotate = 90;
				break;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return rotate;
	}

	public static Bitmap rotateBitmap(String filePath, Bitmap bitmap, boolean isSquare) {

		int fileOrientation = getImageOrientation(filePath);

		Matrix mtx = new Matrix();
		try {
			if (fileOrientation > 0) {
				mtx.postRotate(fileOrientation);
			}

			// Crops the centred square whose side is the shorter side while rotating: 1200x800
			// trims 200 from each of left and right, leaving 800x800.
			if (isSquare) {
				int shorterLeftRight = 0, shorterTopBotton = 0;
				if (bitmap.getWidth() > bitmap.getHeight()) {
					shorterLeftRight = (int) Math.floor((bitmap.getWidth() - bitmap.getHeight()) / 2);
				}
				if (bitmap.getHeight() > bitmap.getWidth()) {
					shorterTopBotton = (int) Math.floor((bitmap.getHeight() - bitmap.getWidth()) / 2);
				}
				bitmap = Bitmap.createBitmap(bitmap, shorterLeftRight, shorterTopBotton, bitmap.getWidth()
						- (shorterLeftRight * 2), bitmap.getHeight() - (shorterTopBotton * 2), mtx, false);
			} else {
				// Without a rotation the input Bitmap itself is returned, not a copy.
				if (fileOrientation > 0)
					bitmap = Bitmap
							.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mtx, false);
			}
		} catch (Exception e) {
			// On any failure the bitmap passed in is returned unrotated.
			Log.d("rotateBitmap", "image attempt rotateBitmap fail " + e.getMessage());
		}

		return bitmap;
	}
}
