/*
 * Holds one transition template's numbers: the destination's pose and the two portals, kept in
 * public arrays where index 0 is the front and 1 the rear. TemplateManager fills them from the
 * template file, and clone scales every length for another scene size while the angles stay.
 */
package com.dordefen.sweep;

/**
 * Transition template: where the destination dordefen stands from the origin's camera
 * (m_aPositions[1]; m_aPositions[0] is the origin itself) and the front (0) and rear (1) portals,
 * each by its advance along the camera, its lateral and height offsets, the angle of its normal
 * and its width. Angles are in degrees, positive to the right.
 */
public class Template
{
    /** Pose of a dordefen in a template */
    public static class Position
    {
        public float m_fAngulo;
        public float m_fOffset;
        public float m_fAvance;
        public float m_fAltura;
        public float m_fLateral;
    }

    private final int m_nId;
    /**
     * Both slots are created here, so index 0 exists even though the loader fills only index 1.
     */
    public Position[] m_aPositions = { new Position(), new Position() };
    public float[] m_fAvance = new float[2];
    public float[] m_fLateral = new float[2];
    public float[] m_fAltura = new float[2];
    public float[] m_fAngulo = new float[2];
    public float[] m_fAnchura = new float[2];

    public Template(int nId)
    {
        m_nId = nId;
    }

    public int getId()
    {
        return m_nId;
    }

    /** A template whose destination dordefen turns */
    public boolean isRotation()
    {
        // Exact comparison: any nonzero angle, however small, counts as a rotation.
        return m_aPositions[1].m_fAngulo != 0.0f;
    }

    /** A copy with every length scaled by fFactor; the angles stay */
    public Template clone(float fFactor)
    {
        // The copy keeps the id, and both Position slots and both portals are copied.
        Template oTemplate = new Template(m_nId);
        for (int i = 0; i < 2; i++)
        {
            Position oSrc = m_aPositions[i], oDst = oTemplate.m_aPositions[i];
            oDst.m_fAngulo = oSrc.m_fAngulo;
            // With fFactor 2, an offset of 1.5 becomes 3, while m_fAngulo is copied unchanged.
            oDst.m_fOffset = oSrc.m_fOffset * fFactor;
            oDst.m_fAvance = oSrc.m_fAvance * fFactor;
            oDst.m_fAltura = oSrc.m_fAltura * fFactor;
            oDst.m_fLateral = oSrc.m_fLateral * fFactor;
            oTemplate.m_fAvance[i] = m_fAvance[i] * fFactor;
            oTemplate.m_fLateral[i] = m_fLateral[i] * fFactor;
            oTemplate.m_fAltura[i] = m_fAltura[i] * fFactor;
            oTemplate.m_fAngulo[i] = m_fAngulo[i];
            oTemplate.m_fAnchura[i] = m_fAnchura[i] * fFactor;
        }
        return oTemplate;
    }
}
