/*
 * Stand-in for a GLSurfaceView's GL thread (the phone's renderer host): under Robolectric no
 * surface is ever made, so nothing calls the renderer. This makes the surface, then draws frames
 * with the GL stand-in's GL, letting the main looper run a frame's time before each.
 */
package com.google.android.gles_jni;

import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLSurfaceView;
import android.os.Looper;

import java.time.Duration;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

public final class GLThreadStandIn {
    private static final Duration FRAME = Duration.ofMillis(16);
    private final GLSurfaceView.Renderer mRenderer;
    private final GL10 mGL;

    /** Makes the renderer's surface, width × height */
    public GLThreadStandIn(GLSurfaceView.Renderer renderer, int width, int height) {
        mRenderer = renderer;
        EGL10 egl = (EGL10) EGLContext.getEGL();
        mGL = (GL10) egl.eglCreateContext(egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY), null, EGL10.EGL_NO_CONTEXT,
                null).getGL();
        // The config is null here, where GLSurfaceView's GL thread passes the EGLConfig it chose,
        // and these calls run on the caller's thread rather than on a GL thread of their own.
        renderer.onSurfaceCreated(mGL, null);
        renderer.onSurfaceChanged(mGL, width, height);
    }

    /** Lets the main looper and the background work run a frame's time, then draws a frame */
    public void frame() {
        try {
            Thread.sleep(FRAME.toMillis());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(FRAME);
        mRenderer.onDrawFrame(mGL);
    }

    public void frames(int count) {
        for (int i = 0; i < count; i++) frame();
    }
}
