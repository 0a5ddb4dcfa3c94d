package com.dordefen.sweep;

import com.dordefen.voo3d.data.Vector3;
import com.dordefen.voo3d.math.VectorMath;

class Portal
{
	// the type of the portal
	public static int PORTAL_FRONT = 0;
	public static int PORTAL_REAR = 1;
	public int m_nType;

	// the topology of the portal (vertices and normal and orthonormal basis)
	public Vector3 m_ptV[];
	public Vector3 m_ptCenter;
	public Vector3 m_vN;
	public float m_fd;
	public Vector3 m_vW, m_vH;
	public float m_fW, m_fH;

	// the intersection point
	public Vector3 m_ptI;
	public float m_fIDist;

	// constructor
	public Portal()
	{
		m_nType = PORTAL_FRONT;

		m_vN = new Vector3();
		m_fd = 0.0f;
		m_vW = new Vector3();
		m_vH = new Vector3();
		m_fW = 0.0f;
		m_fH = 0.0f;

		m_ptI = null;
		m_fIDist = 0.0f;

		// The default is a 200 × 200 square in the plane x = 0. V0 is top +z, V1 bottom +z, V2
		// bottom −z and V3 top −z. Width runs from V3 to V0 and height from V3 to V2.
		float w = 100.0f;
		float h = 100.0f;
		m_ptV = new Vector3[4];
		m_ptV[0] = new Vector3(0, h, +w);
		m_ptV[1] = new Vector3(0, -h, +w);
		m_ptV[2] = new Vector3(0, -h, -w);
		m_ptV[3] = new Vector3(0, h, -w);

		ComputeCenter();
	}

	// function used to compute the center point of a portal from its vertices (it's a lame barycenter)
	public void ComputeCenter()
	{
		m_ptCenter = new Vector3();
		for(int j = 0; j < 4; ++j)
			m_ptCenter.add(m_ptV[j]);
		m_ptCenter.scale(0.25f);
	}

	// function used to recompute a portal's topological data from the vertices
	public void Update()
	{
		// the distance between the origin & the plane (useful to compute the distance between a point and a plane using its normal)
		m_fd = -(m_vN.x * m_ptV[0].x + m_vN.y * m_ptV[0].y + m_vN.z * m_ptV[0].z);

		// compute the two main & orthonormal vectors of the plane of the portal
		m_vW = VectorMath.sub(m_ptV[0], m_ptV[3]);
		m_fW = m_vW.normalize();
		m_vH = VectorMath.sub(m_ptV[2], m_ptV[3]);
		m_fH = m_vH.normalize();
	}

	// function to set the portal to a new center (ptCenter)
	public void SetPortalCenter(Vector3 ptCenter)
	{
		Vector3 vTranslation = VectorMath.sub(ptCenter, m_ptCenter);
		m_ptCenter = ptCenter.clone();
		for(int i = 0; i < 4; ++i)
			m_ptV[i].add(vTranslation);
	}

	// function to set the portal to a new normal (vN)
	public void SetPortalNormal(Vector3 vN)
	{
		m_vN = vN.clone();

		// horizontal axis of the portal, perpendicular to vN and to the vertical axis
		Vector3 vI = vN.cross(new Vector3(0,1,0));
		Vector3 vJ = new Vector3(0, 1, 0);

		// some computations to know the new dimensions
		float fScaleI = VectorMath.sub(m_ptV[0], m_ptV[3]).getNorm() / 2;
		float fScaleJ = VectorMath.sub(m_ptV[0], m_ptV[1]).getNorm() / 2;

		Vector3 vI2;
		Vector3 vJ2;

		vI2 = VectorMath.scale(vI, fScaleI);
		vJ2 = VectorMath.scale(vJ, fScaleJ);

		// now we know the new vertices of the portal 
		m_ptV[0] = VectorMath.add(VectorMath.add(m_ptCenter, vI2), vJ2);
		m_ptV[1] = VectorMath.sub(VectorMath.add(m_ptCenter, vI2), vJ2);
		m_ptV[2] = VectorMath.sub(VectorMath.sub(m_ptCenter, vI2), vJ2);
		m_ptV[3] = VectorMath.add(VectorMath.sub(m_ptCenter, vI2), vJ2);

		// we have to update the portal
		Update();
	}

	// function to set the portal to a new width
	public void SetPortalWidth(float fWidth)
	{
		Vector3 vI = VectorMath.sub(m_ptV[0], m_ptV[3]);
		float ww = vI.normalize();
		// Each side moves half the difference. For example, going from width 200 to 300 moves V0
		// and V1 out by 50 and V2 and V3 out by 50 the other way.
		float cd = (fWidth - ww) / 2;
		Vector3 d = VectorMath.scale(vI, cd);
		m_ptV[0].add(d);
		m_ptV[1].add(d);
		m_ptV[2].sub(d);
		m_ptV[3].sub(d);
		Update();
	}

