/*
 * Stand-in for the device's EGL context (the GL renderer is not rebuilt here). It takes the place
 * of android-all's class, whose GL needs native code: getGL() gives a GL that accepts every call,
 * draws nothing and reports success (GL_NO_ERROR, zeros, empty strings).
 */
package com.google.android.gles_jni;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL10Ext;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

public class EGLContextImpl extends EGLContext {
    /**
     * Every context shares this one GL, unlike android-all, where each context builds its own
     * native GL. Calls whose return type is not String, boolean or int get null.
     */
    private static final GL GL_STAND_IN = (GL) Proxy.newProxyInstance(EGLContextImpl.class.getClassLoader(),
            new Class<?>[] {GL10.class, GL10Ext.class, GL11.class, GL11Ext.class, GL11ExtensionPack.class},
            new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) {
                    Class<?> type = method.getReturnType();
                    if (type == String.class) {
                        return "";
                    } else if (type == boolean.class) {
                        return Boolean.TRUE;
                    } else if (type == int.class) {
                        return 0;
                    }
                    return null;
                }
            });

    long mEGLContext;

    public EGLContextImpl(long context) {
        mEGLContext = context;
    }

    @Override
    public GL getGL() {
        return GL_STAND_IN;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EGLContextImpl && ((EGLContextImpl) o).mEGLContext == mEGLContext;
    }

    @Override
    public int hashCode() {
        return (int) mEGLContext;
    }
}
