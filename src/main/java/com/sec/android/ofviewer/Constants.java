/*
 * Holds build flags, processing-mode and image-format codes, and paths on external storage
 * resolved once when the class is initialized. getRGBCacheId maps a mode and focus region to a
 * cache slot.
 */
package com.sec.android.ofviewer;

import android.os.Environment;

public final class Constants {
	/** Use this define to dump SEF files into SEF_DUMP_PATH */
	public static final boolean DUMP_SEF_FILES = false;

	public static final int BACKGROUND = 1;
	public static final int SS_MODE_UNKNOWN		= 0;
	public static final int SS_MODE_OUTFOCUS	= 1;
	public static final int SS_MODE_OUTFOCUSFAST= 2;
	public static final int SS_MODE_REFOCUS		= 3;
	public static final int SS_MODE_ALLINFOCUS	= 4;
	public static final int SS_MODE_OUTFOCUS_GALLERY = 5;
	public static final int SS_MODE_REVERSEFOCUS = 6;
	public static final int FOREGROUND = 0;
	public static final int SS_FORMAT_YUYV422 = 1;
	/**
	 * Matches the value FocalImagePlane.s32ImgFmt uses for the Y format.
	 */
	public static final int SS_FORMAT_Y = 12;
	public static final String TEMP_FILE_PATH = Environment
			.getExternalStorageDirectory() + "/ofs_tmp";
	public static final String SEF_DUMP_PATH =Environment
			.getExternalStorageDirectory()+"/sefdump/";
	public static final int EDIT_TEXT_MAX_LEN = 50;
	public static int getRGBCacheId(int mode, int focusRegion) {
		int cacheId = 0;
		// All-in-focus always gives 0; for any other mode, region 0 gives 1 and region 1 gives 2.
		// Example: mode 1 with region 1 gives 2, and region 5 gives 0.
		if (mode != SS_MODE_ALLINFOCUS) {
			if (focusRegion == 0) {
				cacheId = 1;
			} else if (focusRegion == 1) {
				cacheId = 2;
			}
		}
		return cacheId;
	}
}
