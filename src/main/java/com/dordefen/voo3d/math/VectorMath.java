/*
 * Collects vector arithmetic that builds new Vector3 results instead of changing its inputs, plus
 * shared constants.
 */
package com.dordefen.voo3d.math;

import com.dordefen.voo3d.data.Vector3;

/**
 * Vector operations that return new vectors and leave their arguments as they are.
 */
public final class VectorMath
{
    /** Shared unit vectors: read them, never change them. */
    public static final Vector3 UNIT_X = new Vector3(1, 0, 0);
    /**
     * final fixes only the reference; the x, y and z fields of these shared vectors are still
     * writable.
     */
    public static final Vector3 UNIT_Y = new Vector3(0, 1, 0);

    /** Values closer to zero than this count as zero. */
    public static final float ZERO_TOLERANCE = 0.0001f;

    private VectorMath()
    {
    }

    public static Vector3 add(Vector3 vA, Vector3 vB)
    {
        // Componentwise: (1, 2, 3) + (4, 5, 6) gives (5, 7, 9) in a new vector.
        return new Vector3(vA.x + vB.x, vA.y + vB.y, vA.z + vB.z);
    }

    public static Vector3 sub(Vector3 vA, Vector3 vB)
    {
        return new Vector3(vA.x - vB.x, vA.y - vB.y, vA.z - vB.z);
    }

    public static Vector3 scale(Vector3 vA, float n)
    {
        return new Vector3(vA.x * n, vA.y * n, vA.z * n);
    }

    /**
     * Dot product of (vA x vB) with vN
     */
    public static float dotPerp(Vector3 vA, Vector3 vB, Vector3 vN)
    {
        // Hands the work to Vector3.dotPerp on vA.
        return vA.dotPerp(vB, vN);
    }
}
