/*
 * Vector3 carrying a velocity plus an integer type tag, m_nType, which Zero leaves as it is.
 */
package com.dordefen.voo3d.scenegraph;

import com.dordefen.voo3d.data.Vector3;

/**
 * A velocity of a given type.
 */
public class VelocityVector extends Vector3
{
    public int m_nType;

    /** Stops: all components back to 0 */
    public void Zero()
    {
        reset();
    }
}