	// function to test if a segment crosses a portal (if the segment is specified as (pt0,pt1))
	public boolean TestGoThrough(Vector3 pt0, Vector3 pt1)
	{
		float fp0 = m_vN.dot(pt0) + m_fd;
		float fp1 = m_vN.dot(pt1) + m_fd;
		// A front portal counts only crossings from the negative side to the positive side. A rear
		// portal counts only the reverse. Everything else returns false, including a segment lying
		// in the plane.
		if(!((fp0 <= 0 && fp1 > 0) || (fp0 < 0 && fp1 >= 0)) || (m_nType != PORTAL_FRONT))
			if(!((fp0 >= 0 && fp1 < 0) || (fp0 > 0 && fp1 <= 0)) || (m_nType != PORTAL_REAR))
				return false;

		// here we know the plane and the segment are intersecting
		// we should now see if the intersection point is ON the portal 

		Vector3 vRay = VectorMath.sub(pt1, pt0);
		// t is the fraction of the segment (0..1) at which it hits the plane. The sign test above
		// keeps the denominator non-zero. m_fIDist stores this fraction, not a distance.
		float t = -(m_vN.dot(pt0) + m_fd) / m_vN.dot(vRay);
		Vector3 ptI = VectorMath.add(pt0, VectorMath.scale(vRay, t));

		// The hit is inside only if it lies on the non-negative side of every edge when measured
		// against m_vN. This depends on the vertex winding matching the normal.
		int nVertex = 4;
		int v0 = nVertex - 1;
		for(int v1 = 0; v1 < nVertex; ++v1)
		{
			Vector3 vSub = VectorMath.sub(m_ptV[v1], m_ptV[v0]);
			Vector3 vSub2 = VectorMath.sub(ptI, m_ptV[v0]);

			float fNorm1 = vSub.getNorm();

			// degenerate edges are skipped
			if(!(fNorm1 < 0.1f))
			{
				float fDotPerp = VectorMath.dotPerp(vSub, vSub2, m_vN);
				if(fDotPerp < 0)
				{
					m_ptI = null;
					m_fIDist = 0;
					return false;
				}
			}
			v0 = v1;
		}

		// if we are here, that means we didn't escape before from the previous for
		// so we know for certain the intersection point is on the portal

		m_ptI = ptI;
		m_fIDist = t;

		return true;
	}

	// function to test if a segment intersects the plane of a portal (where the segment is specified as (pt0,pt1))
	public boolean TestGoAcross(Vector3 pt0, Vector3 pt1)
	{
		// if the two points aren't on a different side of the plane, there is no intersection point
		float d0 = m_vN.dot(pt0) + m_fd;
		float d1 = m_vN.dot(pt1) + m_fd;
		if(!((d0 <= 0 && d1 > 0) || (d0 < 0 && d1 >= 0)) || (m_nType != PORTAL_FRONT))
			if(!((d0 >= 0 && d1 < 0) || (d0 > 0 && d1 <= 0)) || (m_nType != PORTAL_REAR))
				return false;

		// so there is an intersection point with the whole plane of the portal (not just the portal)
		Vector3 vRay = VectorMath.sub(pt1, pt0);
		// Only m_ptI is set here. m_fIDist keeps any earlier value.
		float t = -(m_vN.dot(pt0) + m_fd) / m_vN.dot(vRay);
		Vector3 ptI = VectorMath.add(pt0, VectorMath.scale(vRay, t));
		m_ptI = ptI;

		return true;
	}

	// function to find the nearest point of the surface of the portal to a given point
	public Vector3 FindNearestPoint(Vector3 pt)
	{
		// project the point along the portal's normal vector onto the plane of the portal
		// and see if the projected point is on the portal.  If so, good, we're done!  If not, the nearest point is the portal's center

		float t = -(m_vN.dot(pt) + m_fd);
		Vector3 ptI = VectorMath.add(pt, VectorMath.scale(m_vN, t));

		boolean bOK = true;

		int nVertex = 4;
		int v0 = nVertex - 1;
		for(int v1 = 0; v1 < nVertex && bOK; ++v1)
		{
			Vector3 vSub = VectorMath.sub(m_ptV[v1], m_ptV[v0]);
			Vector3 vSub2 = VectorMath.sub(ptI, m_ptV[v0]);

			float fNorm1 = vSub.getNorm();

			// degenerate edges are skipped
			if(!(fNorm1 < 0.1f))
			{
				float fDotPerp = VectorMath.dotPerp(vSub, vSub2, m_vN);
				if(fDotPerp < 0)
					bOK = false;
			}

			v0 = v1;
		}

		// if found out the nearest point was not on the surface, then return the center of the portal
		if(!bOK)
			ptI = m_ptCenter;

		return ptI;
	}
}
