/*
 * Replacement for the focus-shot engine's natives (library SRIB_FocusShot, device code that can't
 * be had here), as a Robolectric shadow of Engine. It refocuses for real: frame 0 is focused near
 * and frame 1 far, and the depth map (8 bits a pixel, width/2 × height, 128 and above is near)
 * tells near from far for each pixel. Process mode 5 keeps the near pixels sharp, 6 the far ones,
 * and blurs the rest by the lens; 4 takes every pixel from the frame focused on it.
 */
package com.samsung.app.focusshot;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Engine.class)
public class ShadowEngine {
	private static final String TAG = "ShadowEngine";
	private static final int NEAR = 5, FAR = 6, ALL = 4;

	/** One engine instance */
	private static class Instance {
		byte[] depth;
		Map<Integer, Bitmap> frames = new HashMap<Integer, Bitmap>();
	}

	private static final Map<Long, Instance> sInstances = new HashMap<Long, Instance>();
	private static long sLastHandle;

	@Implementation
	protected static synchronized long FocusShotCreate() {
		sInstances.put(++sLastHandle, new Instance());
		return sLastHandle;
	}

	@Implementation
	protected static synchronized int FocusShotInit(long handle, FocusShot.FocalImagePlane outPlane,
			FocusShot.FocalImagePlane depthPlane, int frames, int verbose) {
		Instance instance = sInstances.get(handle);
		if (instance == null || depthPlane == null || depthPlane.ps8PacData == null) return -1;
		instance.depth = depthPlane.ps8PacData;
		return 0;
	}

	/** Decodes a frame (a JPEG) and keeps it by index; -1 when it can't be decoded. */
	@Implementation
	protected static synchronized int FocusShotSetInputFrame(long handle, byte[] data, int length, int width,
			int height, int index, int focalCode) {
		Instance instance = sInstances.get(handle);
		Bitmap frame = data == null ? null : BitmapFactory.decodeByteArray(data, 0, length);
		if (instance == null || frame == null) return -1;
		instance.frames.put(index, frame);
		return 0;
	}

	/** The default lens: a blur radius of one pixel for every 64 of the longer side, at least 2 */
	@Implementation
	protected static int getKernelSize(int height, int width) {
		return Math.max(2, Math.max(width, height) / 64);
	}

	@Implementation
	protected static synchronized int FocusShotProcess(long handle, FocusShot.FocalRunParam runParam, int scaler,
			FocusShot.FocusShotProcImgMode procMode) {
		Instance instance = sInstances.get(handle);
		if (instance == null || !instance.frames.containsKey(0) || !instance.frames.containsKey(1)) return -1;
		int mode = runParam.s32ProcessMode;
		if (mode != NEAR && mode != FAR && mode != ALL) return -2;
		Bitmap near = instance.frames.get(0), far = instance.frames.get(1);
		int width = near.getWidth(), height = near.getHeight();
		int[] nearPixels = pixels(near), farPixels = pixels(far);
		int lens = runParam.sOutFocus == null ? 0 : runParam.sOutFocus.s32Lens;
		int[] blurred = mode == NEAR ? blur(nearPixels, width, height, lens)
				: mode == FAR ? blur(farPixels, width, height, lens) : null;
		int[] result = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int i = y * width + x;
				int d = (width / 2) * y + x / 2;
				boolean isNear = d < instance.depth.length && (instance.depth[d] & 0xff) >= 128;
				if (mode == ALL) result[i] = isNear ? nearPixels[i] : farPixels[i];
				else if (mode == NEAR) result[i] = isNear ? nearPixels[i] : blurred[i];
				else result[i] = isNear ? blurred[i] : farPixels[i];
			}
		}
		Bitmap full = Bitmap.createBitmap(result, width, height, Bitmap.Config.ARGB_8888);
		Bitmap preview = Bitmap.createScaledBitmap(full, procMode.s32DispWidth, procMode.s32DispHeight, true);
		preview.getPixels(procMode.ps32PrevBuf, 0, procMode.s32DispWidth, 0, 0, procMode.s32DispWidth,
				procMode.s32DispHeight);
		if (procMode.s32OpMode == 1 || procMode.s32OpMode == 2) {
			File out = new File(procMode.savePath);
			out.getParentFile().mkdirs();
			try (FileOutputStream stream = new FileOutputStream(out)) {
				full.compress(Bitmap.CompressFormat.JPEG, 95, stream);
			} catch (IOException e) {
				Log.e(TAG, "Can't write " + out, e);
				return -3;
			}
		}
		return 0;
	}

	@Implementation
	protected static synchronized int FocusShotDeInit(long handle) {
		return sInstances.remove(handle) == null ? -1 : 0;
	}

	@Implementation
	protected static int IsFastJpegCodecUsed() {
		return 0;
	}

	@Implementation
	protected static void FocusShotJniVersion() {
		Log.i(TAG, "focus-shot engine replacement");
	}

	private static int[] pixels(Bitmap bitmap) {
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		return pixels;
	}

	/** A box blur of the given radius, across then down */
	private static int[] blur(int[] pixels, int width, int height, int radius) {
		int[] across = new int[pixels.length], down = new int[pixels.length];
		for (int y = 0; y < height; y++) boxLine(pixels, across, y * width, 1, width, radius);
		for (int x = 0; x < width; x++) boxLine(across, down, x, width, height, radius);
		return down;
	}

	/** Averages each pixel of a line with its neighbours within the radius, by running sums */
	private static void boxLine(int[] src, int[] dst, int start, int step, int count, int radius) {
		long[] sum = new long[4];
		int first = 0, last = -1;
		for (int i = 0; i < count; i++) {
			for (; last < Math.min(count - 1, i + radius); last++) add(sum, src[start + (last + 1) * step], 1);
			for (; first < i - radius; first++) add(sum, src[start + first * step], -1);
			int n = last - first + 1;
			dst[start + i * step] = (int) (sum[0] / n) << 24 | (int) (sum[1] / n) << 16 | (int) (sum[2] / n) << 8
					| (int) (sum[3] / n);
		}
	}

	private static void add(long[] sum, int pixel, int sign) {
		sum[0] += sign * (pixel >>> 24);
		sum[1] += sign * ((pixel >> 16) & 0xff);
		sum[2] += sign * ((pixel >> 8) & 0xff);
		sum[3] += sign * (pixel & 0xff);
	}
}
