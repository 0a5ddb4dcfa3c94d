/*
 * Builds a mesh of 21 by 21 points that maps a photo onto a curved surface for OpenGL-style
 * drawing. The constructor sizes the vertex, texture and index arrays, fills the triangle indices
 * once and sets up a distance lookup table. computeMappingGrid then refills the vertex and texture
 * coordinates from two Hermite curves. Points are stored row by row, so point (k, j) has index
 * k*21 + j, which is the numbering the indices use. The values from setAspect and setOrientation
 * are read by computeMappingGrid, so they take effect on its next call.
 */
package com.dordefen.sweep;

import com.dordefen.geometry.Point;

class TextureMappingParams
{
    HermiteCurveParams  m_oHCPHorizontal    = null;
    HermiteCurveParams  m_oHCPVertical      = null;
    int   m_nPointsX        = 0;
    int   m_nPointsY        = 0;
    /**
     * Height over width of the image; the default 1.0 selects the branch for images that are not
     * wider than tall.
     */
    float m_fAspectReciprocal= 1.0f;
    /**
     * computeMappingGrid writes texture coordinates only for orientations 0, 1 and 3 when the
     * image is wider than tall, and 0, 1, 6 and 8 otherwise.
     */
    int   m_nOrientation    = 1; // Exif orientation

    int   m_nVertexCoords   = 0;
    float m_aVertexCoords[] = null;
    int   m_nTexCoords      = 0;
    float m_aTexCoords[]    = null;
    int   m_nIndices        = 0;
    short m_aIndices[]      = null;

    // Temp variables
    //
    float m_fA[]    = null;
    /**
     * Scratch points that MappingPoint fills for each grid point, reused instead of allocating one
     * pair per point.
     */
    Point m_pt1     = null;
    Point m_pt2     = null;

    TextureMappingParams(int nPointsX, int nPointsY)
    {
        int     i, j;
        int     index, nRowVertices;
        short   k, k1;

        m_nPointsX  = nPointsX;
        m_nPointsY  = nPointsY;

        // Initialize Hermite Curve parameters
        //
        m_oHCPHorizontal          = new HermiteCurveParams();
        m_oHCPHorizontal.m_fAngle[0]  = 34.0f;
        m_oHCPHorizontal.m_fAngle[1]  = 45.0f;
        m_oHCPHorizontal.m_fMod[0]    = 1.0f;
        m_oHCPHorizontal.m_fMod[1]    = 0.0f;
        m_oHCPHorizontal.m_fOffsetY   = 0.0f;

        m_oHCPVertical            = new HermiteCurveParams();
        m_oHCPVertical.m_fAngle[0]    = 34.0f;
        m_oHCPVertical.m_fAngle[1]    = 45.0f;
        m_oHCPVertical.m_fMod[0]      = 1.0f;
        m_oHCPVertical.m_fMod[1]      = 0.0f;
        m_oHCPVertical.m_fOffsetY     = 0.0f;

        // Create the texture mapping OpenGL structures
        // Create the new vertices, texture coordinates and indices
        //
        m_nVertexCoords = m_nPointsX * 3 * m_nPointsY;
        m_aVertexCoords = new float[m_nVertexCoords];

        m_nTexCoords    = m_nPointsX * 2 * m_nPointsY;
        m_aTexCoords    = new float[m_nTexCoords];

        // Two triangles of three indices per grid cell; with 21 points per side that is 20*20*2*3
        // = 2400.
        m_nIndices = (m_nPointsX-1) * 3 * (m_nPointsY- 1) * 2;
        m_aIndices = new short[m_nIndices];

        // Calculate the indices
        //
        k = 0;
        // The loops below use fixed counts for 21 points per side, so they fill the index array
        // exactly when nPointsX and nPointsY are 21.
        nRowVertices = 21;
        index = 0;
        for (i = 0; i < 20; i++) 
        {
            k1 = (short)(k + nRowVertices);

            for (j = 0; j < 20; j++) 
            {
                // A cell whose upper left vertex is k+j splits into triangles (k+j+1, k+j, k1+j)
                // and (k1+j, k1+j+1, k+j+1); for the first cell that is (1, 0, 21) and (21, 22,
                // 1). The largest index, 440, fits in a short.
                m_aIndices[index++] = (short)(k+j+1);
                m_aIndices[index++] = (short)(k+j);
                m_aIndices[index++] = (short)(k1+j);

                m_aIndices[index++] = (short)(k1+j);
                m_aIndices[index++] = (short)(k1+j+1);
                m_aIndices[index++] = (short)(k+j+1);
            }

            k = (short)(k+nRowVertices);
        }

        // Create the lookup table
        //
        m_fA    = new float[m_nPointsX];
        // Distance of each row or column from the centre in tenths: indices 0 and 20 give 1.0, and
        // indices 9 and 11 give 0.1.
        for (i = 0; i < nRowVertices; i++)
            m_fA[i]    = 0.1f * Math.abs(i - (nRowVertices >> 1));
        // The centre entry, 0 from the loop, is set to 0.1, equal to its neighbours.
        m_fA[10]  = 0.1f;

        // Allocate temp variables
        //
        m_pt1     = new Point();
        m_pt2     = new Point();
    }

