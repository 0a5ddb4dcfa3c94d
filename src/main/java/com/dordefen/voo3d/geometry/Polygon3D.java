package com.dordefen.voo3d.geometry;

import com.dordefen.voo3d.data.Vector3;
import com.dordefen.voo3d.math.VectorMath;

import java.util.ArrayList;

/** 
 *  Class describing 3D polygon. Polygon is static object. 
 *  The polygon could be oriented in 3D space using the normal vector.
 *  The point and polygon collision detection is provided by this class.
 */
public class Polygon3D
{
    /**
     * Side codes returned by TestPointSide.
     */
    public static int POINT_SIDE_COINCIDE   = 0;
    public static int POINT_SIDE_FRONT = 1;
    public static int POINT_SIDE_BACK       = 2;
    
    public static int RAY_NO_INTERSECTION       = 0;
    public static int RAY_VERTEX_INTERSECTION   = 1;
    public static int RAY_EDGE_INTERSECTION     = 2;
    public static int RAY_INTERIOR_INTERSECTION = 3;
    
    // Polygon ID
    public int m_nId = -1;
    
    /// Normal unit vector of the polygon. Points in the front of the polygon.
    public Vector3 m_vN = null;
    
    /// Parameter of the plane equation defining the polygon's plane
    /// anx + bny + cnz + d = 0
    public float m_fd   = 0;
    
    // Polygon vertices
    public ArrayList<Vertex3D> m_aVertices = null;
    
    // Edges of the polygon
    public ArrayList<Edge3D> m_aEdges = null;
    
    // Edge directions on the polygon. 1 if the edge and the polygon has the same direction
    // and -1 if oposite.
    public ArrayList<Float> m_aEdgeDirs = null;
    
    // Collision point of the last test and its distance from start
    public Vector3 m_ptI = null;
    /**
     * Ray distance t of the last hit. It is 0 after a miss or when the start point is returned.
     */
    public float m_fIDist = 0;
    
    // Flag for the ray crossing
    public boolean m_bCrossed = false;
    
    /**
     * Set only by SetNormal, so they stay null before SetNormal runs. They are horizontal, and
     * they are zero vectors when the normal is vertical.
     */
    public Vector3 m_vSlideDir = null;
    public Vector3 m_vSlidePerpDir = null;
    
    
    /**
     * Constructs new empty polygon3D
     */
    public Polygon3D()
    {
        m_aVertices = new ArrayList<Vertex3D>();
        m_aEdges = new ArrayList<Edge3D>();
        m_aEdgeDirs = new ArrayList<Float>();
        m_vN = new Vector3();
        m_ptI = new Vector3();
    }
    
    /**
     * Adds vertex to this polygon
     * @param oVertex Vertex to add
     */
    public void AddVertex( Vertex3D oVertex )
    {
        m_aVertices.add( oVertex );
    }
    
    /**
     * Adds edge to this polygon
     * @param oEdge Edge to add
     */
    public void AddEdge( Edge3D oEdge, float fEdgeDir )
    {
        m_aEdges.add( oEdge );
        // Only the sign is kept, stored as 1 or -1. A direction of 0 counts as 1.
        m_aEdgeDirs.add( fEdgeDir >= 0 ? 1.0f : -1.0f );
    }
    
    public void SetNormal()
    {
        SetNormal(null);
    }
    
    /**
     * Calculates new polygon normal and caches the calculation.
     */
    public void SetNormal( Vector3 vN )
    {
        // The normal comes from the first three vertices, so at least three are needed. Their
        // winding decides which side is the front. Three collinear vertices give a zero normal.
        if( vN == null )
        {        
            // Prepare two vectors in the plane of the polygon
            Vector3 vA = VectorMath.sub( m_aVertices.get(1), m_aVertices.get(0) );
            Vector3 vB = VectorMath.sub( m_aVertices.get(2), m_aVertices.get(1) );
            m_vN = vA.unitCross(vB);
        }
        else
            m_vN.copy(vN);
        
        // Fix normal vector values
        if( Math.abs( m_vN.x ) < VectorMath.ZERO_TOLERANCE )
            m_vN.x = 0;
        
        // Components near zero are snapped to 0, and normalizing afterwards keeps the normal at
        // unit length.
        if( Math.abs( m_vN.y ) < VectorMath.ZERO_TOLERANCE )
            m_vN.y = 0;
        
        if( Math.abs( m_vN.z ) < VectorMath.ZERO_TOLERANCE )
            m_vN.z = 0;
              
        // Normalise for the case of vector from input parameter
        m_vN.normalize();
        
        // Get new d component
        Vertex3D oVertex = m_aVertices.get( 0 );
        // Chosen so that n·p + d = 0 at vertex 0, e.g. n=(0,1,0) and vertex (0,2,0) give d=-2, and
        // the point (0,5,0) is then at distance 3.
        m_fd = -(  m_vN.x*oVertex.x + m_vN.y*oVertex.y + m_vN.z*oVertex.z );
        
        Vector3 vWorldUp = new Vector3(0,1,0);
        m_vSlideDir = vWorldUp.unitCross(m_vN);
        // For n=(1,0,0) the slide direction is (0,0,-1) and the perpendicular is (1,0,0), the
        // horizontal part of the normal pointing to the front.
        m_vSlidePerpDir = m_vSlideDir.unitCross(vWorldUp);
    }
    
    /**
     * Tests intersection of single point with the polygon's plane.
     * Method determines, if the point is in the front (FRONT), back (BACK)
     * or coincide (COINCIDE) with the plane. 
     * @param pt Tested point
     * @return INT Result test code
     */
    public int TestPointSide( Vector3 pt )
    {
        return TestPointSide(pt,0);
    }
    
