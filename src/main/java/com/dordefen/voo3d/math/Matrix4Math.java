/*
 * Static helpers for 4x4 matrices. multiply returns a new product oA·oB. getInverse rejects
 * near-singular input by returning null, and otherwise builds the inverse from cofactors scaled by
 * the reciprocal determinant. AUX_MATRIX is one shared scratch matrix that callers borrow instead
 * of allocating one.
 */
package com.dordefen.voo3d.math;

import com.dordefen.voo3d.data.Matrix4;

public final class Matrix4Math
{
    /**
     * One instance for the whole program: Vector3.rotateAxis calls axisRotation on it and then
     * vectorMult3x3, so whatever it held before is not kept and a caller must not hold on to it
     * between such calls.
     */
    public static Matrix4 AUX_MATRIX = new Matrix4();
    
    /**
     * Gets multiplication of the matrices oA and oB
     * @param oA first matrix of the multiplication
     * @param oB second matrix of the multiplication
     * @return Matrix - new matrix multiplication result
     */
    public static Matrix4 multiply( Matrix4 oA, Matrix4 oB )
    {
        // Each argument is a row of oA dotted with a column of oB, in row-by-row order. For
        // example, the first is row 0 of oA (e0, e4, e8, e12) times column 0 of oB (e0, e1, e2,
        // e3). Order matters, since swapping oA and oB gives oB·oA. Neither input is written; the
        // result is a new matrix.
        Matrix4 oM = new Matrix4( oA.e0*oB.e0 + oA.e4*oB.e1 + oA.e8*oB.e2 + oA.e12*oB.e3,   // 0
                                  oA.e0*oB.e4 + oA.e4*oB.e5 + oA.e8*oB.e6 + oA.e12*oB.e7,   // 1
                                  oA.e0*oB.e8 + oA.e4*oB.e9 + oA.e8*oB.e10 + oA.e12*oB.e11,   // 2
                                  oA.e0*oB.e12 + oA.e4*oB.e13 + oA.e8*oB.e14 + oA.e12*oB.e15,   // 3
                                  
                                  oA.e1*oB.e0 + oA.e5*oB.e1 + oA.e9*oB.e2 + oA.e13*oB.e3,   // 4
                                  oA.e1*oB.e4 + oA.e5*oB.e5 + oA.e9*oB.e6 + oA.e13*oB.e7,   // 5
                                  oA.e1*oB.e8 + oA.e5*oB.e9 + oA.e9*oB.e10 + oA.e13*oB.e11,   // 6
                                  oA.e1*oB.e12 + oA.e5*oB.e13 + oA.e9*oB.e14 + oA.e13*oB.e15,   // 7
                                  
                                  oA.e2*oB.e0 + oA.e6*oB.e1 + oA.e10*oB.e2 + oA.e14*oB.e3,   // 8
                                  oA.e2*oB.e4 + oA.e6*oB.e5 + oA.e10*oB.e6 + oA.e14*oB.e7,   // 9
                                  oA.e2*oB.e8 + oA.e6*oB.e9 + oA.e10*oB.e10 + oA.e14*oB.e11,   // 10
                                  oA.e2*oB.e12 + oA.e6*oB.e13 + oA.e10*oB.e14 + oA.e14*oB.e15,   // 11
                                  
                                  oA.e3*oB.e0 + oA.e7*oB.e1 + oA.e11*oB.e2 + oA.e15*oB.e3,   // 12
                                  oA.e3*oB.e4 + oA.e7*oB.e5 + oA.e11*oB.e6 + oA.e15*oB.e7,   // 13
                                  oA.e3*oB.e8 + oA.e7*oB.e9 + oA.e11*oB.e10 + oA.e15*oB.e11,   // 14
                                  oA.e3*oB.e12 + oA.e7*oB.e13 + oA.e11*oB.e14 + oA.e15*oB.e15 ); // 15
         
        // Return new matrix
        return oM;
    }
    