    void setAspect(float fAspect)
    {
        // An aspect of 1.5 stores about 0.667; an aspect of zero gives an infinite reciprocal.
        m_fAspectReciprocal= 1.0f / fAspect;
    }

    void setOrientation(int orientation)
    {
        m_nOrientation = orientation;
    }

    /**
     * intialise vertice and textice coordinates for
     * a mapping grid of static size 20x20
     *
     *  \desc   takes care of the mapping of image shaped texture
     *          onto a cylinder.
     *
     *  \param  fDist - distance passed to the Hermite curve mapping
     *  \param  fCenterX - scale of the vertex coordinates
     *  \param  fCenterY - not used
     */
    void computeMappingGrid(float fDist, float fCenterX, float fCenterY)
    {
        int     j, k;
        float   fSignY, fSignX;
        int     indexV=0, indexT=0;

        for (k = 0; k < m_nPointsX; k++)
        {
            // -1 for rows before index 10 and +1 from 10 on; combined with the distance from m_fA,
            // each point gets a signed offset.
            fSignY = (k != 10) ? (float)(k - 10)/Math.abs(k - 10) : 1.0f;

            for (j = 0; j < m_nPointsY; j++)
            {
                fSignX = (j != 10) ? (float)(j - 10)/Math.abs(j - 10) : 1.0f;

                // Calculate mapping points
                //
                m_oHCPHorizontal.MappingPoint(m_fA[j], fDist, m_fA[k], m_pt1);
                m_oHCPVertical.MappingPoint(m_fA[k], fDist, m_fA[j], m_pt2);

                // Vertice coordinates
                //
                m_aVertexCoords[indexV++] = 0;
                // All vertices lie in the plane x = 0; fCenterX scales the curve heights, with the
                // row side setting y and the column side setting z.
                m_aVertexCoords[indexV++] = -fSignY * fCenterX * m_pt2.y;
                m_aVertexCoords[indexV++] = fSignX * fCenterX * m_pt1.y;

                // Texture coordinates, depending on aspect and Exif orientation
                //
                if (m_fAspectReciprocal < 1.0f)
                {
                    if (m_nOrientation == 1 || m_nOrientation == 0)
                    {
                        // Reduces to 0.5 + 0.5*pt2.x*fSignY / m_fAspectReciprocal for the second
                        // coordinate; with aspect 1.5 and pt2.x*fSignY = 0.2 that is 0.5 +
                        // 0.1/0.667 = 0.65.
                        m_aTexCoords[indexT++] = 0.5f * (1.0f + m_pt1.x * fSignX);
                        m_aTexCoords[indexT++] = (0.5f * (1.0f + m_pt2.x*fSignY) - 0.5f + 0.5f * m_fAspectReciprocal)/m_fAspectReciprocal;
                    }
                    else if (m_nOrientation == 3)
                    {
                        // Orientation 3 negates both curve terms, mirroring the texture on both
                        // axes.
                        m_aTexCoords[indexT++] = 0.5f * (1.0f - m_pt1.x * fSignX);
                        m_aTexCoords[indexT++] = (0.5f * (1.0f - m_pt2.x*fSignY) - 0.5f + 0.5f * m_fAspectReciprocal)/m_fAspectReciprocal;
                    }
                }
                else
                {
                    if (m_nOrientation == 1 || m_nOrientation == 0)
                    {
                        // Reduces to 0.5 + 0.5*pt1.x*fSignX*m_fAspectReciprocal, so the horizontal
                        // range is scaled by the reciprocal while the vertical one uses the full
                        // curve value.
                        m_aTexCoords[indexT++] = (0.5f * (1.0f + m_pt1.x * fSignX) - 0.5f + 0.5f / m_fAspectReciprocal) * m_fAspectReciprocal;
                        m_aTexCoords[indexT++] = 0.5f * (1.0f + m_pt2.x * fSignY);
                    }
                    else if (m_nOrientation == 6)
                    {
                        // Orientations 6 and 8 swap the axes: the row curve drives the first
                        // coordinate and the column curve the second, with opposite signs in the
                        // two cases.
                        m_aTexCoords[indexT++] = 0.5f * (1.0f + m_pt2.x * fSignY);
                        m_aTexCoords[indexT++] = (0.5f * (1.0f - m_pt1.x * fSignX) - 0.5f + 0.5f / m_fAspectReciprocal) * m_fAspectReciprocal;
                    }
                    else if (m_nOrientation == 8)
                    {
                        m_aTexCoords[indexT++] = 0.5f * (1.0f - m_pt2.x * fSignY);
                        m_aTexCoords[indexT++] = (0.5f * (1.0f + m_pt1.x * fSignX) - 0.5f + 0.5f / m_fAspectReciprocal) * m_fAspectReciprocal;
                    }
                }
            }
        }
    }
}
