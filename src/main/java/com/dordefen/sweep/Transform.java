/*
 * Keeps a dordefen's placement as two matrices that change together: m_oM takes translations and
 * rotations, while m_oR takes rotations only, so it can turn directions without moving them. Every
 * change left-multiplies, so it acts after what was built before; Init resets both.
 */
package com.dordefen.sweep;

import com.dordefen.voo3d.data.Matrix4;
import com.dordefen.voo3d.data.Vector3;

/**
 * Topology of a dordefen: m_oM is the whole transform from its local space to the global one and
 * m_oR its rotation alone. Each operation is applied after the ones before it.
 */
class Transform
{
    Matrix4 m_oM = new Matrix4();
    Matrix4 m_oR = new Matrix4();

    /** Back to the identity */
    void Init()
    {
        m_oM.identity();
        m_oR.identity();
    }

    void Translate(Vector3 v)
    {
        Matrix4 oT = new Matrix4();
        oT.translation(v.x, v.y, v.z);
        // Only m_oM moves; m_oR stays a pure rotation.
        m_oM.leftMultiply(oT);
    }

    /** Rotates around X, then Y, then Z, by the angles in degrees of vAngles */
    void Rotate(Vector3 vAngles)
    {
        Matrix4 oRot = new Matrix4();
        Matrix4 oAxis = new Matrix4();
        // The product is Rz·Ry·Rx, so a vector meets the X rotation first, then Y, then Z.
        oAxis.rotationZ(vAngles.z);
        oRot.multiply(oAxis);
        oAxis.rotationY(vAngles.y);
        oRot.multiply(oAxis);
        oAxis.rotationX(vAngles.x);
        oRot.multiply(oAxis);
        m_oM.leftMultiply(oRot);
        m_oR.leftMultiply(oRot);
    }

    /** Applies oTransform after this one */
    void TransformWith(Transform oTransform)
    {
        m_oM.leftMultiply(oTransform.m_oM);
        m_oR.leftMultiply(oTransform.m_oR);
    }

    void CopyTo(Transform oDst)
    {
        oDst.m_oM.copy(m_oM);
        oDst.m_oR.copy(m_oR);
    }

    /** Expresses this transform in the local space of oReference */
    void GlobalToLocal(Transform oReference)
    {
        Matrix4 oInv = new Matrix4();
        oInv.copy(oReference.m_oM);
        // Matrix4.inverse leaves a singular reference matrix uninverted.
        oInv.inverse();
        m_oM.leftMultiply(oInv);
        oInv.copy(oReference.m_oR);
        oInv.inverse();
        m_oR.leftMultiply(oInv);
    }
}