    public static Matrix4 getInverse( Matrix4 oM )
    {
        float fDet = oM.det();

        // Anything under 0.001 in magnitude counts as singular, so callers must handle null. A
        // matrix that scales x, y and z by 0.05 with e15 = 1 has determinant 0.000125 and gets
        // null even though an exact inverse exists.
        if( Math.abs(fDet) < 0.001 )
                return null;

        // The reciprocal is taken once so that each of the sixteen entries is a multiplication
        // instead of a division.
        fDet = 1.0f / fDet;
        
        // mRC is row R and column C (eN is row N%4 and column N/4), as the row-by-row constructor
        // below takes them.
        float m00 = oM.e0;
        float m01 = oM.e4;
        float m02 = oM.e8;
        float m03 = oM.e12;
        float m10 = oM.e1;
        float m11 = oM.e5;
        float m12 = oM.e9;
        float m13 = oM.e13;
        float m20 = oM.e2;
        float m21 = oM.e6;
        float m22 = oM.e10;
        float m23 = oM.e14;
        float m30 = oM.e3;
        float m31 = oM.e7;
        float m32 = oM.e11;
        float m33 = oM.e15;

        // Each entry is a 3x3 cofactor built from 2x2 minors, with alternating sign, placed at the
        // transposed position (the adjugate) and scaled by 1/det. The first is the minor of rows
        // 1-3 and columns 1-3, expanded down column 1 through m11, m21 and m31.
        return new Matrix4( ( (m22*m33 - m23*m32)*m11 - (m12*m33 - m13*m32)*m21 + (m12*m23 - m13*m22)*m31 ) * fDet,
                            -( (m22*m33 - m23*m32)*m01 - (m02*m33 - m03*m32)*m21 + (m02*m23 - m03*m22)*m31 ) * fDet,
                            ( (m12*m33 - m13*m32)*m01 - (m02*m33 - m03*m32)*m11 + (m02*m13 - m03*m12)*m31 ) * fDet,
                            -( (m12*m23 - m13*m22)*m01 - (m02*m23 - m03*m22)*m11 + (m02*m13 - m03*m12)*m21 ) * fDet,
                            -( (m22*m33 - m23*m32)*m10 - (m12*m33 - m13*m32)*m20 + (m12*m23 - m13*m22)*m30 ) * fDet,
                            ( (m22*m33 - m23*m32)*m00 - (m02*m33 - m03*m32)*m20 + (m02*m23 - m03*m22)*m30 ) * fDet,
                            -( (m12*m33 - m13*m32)*m00 - (m02*m33 - m03*m32)*m10 + (m02*m13 - m03*m12)*m30 ) * fDet,
                            ( (m12*m23 - m13*m22)*m00 - (m02*m23 - m03*m22)*m10 + (m02*m13 - m03*m12)*m20 ) * fDet,
                            ( (m21*m33 - m23*m31)*m10 - (m11*m33 - m13*m31)*m20 + (m11*m23 - m13*m21)*m30 ) * fDet,
                            -( (m21*m33 - m23*m31)*m00 - (m01*m33 - m03*m31)*m20 + (m01*m23 - m03*m21)*m30 ) * fDet,
                            ( (m11*m33 - m13*m31)*m00 - (m01*m33 - m03*m31)*m10 + (m01*m13 - m03*m11)*m30 ) * fDet,
                            -( (m11*m23 - m13*m21)*m00 - (m01*m23 - m03*m21)*m10 + (m01*m13 - m03*m11)*m20 ) * fDet,
                            -( (m21*m32 - m22*m31)*m10 - (m11*m32 - m12*m31)*m20 + (m11*m22 - m12*m21)*m30 ) * fDet,
                            ( (m21*m32 - m22*m31)*m00 - (m01*m32 - m02*m31)*m20 + (m01*m22 - m02*m21)*m30 ) * fDet,
                            -( (m11*m32 - m12*m31)*m00 - (m01*m32 - m02*m31)*m10 + (m01*m12 - m02*m11)*m30 ) * fDet,
                            ( (m11*m22 - m12*m21)*m00 - (m01*m22 - m02*m21)*m10 + (m01*m12 - m02*m11)*m20 ) * fDet );
    }
}
