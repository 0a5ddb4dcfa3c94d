/*
 * Holds a 2D affine transform as six floats, mapping (x, y) to (a·x + c·y + tx, b·x + d·y + ty) as
 * transformPoint does. translate, rotate and scale each build a simple matrix and pass it to
 * concat, so each call acts after the transforms already held. invert changes the matrix in place.
 */
package com.dordefen.geometry;

public class Matrix
{
    public float a;
    public float b;
    public float c;
    public float d;
    public float tx;
    public float ty;
    
    public Matrix()
    {
        a  = 1.0f;
        b  = 0.0f;
        c  = 0.0f;
        d  = 1.0f;
        tx = 0.0f;
        ty = 0.0f;
    }

    public Matrix(float _a, float _b, float _c, float _d, float _tx, float _ty)
    {
        a  = _a;
        b  = _b;
        c  = _c;
        d  = _d;
        tx = _tx;
        ty = _ty;
    }

    public void identity()
    {
        a  = 1.0f;
        b  = 0.0f;
        c  = 0.0f;
        d  = 1.0f;
        tx = 0.0f;
        ty = 0.0f;
    }

    @Override
    public Matrix clone()
    {
        return new Matrix(a, b, c, d, tx, ty);
    }

    /**
     * Composes in place so that the result equals applying the old matrix and then M. The copy T
     * is needed because old values are still read after fields are overwritten. Example: from
     * identity, scale(2,2) then translate(1,0) maps (1,1) to (3,2).
     */
    public void concat(Matrix M)
    {
        Matrix T = clone();

        a = M.a * T.a + M.c * T.b;
        b = M.b * T.a + M.d * T.b;

        c = M.a * T.c + M.c * T.d;
        d = M.b * T.c + M.d * T.d;

        tx = M.a * T.tx + M.c * T.ty + M.tx;
        ty = M.b * T.tx + M.d * T.ty + M.ty;
    }

    public void translate(float dx, float dy)
    {
        Matrix oS = new Matrix(1.0f, 0.0f, 0.0f, 1.0f, dx, dy);
        concat(oS);
    }
    
    public void rotate(float angle)
    {
        Matrix oR = new Matrix((float)Math.cos(angle), (float)Math.sin(angle), -(float)Math.sin(angle), (float)Math.cos(angle), 0.0f, 0.0f);        
        concat(oR);
    }
    
    public void scale(float sx, float sy)
    {
        Matrix oS = new Matrix(sx, 0.0f, 0.0f, sy, 0.0f, 0.0f);
        concat(oS);
    }

    public void invert()
    {
        // A singular matrix, where a·d − b·c is 0, makes invdet infinite, so the result holds
        // infinities or NaN.
        float invdet = 1.0f / (a * d - b * c);

        float e00 =  d * invdet;
        float e01 = -b * invdet;
        float e10 = -c * invdet;
        float e11 =  a * invdet;

        a = e00; b = e01;
        c = e10; d = e11;

        float e02 = tx;
        float e12 = ty;

        // The new translation is the old one run through the inverted linear part and negated; a
        // pure translate(3,2) inverts to tx = -3, ty = -2.
        tx = -(a * e02 + c * e12);
        ty = -(b * e02 + d * e12);
    }
    
    public Point transformPoint(Point point)
    {
        Point result = new Point();

        result.x = a * point.x + c * point.y + tx;
        result.y = b * point.x + d * point.y + ty;

        return result;
    }
    
    @Override
    public String toString()
    {
        String s;

        s =  "(a=" + a;
        s += ", b=" + b;
        s += ", c=" + c;
        s += ", d=" + d;
        s += ", tx=" + tx;
        s += ", ty=" + ty;
        s += ")";

        return s;
    }
}
