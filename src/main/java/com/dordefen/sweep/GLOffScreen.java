/*
 * Renders into an offscreen EGL pbuffer and copies each frame into a reused ARGB_8888 Bitmap. The
 * constructor sets up the display, config, context and surface, and records the name of the
 * creating thread. setRenderer, post and getBitmap act only when called from a thread with that
 * name, and they make the context current first. The intended order is construct, setRenderer
 * (which runs onInit), getBitmap once per frame, then dispose.
 */
package com.dordefen.sweep;

import android.graphics.Bitmap;
import android.opengl.GLES11;
import android.util.Log;

import java.nio.Buffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

public class GLOffScreen {

	final static String TAG = "GLOffScreen";
	/**
	 * When true, chooseConfig logs the attributes of every matching config.
	 */
	final static boolean LIST_CONFIGS = false;

	public interface Renderer {
		public void onInit(GL10 gl, EGLConfig config);
		public void onDrawFrame(GL10 gl);
	}

	Renderer mRenderer;

	EGLConfig[] mEGLConfigs;
	int mWidth, mHeight;
	Bitmap mBitmap;
	/**
	 * Holds width × height ints, one per RGBA pixel, and is reused by every getBitmap call.
	 */
	IntBuffer intBuffer;

	EGL10 mEGL;
	EGLDisplay mEGLDisplay;
	EGLConfig mEGLConfig;
	EGLContext mEGLContext;
	EGLSurface mEGLSurface;
	/**
	 * The owner is compared by thread name, not by thread identity.
	 */
	String mThreadOwner;

	public GLOffScreen(int width, int height) {
		mWidth = width;
		mHeight = height;

		mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
		intBuffer = IntBuffer.allocate(width * height);

		int[] version = new int[2];
		// The pbuffer size is set by EGL_WIDTH and EGL_HEIGHT, and the list ends with EGL_NONE.
		int[] attribList = new int[] {EGL10.EGL_WIDTH, mWidth,EGL10.EGL_HEIGHT, mHeight,// REQUIRED!
		EGL10.EGL_NONE };

		mEGL = (EGL10) javax.microedition.khronos.egl.EGLContext.getEGL();
		mEGLDisplay = mEGL.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		mEGL.eglInitialize(mEGLDisplay, version);
		mEGLConfig = chooseConfig();
		// If no config matches, the context, surface and owner stay null. Because a thread name
		// never equals null, setRenderer, post and getBitmap then only log an error.
		if (mEGLConfig != null) {
			mEGLContext = mEGL.eglCreateContext(mEGLDisplay, mEGLConfig, EGL10.EGL_NO_CONTEXT,null);
			mEGLSurface = mEGL.eglCreatePbufferSurface(mEGLDisplay, mEGLConfig, attribList);
			mThreadOwner = Thread.currentThread().getName();
		}
	}

