/*
 * Axis-aligned rectangle stored as origin plus size, with right and bottom derived as x + width
 * and y + height. Setters for left, top and top-left move the origin and keep the size, while
 * setters for right, bottom and bottom-right change the size and keep the origin, so the order of
 * these calls matters.
 */
package com.dordefen.geometry;

public class Rectangle
{
    public float x;
    public float y;
    public float width;
    public float height;

    public Rectangle()
    {
        this(0, 0, 0, 0);
    }

    public Rectangle(float fx, float fy, float fwidth, float fheight)
    {
        x = fx;
        y = fy;
        width = fwidth;
        height = fheight;
    }

    @Override
    public Rectangle clone()
    {
        return new Rectangle(x, y, width, height);
    }

    public boolean containsPoint(Point pt)
    {
        // Edges are inclusive, and a negative width or height makes every point fall outside.
        return (((pt.x >= x) && (pt.x <= (x + width))) && ((pt.y >= y) && (pt.y <= (y + height))));
    }

    public Rectangle union(Rectangle rc)
    {
        float l = Math.min(x, rc.x);
        float t = Math.min(y, rc.y);

        // Example: (0,0,2,2) with (1,1,3,3) gives (0,0,4,4).
        return new Rectangle(l, t, Math.max(getRight(), rc.getRight()) - l, Math.max(getBottom(), rc.getBottom()) - t);
    }

    public void makePoint(Point oPoint)
    {
        // Top-left goes first, so setBottomRight measures from the new origin and the size becomes
        // zero.
        setTopLeft(oPoint);
        setBottomRight(oPoint);
    }

    public void extend(Point oPoint)
    {
        // Right and bottom are saved first, so growing left or up keeps the far edge fixed;
        // (0,0,10,10) extended by (-2,15) becomes (-2,0,12,15).
        float l = x;
        float r = (x + width);
        float t = y;
        float b = (y + height);

        if (oPoint.x < l)
        {
            x = oPoint.x;
            width = r - x;
        }
        if (oPoint.y < t)
        {
            y = oPoint.y;
            height = b - y;
        }
        if (oPoint.x > r)
        {
            width = oPoint.x - x;
        }
        if (oPoint.y > b)
        {
            height = oPoint.y - y;
        }
    }

    public void inflate(float dx, float dy)
    {
        // Grows by dx on both left and right and by dy on both top and bottom; negative values
        // shrink it.
        x -= dx;
        y -= dy;
        width += 2 * dx;
        height += 2 * dy;
    }

    @Override
    public String toString()
    {
        String s;

        s =  "(x=" + Float.toString(x);
        s += ", y=" + Float.toString(y);
        s += ", width=" + Float.toString(width);
        s += ", height=" + Float.toString(height);
        s += ")";

        return s;
    }			

    public void setLeft(float l)
        { x = l; }

    public float getLeft()
        { return x; }

    public void setRight(float r)
        { width = r - x; }

    public float getRight()
        { return (x + width); }

    public void setTop(float t)
        { y = t; }

    public float getTop()
        { return y; }

    public void setBottom(float b)
        { height = b - y; }

    public float getBottom()
        { return (y + height); }

    public void setTopLeft(Point tl)
    {
        x = tl.x;
        y = tl.y;
    }

    public Point getTopLeft()
        { return new Point(x, y); }

    public void setBottomRight(Point br)
    {
        width  = br.x - x;
        height = br.y - y;
    }

    public Point getBottomRight()
        { return new Point(x + width, y + height); }

    public Point getCenter()
    {
        return new Point(x + width / 2, y + height / 2);	
    }
}
