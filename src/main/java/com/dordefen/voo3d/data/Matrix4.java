/*
 * Holds a 4x4 transform in sixteen public fields laid out in OpenGL's column order, and builds,
 * combines and applies translations, rotations and perspective projections in place. The set,
 * toArray and fromArray helpers convert between row-by-row arguments and that column order.
 * multiply and leftMultiply choose the side a new matrix goes on, which decides whether it acts
 * before or after the current one. inverse relies on android.opengl.Matrix, and all trigonometry
 * takes degrees.
 */
package com.dordefen.voo3d.data;

import android.opengl.Matrix;

import com.dordefen.voo3d.math.Matrix4Math;

/**
 * 4x4 float matrix. eN is row N%4 and column N/4 (column-major, as OpenGL reads it), so e12, e13
 * and e14 hold the translation. Angles are in degrees.
 */
public class Matrix4
{
    public float e0, e1, e2, e3, e4, e5, e6, e7, e8, e9, e10, e11, e12, e13, e14, e15;

    /** The identity matrix */
    public Matrix4()
    {
        identity();
    }

    /** A matrix from its 16 values listed row by row */
    public Matrix4(float n11, float n12, float n13, float n14,
                   float n21, float n22, float n23, float n24,
                   float n31, float n32, float n33, float n34,
                   float n41, float n42, float n43, float n44)
    {
        // n_rc goes to e[(c-1)*4 + (r-1)]: n14, row 1 and column 4, lands in e12, the X
        // translation.
        e0 = n11; e4 = n12; e8 = n13;  e12 = n14;
        e1 = n21; e5 = n22; e9 = n23;  e13 = n24;
        e2 = n31; e6 = n32; e10 = n33; e14 = n34;
        e3 = n41; e7 = n42; e11 = n43; e15 = n44;
    }

    public void identity()
    {
        set(1, 0, 0, 0,
            0, 1, 0, 0,
            0, 0, 1, 0,
            0, 0, 0, 1);
    }

    public void copy(Matrix4 oM)
    {
        e0 = oM.e0; e1 = oM.e1; e2 = oM.e2; e3 = oM.e3;
        e4 = oM.e4; e5 = oM.e5; e6 = oM.e6; e7 = oM.e7;
        e8 = oM.e8; e9 = oM.e9; e10 = oM.e10; e11 = oM.e11;
        e12 = oM.e12; e13 = oM.e13; e14 = oM.e14; e15 = oM.e15;
    }

    /** this = this * oM: oM is applied first, then this */
    public void multiply(Matrix4 oM)
    {
        // Matrix4Math.multiply builds the product, which is then copied field by field into this.
        copy(Matrix4Math.multiply(this, oM));
    }

    /** Multiplies this by oM on the right: this = this * oM */
    public void rightMultiply(Matrix4 oM)
    {
        multiply(oM);
    }

    /** this = oM * this: this is applied first, then oM */
    public void leftMultiply(Matrix4 oM)
    {
        copy(Matrix4Math.multiply(oM, this));
    }

    public float det()
    {
        // Laplace expansion along the first two rows: each 2x2 minor of rows 0 and 1 is multiplied
        // by the complementary minor of rows 2 and 3, with alternating signs; the identity gives
        // 1.
        return (e0 * e5 - e4 * e1) * (e10 * e15 - e14 * e11)
             - (e0 * e9 - e8 * e1) * (e6 * e15 - e14 * e7)
             + (e0 * e13 - e12 * e1) * (e6 * e11 - e10 * e7)
             + (e4 * e9 - e8 * e5) * (e2 * e15 - e14 * e3)
             - (e4 * e13 - e12 * e5) * (e2 * e11 - e10 * e3)
             + (e8 * e13 - e12 * e9) * (e2 * e7 - e6 * e3);
    }

    /** Inverts this matrix in place; a singular matrix is left as it is. */
    public void inverse()
    {
        float[] inv = new float[16];
        // invertM works on the column-major array and returns false for a singular matrix, in
        // which case nothing is copied back.
        if (Matrix.invertM(inv, 0, toArray(this), 0))
            fromArray(inv);
    }

    /** Sets this to a translation */
    public void translation(float fX, float fY, float fZ)
    {
        identity();
        // The translation sits in the last column, e12 to e14.
        e12 = fX;
        e13 = fY;
        e14 = fZ;
    }

    /** Sets this to a rotation of fAngle degrees around the X axis */
    public void rotationX(float fAngle)
    {
        // At 90 degrees c is 0 and s is 1 up to rounding, so the Y axis turns onto Z.
        float c = cos(fAngle), s = sin(fAngle);
        set(1, 0, 0, 0,
            0, c, -s, 0,
            0, s, c, 0,
            0, 0, 0, 1);
    }

