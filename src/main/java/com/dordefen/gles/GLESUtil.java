/*
 * Builds the perspective frustum for the current fixed-function GL matrix from a vertical field of
 * view.
 */
package com.dordefen.gles;

import android.opengl.GLES11;

/**
 * OpenGL ES helpers.
 */
public final class GLESUtil
{
    private GLESUtil()
    {
    }

    /** Sets the current GL matrix to a perspective of fFovY degrees, as gluPerspective does */
    public static void gluPerspective(float fFovY, float fAspect, float fNear, float fFar)
    {
        // Half the near plane's height: 60 degrees at near 1 gives about 0.577, and the half width
        // follows from the aspect.
        float fTop = fNear * (float) Math.tan(Math.toRadians(fFovY) / 2);
        float fRight = fTop * fAspect;
        GLES11.glFrustumf(-fRight, fRight, -fTop, fTop, fNear, fFar);
    }
}