	/**
	 * Unbinds the context before destroying the surface and context. It then resets the handles to
	 * the EGL_NO_* values and sets mEGL to null, so a second call skips all EGL work.
	 */
	public void dispose() {
		if (mBitmap != null)
			mBitmap.recycle();

		mBitmap = null;
		intBuffer = null;

		if (mEGL != null) {
			if (mEGLDisplay != EGL10.EGL_NO_DISPLAY) {
				mEGL.eglMakeCurrent(mEGLDisplay, EGL10.EGL_NO_SURFACE,	EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
				if (mEGLSurface != null && mEGLSurface != EGL10.EGL_NO_SURFACE)
					mEGL.eglDestroySurface(mEGLDisplay, mEGLSurface);
				if (mEGLContext != null && mEGLContext != EGL10.EGL_NO_CONTEXT)
					mEGL.eglDestroyContext(mEGLDisplay, mEGLContext);
			}
			mEGLContext = EGL10.EGL_NO_CONTEXT;
			mEGLSurface = EGL10.EGL_NO_SURFACE;
			mEGLDisplay = EGL10.EGL_NO_DISPLAY;
			mEGL = null;
		}
	}

	/**
	 * The renderer is stored even when the thread check fails. In that case getBitmap later passes
	 * its null check although onInit never ran.
	 */
	public void setRenderer(Renderer renderer) {
		mRenderer = renderer;
		if (!Thread.currentThread().getName().equals(mThreadOwner)) {
			Log.e(TAG, "setRenderer: This thread does not own the OpenGL context.");
		} else {
			mEGL.eglMakeCurrent(mEGLDisplay, mEGLSurface, mEGLSurface, mEGLContext);
			GL10 oGL10 = (GL10) mEGLContext.getGL();
			mRenderer.onInit(oGL10, mEGLConfig);
		}
	}

	/**
	 * Runs r at once on the calling thread with the context current; nothing is queued.
	 */
	public void post(Runnable r) {
		if (!Thread.currentThread().getName().equals(mThreadOwner)) {
			Log.e(TAG, "post: This thread does not own the OpenGL context.");
		} else {
			mEGL.eglMakeCurrent(mEGLDisplay, mEGLSurface, mEGLSurface, mEGLContext);
			r.run();
		}
	}

	/**
	 * Returns the same Bitmap instance on every call, and the next call overwrites its pixels. It
	 * returns null when no renderer is set or when called from the wrong thread.
	 */
	public Bitmap getBitmap() {
		if (mRenderer == null) {
			Log.e(TAG, "getBitmap: Renderer was not set.");
			return null;
		}
		if (!Thread.currentThread().getName().equals(mThreadOwner)) {
			Log.e(TAG, "getBitmap: This thread does not own the OpenGL context.");
			return null;
		}
		// The context is made current again because another context may have been bound on this
		// thread since the last call.
		mEGL.eglMakeCurrent(mEGLDisplay, mEGLSurface, mEGLSurface, mEGLContext);

		GL10 oGL10 = (GL10)mEGLContext.getGL();

		// Render the frame
		mRenderer.onDrawFrame(oGL10);
		// Define the pixels offset that is also the read offset
		((Buffer) intBuffer).position(0);
		// Read the pixels
		GLES11.glReadPixels(0, 0, mWidth, mHeight, GLES11.GL_RGBA,GLES11.GL_UNSIGNED_BYTE, intBuffer);
		// Set the pixels to bitmap
		mBitmap.copyPixelsFromBuffer(intBuffer);

		return mBitmap;
	}

	/**
	 * Calls eglChooseConfig twice: first with a null array to get the count, then to fill an array
	 * of that size. It takes the first match, or returns null when there are none.
	 */
	private EGLConfig chooseConfig() {
		EGLConfig r = null;

		int[] attribList = new int[] {
			EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PBUFFER_BIT,
			EGL10.EGL_DEPTH_SIZE, 8,
			EGL10.EGL_STENCIL_SIZE, 0,
			EGL10.EGL_RED_SIZE, 8,
			EGL10.EGL_GREEN_SIZE, 8,
			EGL10.EGL_BLUE_SIZE, 8,
			EGL10.EGL_ALPHA_SIZE, 8,
			EGL10.EGL_NONE
		};

		int[] numConfig = new int[1];

		mEGL.eglChooseConfig(mEGLDisplay, attribList, null, 0, numConfig);

		int configSize = numConfig[0];
		if (configSize > 0) {
			mEGLConfigs = new EGLConfig[configSize];
			mEGL.eglChooseConfig(mEGLDisplay, attribList, mEGLConfigs,configSize, numConfig);
			r = mEGLConfigs[0];
			if (LIST_CONFIGS) {
				listConfig();
			}
		}

		return r;
	}

	private void listConfig() {
		Log.i(TAG, "Config List {");

		for (EGLConfig config : mEGLConfigs) {
			int d, s, r, g, b, a;
			// Expand on this logic to dump other attributes
			d = getConfigAttrib(config, EGL10.EGL_DEPTH_SIZE);
			s = getConfigAttrib(config, EGL10.EGL_STENCIL_SIZE);
			r = getConfigAttrib(config, EGL10.EGL_RED_SIZE);
			g = getConfigAttrib(config, EGL10.EGL_GREEN_SIZE);
			b = getConfigAttrib(config, EGL10.EGL_BLUE_SIZE);
			a = getConfigAttrib(config, EGL10.EGL_ALPHA_SIZE);
			Log.i(TAG, "    <d,s,r,g,b,a> = <" + d + "," + s + "," + r + "," + g + "," + b + "," + a + ">");
		}

		Log.i(TAG, "}");
	}

	/**
	 * Returns 0 when the attribute query fails.
	 */
	private int getConfigAttrib(EGLConfig config, int attribute) {
		int[] value = new int[1];
		return mEGL.eglGetConfigAttrib(mEGLDisplay, config, attribute, value) ? value[0] : 0;
	}
}
