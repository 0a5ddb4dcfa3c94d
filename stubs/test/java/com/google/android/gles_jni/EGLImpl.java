/*
 * Stand-in for the device's EGL (the GL renderer is not rebuilt here). It takes the place of
 * android-all's com.google.android.gles_jni.EGLImpl, whose natives don't load on the JVM: every
 * call reports success, configs and surfaces are empty handles, and contexts give a GL that
 * accepts every call. Frames drawn through it come out blank.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class EGLImpl implements EGL10 {
    private EGLContext mCurrentContext = EGL_NO_CONTEXT;
    private EGLDisplay mCurrentDisplay = EGL_NO_DISPLAY;
    private EGLSurface mCurrentSurface = EGL_NO_SURFACE;

    /**
     * attribList is ignored and every slot up to configSize gets a new config, whereas the
     * device's EGL returns only the configs that match the attributes.
     */
    public boolean eglChooseConfig(EGLDisplay display, int[] attribList, EGLConfig[] configs, int configSize,
                                   int[] numConfig) {
        if (configs != null) {
            for (int i = 0; i < configSize && i < configs.length; i++) {
                configs[i] = new EGLConfigImpl(i + 1);
            }
        }
        if (numConfig != null) {
            numConfig[0] = configs == null ? 1 : Math.min(configSize, configs.length);
        }
        return true;
    }

    public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object nativePixmap) {
        return true;
    }

    public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext shareContext,
                                       int[] attribList) {
        return new EGLContextImpl(1);
    }

    public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribList) {
        return new EGLSurfaceImpl(1);
    }

    public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object nativePixmap,
                                             int[] attribList) {
        return new EGLSurfaceImpl(1);
    }

    public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object nativeWindow,
                                             int[] attribList) {
        return new EGLSurfaceImpl(1);
    }

    public boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
        return true;
    }

    public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        return true;
    }

    public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
        value[0] = 0;
        return true;
    }

    public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int configSize, int[] numConfig) {
        return eglChooseConfig(display, null, configs, configSize, numConfig);
    }

    public EGLContext eglGetCurrentContext() {
        return mCurrentContext;
    }

    public EGLDisplay eglGetCurrentDisplay() {
        return mCurrentDisplay;
    }

    /**
     * readdraw is ignored and the draw surface from eglMakeCurrent always comes back; the device's
     * EGL returns the read surface when asked for EGL_READ.
     */
    public EGLSurface eglGetCurrentSurface(int readdraw) {
        return mCurrentSurface;
    }

    public EGLDisplay eglGetDisplay(Object nativeDisplay) {
        return new EGLDisplayImpl(1);
    }

    /**
     * Always EGL_SUCCESS, even after a call with bad handles, unlike the device's EGL, which
     * reports the last error.
     */
    public int eglGetError() {
        return EGL_SUCCESS;
    }

    public boolean eglInitialize(EGLDisplay display, int[] majorMinor) {
        if (majorMinor != null && majorMinor.length >= 2) {
            majorMinor[0] = 1;
            majorMinor[1] = 0;
        }
        return true;
    }

    public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
        mCurrentDisplay = display;
        mCurrentSurface = draw;
        mCurrentContext = context;
        return true;
    }

    public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) {
        value[0] = 0;
        return true;
    }

    public String eglQueryString(EGLDisplay display, int name) {
        return "";
    }

    public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) {
        value[0] = 0;
        return true;
    }

    public boolean eglReleaseThread() {
        return true;
    }

    public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        return true;
    }

    public boolean eglTerminate(EGLDisplay display) {
        return true;
    }

    public boolean eglWaitGL() {
        return true;
    }

    public boolean eglWaitNative(int engine, Object bindTarget) {
        return true;
    }
}