    /** Sets this to a rotation of fAngle degrees around the Y axis, as Vector3.rotateY turns */
    public void rotationY(float fAngle)
    {
        // At 90 degrees X turns onto -Z and Z turns onto X.
        float c = cos(fAngle), s = sin(fAngle);
        set(c, 0, s, 0,
            0, 1, 0, 0,
            -s, 0, c, 0,
            0, 0, 0, 1);
    }

    /** Sets this to a rotation of fAngle degrees around the Z axis */
    public void rotationZ(float fAngle)
    {
        // At 90 degrees X turns onto Y.
        float c = cos(fAngle), s = sin(fAngle);
        set(c, -s, 0, 0,
            s, c, 0, 0,
            0, 0, 1, 0,
            0, 0, 0, 1);
    }

    /** Sets this to a rotation of fAngle degrees around vAxis (right-handed) */
    public void axisRotation(Vector3 vAxis, float fAngle)
    {
        Vector3 u = vAxis.clone();
        u.normalize();
        // Rodrigues' form with t = 1 - c; the axis is normalized first, so its length does not
        // change the angle.
        float c = cos(fAngle), s = sin(fAngle), t = 1 - c;
        set(t * u.x * u.x + c, t * u.x * u.y - s * u.z, t * u.x * u.z + s * u.y, 0,
            t * u.x * u.y + s * u.z, t * u.y * u.y + c, t * u.y * u.z - s * u.x, 0,
            t * u.x * u.z - s * u.y, t * u.y * u.z + s * u.x, t * u.z * u.z + c, 0,
            0, 0, 0, 1);
    }

    /** Sets this to a right-handed OpenGL perspective of fFov degrees (vertical) */
    public void perspectiveFieldOfViewRH(float fFov, float fAspect, float fNear, float fFar)
    {
        // f is the cotangent of half the field of view: 90 degrees gives f = 1, and with aspect
        // 4/3 the first entry is 0.75; with near 1 and far 100 the depth terms are about -1.02 and
        // -2.02.
        float f = 1.0f / (float) Math.tan(Math.toRadians(fFov) / 2);
        set(f / fAspect, 0, 0, 0,
            0, f, 0, 0,
            0, 0, (fFar + fNear) / (fNear - fFar), 2 * fFar * fNear / (fNear - fFar),
            0, 0, -1, 0);
    }

    /** v = this * v, as a point (with the translation) */
    public void vectorMult(Vector3 v)
    {
        // Treats v as a point with w = 1 and ignores the bottom row, so no divide by w happens
        // here.
        float x = v.x, y = v.y, z = v.z;
        v.x = e0 * x + e4 * y + e8 * z + e12;
        v.y = e1 * x + e5 * y + e9 * z + e13;
        v.z = e2 * x + e6 * y + e10 * z + e14;
    }

    /** v = this * v, as a direction (the 3x3 part alone) */
    public void vectorMult3x3(Vector3 v)
    {
        // The translation column is left out, so under a pure rotation a direction keeps its
        // length.
        float x = v.x, y = v.y, z = v.z;
        v.x = e0 * x + e4 * y + e8 * z;
        v.y = e1 * x + e5 * y + e9 * z;
        v.z = e2 * x + e6 * y + e10 * z;
    }

    /** Writes the 16 values in OpenGL's (column-major) order */
    public void FillArray(float[] a)
    {
        // a must hold at least 16 floats.
        float[] m = toArray(this);
        System.arraycopy(m, 0, a, 0, 16);
    }

    private void set(float n11, float n12, float n13, float n14,
                     float n21, float n22, float n23, float n24,
                     float n31, float n32, float n33, float n34,
                     float n41, float n42, float n43, float n44)
    {
        // The arguments come row by row; the array is filled column by column.
        fromArray(new float[] {n11, n21, n31, n41, n12, n22, n32, n42,
                               n13, n23, n33, n43, n14, n24, n34, n44});
    }

    private static float[] toArray(Matrix4 m)
    {
        return new float[] {m.e0, m.e1, m.e2, m.e3, m.e4, m.e5, m.e6, m.e7,
                            m.e8, m.e9, m.e10, m.e11, m.e12, m.e13, m.e14, m.e15};
    }

    private void fromArray(float[] m)
    {
        e0 = m[0]; e1 = m[1]; e2 = m[2]; e3 = m[3];
        e4 = m[4]; e5 = m[5]; e6 = m[6]; e7 = m[7];
        e8 = m[8]; e9 = m[9]; e10 = m[10]; e11 = m[11];
        e12 = m[12]; e13 = m[13]; e14 = m[14]; e15 = m[15];
    }

    private static float cos(float fDegrees)
    {
        return (float) Math.cos(Math.toRadians(fDegrees));
    }

    private static float sin(float fDegrees)
    {
        return (float) Math.sin(Math.toRadians(fDegrees));
    }
}
