/*
 * Holds the size and offset of a drawing area; the half sizes and the width-to-height ratio are
 * computed on each call rather than stored, so they follow setWidth and setHeight at once.
 */
package com.dordefen.voo3d.view;

import com.dordefen.geometry.Point;

/**
 * Rectangle of the screen that a camera draws into: its size, its halves, its ratio and its
 * offset.
 */
public class Viewport
{
    private int m_nWidth;
    private int m_nHeight;
    /**
     * final fixes the Point object but not its coordinates, which setOffsetX and setOffsetY change
     * in place.
     */
    private final Point m_ptOffset = new Point(0, 0);

    public Viewport(int nWidth, int nHeight)
    {
        m_nWidth = nWidth;
        m_nHeight = nHeight;
    }

    public int getWidth()
    {
        return m_nWidth;
    }

    public int getHeight()
    {
        return m_nHeight;
    }

    public void setWidth(int nWidth)
    {
        m_nWidth = nWidth;
    }

    public void setHeight(int nHeight)
    {
        m_nHeight = nHeight;
    }

    public float getWidth2()
    {
        // Float division keeps odd sizes exact: 321 gives 160.5.
        return m_nWidth / 2.0f;
    }

    public float getHeight2()
    {
        return m_nHeight / 2.0f;
    }

    /** Width over height */
    public float getRatio()
    {
        // 320x240 gives about 1.333; a height of 0 gives infinity or NaN rather than an exception.
        return (float) m_nWidth / (float) m_nHeight;
    }

    public Point getOffset()
    {
        // Returns the live Point, so changes made through it move the viewport's offset.
        return m_ptOffset;
    }

    public float getOffsetX()
    {
        return m_ptOffset.x;
    }

    public float getOffsetY()
    {
        return m_ptOffset.y;
    }

    public void setOffsetX(float fX)
    {
        m_ptOffset.x = fX;
    }

    public void setOffsetY(float fY)
    {
        m_ptOffset.y = fY;
    }
}
