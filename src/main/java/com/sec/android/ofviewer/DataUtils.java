/*
 * Gathers static helpers with no instance state. Device-family tests check the build's device
 * name. Picture reading sizes images and turns them upright from EXIF, and a pixel copy applies an
 * orientation. Media store reads and writes are keyed by file path, and a one-time flag is kept in
 * shared preferences. decodeFile builds on getDimensions and getImageRotation.
 */
package com.sec.android.ofviewer;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import java.io.IOException;
import java.util.Locale;

/**
 * Device family, picture and media store helpers of the viewer.
 */
public class DataUtils {
	static final String TAG = "DataUtils";
	private static final String PREFERENCES = "ofviewer";
	private static final String PERMISSION_DIALOG_SHOWN = "permission_dialog_shown";

	/** The device's name, in lower case: its family word tells the family. */
	private static String device() {
		// A null device name becomes empty, so every family test then answers false; Locale.ROOT
		// keeps lower-casing the same under every default locale.
		return Build.DEVICE == null ? "" : Build.DEVICE.toLowerCase(Locale.ROOT);
	}

	public static boolean isKFamily() {
		// Only this test looks at the start of the name; the others match anywhere, so one name
		// can fit several families.
		return device().startsWith("k");
	}

	public static boolean isTabletFamily() {
		return device().contains("tablet");
	}

	public static boolean isZeroFamily() {
		return device().contains("zero");
	}

	public static boolean isNobleFamily() {
		return device().contains("noble");
	}

	public static boolean isValleyFamily() {
		return device().contains("valley");
	}

	public static boolean isHeroFamily() {
		return device().contains("hero");
	}

	public static boolean isDeltaModels() {
		return device().contains("delta");
	}

	/** The EXIF orientation value of the picture, 0 when it has none */
	public static int getImageRotation(String path) {
		try {
			// Gives the EXIF orientation code, such as 6, not degrees; degrees() converts it.
			return new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
		} catch (IOException e) {
			Log.e(TAG, "No EXIF in " + path, e);
			// An unreadable file counts as having no orientation.
			return 0;
		}
	}

	/** {width, height} of the picture, read from its bounds alone */
	public static int[] getDimensions(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only the bounds are decoded, so no pixel memory is taken.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		return new int[] {options.outWidth, options.outHeight};
	}

	/** The picture as a Bitmap of width × height, turned upright as its EXIF orientation says */
	public static Bitmap decodeFile(String path, int width, int height) {
		int[] size = getDimensions(path);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		// Doubles the sample size while both halved sides still reach the target: 4000x3000 into
		// 1000x750 stops at 4, which decodes 1000x750.
		while (size[0] / (options.inSampleSize * 2) >= width && size[1] / (options.inSampleSize * 2) >= height) {
			options.inSampleSize *= 2;
		}
		Bitmap decoded = BitmapFactory.decodeFile(path, options);
		// Null when the file cannot be decoded.
		if (decoded == null) return null;
		Matrix matrix = new Matrix();
		// Scales to the exact width and height, then rotates; at 90 or 270 degrees the result is
		// height wide and width tall.
		matrix.postScale((float) width / decoded.getWidth(), (float) height / decoded.getHeight());
		int degrees = degrees(getImageRotation(path));
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
	}

	private static int degrees(int orientation) {
		switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90: return 90;
			case ExifInterface.ORIENTATION_ROTATE_180: return 180;
			case ExifInterface.ORIENTATION_ROTATE_270: return 270;
			// Mirrored orientations and unknown codes get no turn.
			default: return 0;
		}
	}

	/**
	 * Copies a width × height picture into dst, opaque, turned upright for the orientations 3, 6
	 * and 8; for 6 and 8 dst is height pixels wide.
	 */
	public static void copyRGBArray(int[] src, int[] dst, int width, int height, int orientation) {
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Forces alpha to 0xFF whatever the source held.
				int pixel = src[y * width + x] | 0xFF000000;
				switch (orientation) {
					case ExifInterface.ORIENTATION_ROTATE_180:
						// dst keeps width columns, and both axes are mirrored.
						dst[(height - 1 - y) * width + (width - 1 - x)] = pixel;
						break;
					case ExifInterface.ORIENTATION_ROTATE_90:
						// Clockwise quarter turn into a height-wide dst: with width 3 and height
						// 2, the pixel at (0, 0) lands at index 1, the end of row 0.
						dst[x * height + (height - 1 - y)] = pixel;
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						// Counterclockwise: the same (0, 0) pixel lands at index 4, the start of
						// the last row.
						dst[(width - 1 - x) * height + y] = pixel;
						break;
					default:
						dst[y * width + x] = pixel;
						break;
				}
			}
		}
	}

	/** The media store's date taken for the file, or -1 when it has no entry */
	public static long getDateTaken(Context context, String path) {
		// Matches the file by its DATA path through a bound argument, so the path needs no
		// quoting.
		Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] {MediaStore.Images.Media.DATE_TAKEN}, MediaStore.Images.Media.DATA + " = ?",
				new String[] {path}, null);
		if (cursor == null) return -1;
		try {
			// Reads the first match only; the finally block closes the cursor on both paths.
			return cursor.moveToFirst() ? cursor.getLong(0) : -1;
		} finally {
			cursor.close();
		}
	}

	/** Writes the dates, title and size back to the file's media store entry */
	public static void saveImageInfo(Context context, String path, long dateTaken, long modifiedSeconds,
			String title, long size) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
		values.put(MediaStore.Images.Media.DATE_MODIFIED, modifiedSeconds);
		values.put(MediaStore.Images.Media.TITLE, title);
		values.put(MediaStore.Images.Media.SIZE, size);
		// Rows are matched by DATA path; with no entry nothing changes, and the updated-row count
		// is not used.
		context.getContentResolver().update(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values,
				MediaStore.Images.Media.DATA + " = ?", new String[] {path});
	}

	/** Whether the storage request was made before; the first call records that it is made now */
	public static boolean hasPermissionDialogShown(Activity activity) {
		SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		boolean shown = preferences.getBoolean(PERMISSION_DIALOG_SHOWN, false);
		// apply() saves in the background but changes the in-memory value at once, so a second
		// call made right away already returns true.
		if (!shown) preferences.edit().putBoolean(PERMISSION_DIALOG_SHOWN, true).apply();
		return shown;
	}
}