    /**
     * Tests the side of the point relative to the polygon's plane shifted by the radius
     * @param pt Tested point
     * @param fR Radius
     * @return int Return continued space side code FRONT, BACK or COINCIDE with the plane
     */
    public int TestPointSide( Vector3 pt, float fR )
    {
        // The plane is shifted by fR along the normal. Distances within ZERO_TOLERANCE of fR count
        // as COINCIDE.
        int nCollision = POINT_SIDE_COINCIDE;

        // Calculate the distance of the point from the plane
        float fDistance = m_vN.dot(pt) + m_fd;
        
        // Determine the side of the point
        if( fDistance > VectorMath.ZERO_TOLERANCE + fR )
            return POINT_SIDE_FRONT;
        else if( fDistance < fR - VectorMath.ZERO_TOLERANCE )
            return POINT_SIDE_BACK;

        return nCollision;
    }
    
    public boolean TestCollision( Vector3 pt0, Vector3 pt1 )
    {
        return TestCollision(pt0,pt1,0);
    }
        
    /**
     * Core collision test intersecting the line with the polygon.
     * Calculates intersection of the line defined by the line starting point, vector and
     * line length. Method then determines if the intersection point lie 
     * inside the polygon's area. If so, collision flag is set and the intersection 
     * point is saved into m_ptI.
     * @param pt0 Start of the line
     * @param pt1 End of the line
     * @param fR Radius of the line
     * @return True if collision detected, false otherwise
     */
    public boolean TestCollision( Vector3 pt0, Vector3 pt1, float fR )
    {
        boolean bIntersection = false;
        
        // Test intersection with the polygon's plane
        int nSide0 = TestPointSide(pt0, fR);
        int nSide1 = TestPointSide(pt1, fR);
       
        // Only a move from front or on-plane to back counts. Moving back to front, or staying on
        // one side, is a miss.
        bIntersection = nSide0 != Polygon3D.POINT_SIDE_BACK && nSide1 == Polygon3D.POINT_SIDE_BACK;
               
        // If intersection not detected, return
        if( !bIntersection )
        {
            // m_ptI becomes null on a miss, so GetSlidePoint must not run until the next hit.
            m_ptI = null;
            m_fIDist = 0;                
            
            return false;
        }
                        
        // Create physical ray Pt0, Pt1
        Vector3 vRay = VectorMath.sub( pt1, pt0 );
        
        // Normalize direction vector and cache its length
        float fLength = vRay.normalize();
        
        // Determine the intersection point with ray's line
        float fD = m_vN.dot(vRay);
        float t = 0;
        // For a ray parallel to the plane, t stays 0 and the hit point is pt0.
        if( Math.abs(fD) > VectorMath.ZERO_TOLERANCE )
            t = -( m_vN.dot(pt0) + m_fd - fR ) / fD;
        
        // If intersection t out of bounds, return start position
        if( t > fLength )
        {
            // This stores the caller's pt0 object itself, not a copy.
            m_ptI = pt0;
            m_fIDist = 0;
            
            return true;
        }
                                
        // Intersection point on the ray
        Vector3 ptI = VectorMath.add( pt0, VectorMath.scale(vRay,t) );

        // Test if the intersection point lay inside the polygon
        int nVertex = m_aVertices.size();
        // j starts at the last vertex so that the first edge wraps from the last vertex to the
        // first.
        int j = -1;
        float fDist = 0;        
        Vector3 u, v;
        for( int i=0; i<nVertex; ++i )
        {            
            // Edge of the polygon
            if( j < 0 )
                j = nVertex - 1;
                        
            u = VectorMath.sub( m_aVertices.get(i), m_aVertices.get(j) );
                    
            // Get intersection point to a vertex vector
            v = VectorMath.sub( ptI, m_aVertices.get(j) );
            
            // Test intersection
            fDist = VectorMath.dotPerp( u, v, m_vN );

            // Inside means not on the negative side of any edge. This holds only for convex
            // polygons wound the same way as the normal. Points exactly on an edge count as
            // inside.
            if( fDist < 0 )
            {
                m_ptI = null;
                m_fIDist = 0;
                
                return false;
            }
            
            // Advance the edge
            j = i;
        }
        
        // Preset length of the collision vector
        float fS = t;
        // The point is backed off along the ray by t or 0.01, whichever is smaller. When t is at
        // most 0.01, the result is pt0 itself.
        if( t > 0.01f )
            fS = 0.01f;
        
        // Fix the intersection point to be inside the polygon - bias the float t by fS
        m_ptI = VectorMath.sub( ptI, VectorMath.scale(vRay, fS) );
        // Stores the unbiased distance, not the backed-off one.
        m_fIDist = t;

        return true;
    }
    
    /**
     * Requires a successful TestCollision and a prior SetNormal. pt1 is projected onto the
     * horizontal slide line through m_ptI, then moved 0.01 to the front side.
     */
    public Vector3 GetSlidePoint( Vector3 pt1 )
    {
        // get the length of the slider vec
        Vector3 vToPt1 = VectorMath.sub(pt1, m_ptI);
        float fSlideLength = vToPt1.dot(m_vSlideDir);
        
        // Get the point with the length on the slide line
        Vector3 ptAux = VectorMath.add(m_ptI, VectorMath.scale(m_vSlideDir,fSlideLength));

        // Move the point by 0.01 along the slide perpendicular direction
        Vector3 ptSlide = VectorMath.add(ptAux, VectorMath.scale(m_vSlidePerpDir,0.01f));
        
        return ptSlide;
    }
}
