/*
 * Float 2D point and vector used by the geometry classes: the static helpers return new Points,
 * while instance methods such as add, sub, normalize and rotate change this object in place. It
 * also gives distance, dot products, angle, a point-in-polygon test and formatted text.
 */
package com.dordefen.geometry;

import java.text.DecimalFormat;

public class Point
{
    public float x;
    public float y;

    public Point()
    {
        x = 0;
        y = 0;
    }

    public Point(float nx, float ny)
    {
        x = nx;
        y = ny;
    }

    public static Point add(Point pt0, Point pt1)
    {
        return new Point(pt0.x + pt1.x, pt0.y + pt1.y);
    }

    public static Point sub(Point pt0, Point pt1)
    {
        return new Point(pt0.x - pt1.x, pt0.y - pt1.y);
    }

    public static Point scale(Point pt, float s)
    {
        return new Point(pt.x * s, pt.y * s);
    }

    public static Point interpolate(Point v0, Point v1, float factor)
    {
        // The copy keeps v1 unchanged, since sub works in place; factor 0 gives v0 and 1 gives v1,
        // so (0,0) to (4,2) at 0.5 gives (2,1).
        Point v = v1.clone();
        
        v.sub(v0);
        return new Point(v0.x + v.x * factor, v0.y + v.y * factor);            
    }
    
    // Crossing-number test: odd number of edge crossings means inside
    public static boolean pointInPolygon(Point pt, Point[] V)
    {
        // The ray runs from pt toward +x; i0 starts at the last vertex so the closing edge back to
        // V[0] is tested, and an empty array gives false.
        int     cn = 0;
        int     n = V.length;
        int     i0 = n - 1;
        int     i1;
        float   vt;
        
        for (i1 = 0; i1 < n; i0 = i1++)
        {
            // An edge counts only when one end is at or below pt.y and the other strictly above,
            // so a vertex on the ray is not counted twice and the division below never has a zero
            // denominator; vt then locates the crossing, which counts only if it lies right of pt.
            if (((V[i0].y <= pt.y) && (V[i1].y > pt.y))
            || ((V[i0].y > pt.y) && (V[i1].y <= pt.y)))
            {
                vt = (pt.y - V[i0].y) / (V[i1].y - V[i0].y);
                if (pt.x < V[i0].x + vt * (V[i1].x - V[i0].x))
                {
                    ++cn;
                }
            }
        }
        
        return ((cn & 1) == 1);
    }
    
    @Override
    public Point clone()
    {
        return new Point(x, y);
    }

    public void copy(Point pt)
    {
        x = pt.x;
        y = pt.y;
    }

    public void add(Point pt)
    {
            x += pt.x;
            y += pt.y;
    }

    public void sub(Point pt)
    {
            x -= pt.x;
            y -= pt.y;
    }

    public float normalize()
    {
        return normalize(1.0f);
    }

    public float normalize(float length)
    {
        float norm = length();
        // A zero-length vector makes mult infinite and leaves NaN components; the returned value
        // is the length before scaling.
        float mult = length / norm;
        
        x *= mult;
        y *= mult;
        return norm;
    }

    public float length()
    {
        return (float)Math.sqrt(x * x + y * y);
    }

    public float dot(Point pt)
    {
        return x * pt.x + y * pt.y;
    }

    public float dotPerp(Point pt)
    {
        return x * pt.y - y * pt.x;
    }

    /**
     * Angle is in radians; (1,0) goes to (cos, −sin), the opposite turn from Matrix.rotate for the
     * same angle.
     */
    public void rotate(float fAngle)
    {
        Point vW = clone();

        x =   (float)(vW.x * Math.cos(fAngle) + vW.y * Math.sin(fAngle));
        y =   (float)(-vW.x * Math.sin(fAngle) + vW.y * Math.cos(fAngle));
    }

    public float getAngle(Point pt)
    {
        // The dot product is taken directly as the cosine, so the angle is right only for unit
        // vectors; clamping keeps acos from getting rounding past ±1.
        float fCos = x * pt.x + y * pt.y;

        if (fCos > 1.0)
        {
            fCos = 1.0f;
        }
        else
        {
            if (fCos < -1.0)
            {
                fCos = -1.0f;
            }
        }
        return (float)Math.acos(fCos);				
    }

    public float getDistance(Point pt)
    {
        return sub(this, pt).length();
    }

    public void offset(float dx, float dy)
    {
        x += dx;
        y += dy;
    }	

    @Override
    public String toString()
    {
        return toString(2);
    }

    public String toString(int decPlaces)
    {
        DecimalFormat df = new DecimalFormat();

        df.setMaximumFractionDigits(decPlaces);

        return "(" + (df.format(x)) + ", " + (df.format(y)) + ")";
    }	
}
