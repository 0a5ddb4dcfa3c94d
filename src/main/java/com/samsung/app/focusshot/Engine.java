/*
 * Declares the JNI entry points of a native library that is loaded when the class is first
 * initialized. Image planes, run parameters and display settings pass in through FocusShot's
 * nested classes. Each per-instance call takes a long hInstance, the same type that
 * FocusShotCreate returns.
 */
package com.samsung.app.focusshot;

import android.util.Log;

public class Engine {

	static {
		try {
			// Loading in the static initializer binds the library before any native method can
			// run; a caught Exception is only logged under the FocusShot tag, and class
			// initialization still completes.
			System.loadLibrary("SRIB_FocusShot");

		} catch (Exception e) {
			Log.e("FocusShot", "FocusShot Engine load fail");
			e.printStackTrace();
		}
	}

	public static native int FocusShotInit(long hInstance,
			FocusShot.FocalImagePlane FIPlane, FocusShot.FocalImagePlane depthMapPlane,
			int is32NumFrames, int is32VerboseCallback);

	public static native int FocusShotDeInit(long hInstance);

	public static native void FocusShotJniVersion();

	public static native int getKernelSize(int is32ImgHeight,
			int is32ImgWidth);

	public static native int FocusShotProcess(long hInstance,
			FocusShot.FocalRunParam mFRParam, int imaging_scaler,
			FocusShot.FocusShotProcImgMode mFocusShotProc);

	public static native long FocusShotCreate();

	public static native int FocusShotSetInputFrame(long hInstance,
			byte[] baPackedImgPlane, int is32DataLength, int is32ImgWidth,
			int is32ImgHeight, int is32Index, int fCode);

	public static native int IsFastJpegCodecUsed();

}
