package com.dordefen.sweep;

import com.dordefen.geometry.Point;

/**
 * The curve runs from (0,0) to (1, 1 - m_fOffsetY*f), with tangent angles blended by f; at f = 0
 * it is the diagonal y = x. Each call overwrites ptInOut and vInOutDir, so an instance must not
 * serve two threads at once.
 */
class HermiteCurveParams {

	Point[] ptInOut = {new Point(), new Point()};			// Points
	Point[] vInOutDir = {new Point(), new Point()};			// Direction vectors both in and out
	float[] m_fAngle = {45, 45};							// Direction angle both in and out
	float[] m_fMod = {1, 1};								// Direction modifier in and out

	float	m_fOffsetY = 0;									// Y vertical offset
	float	m_fPeripheral = 0;								// Peripheral params

	float	m_fMaxDistance = 300;		// Distance at which the full curve deformation applies
	
	void MappingPoint(float t, float fDist, float t1, Point ptResult) {
		//t ... curve parameter 0..1
		//fDist ... distance to the adjacent surface
		//t1  ... relative position on the x axis

		if (fDist < 0) {
			//fDist  ... minus means no adjacent surfaces in this direction
			ptResult.x = t;
			// With no neighbour the mapping is the identity.
			ptResult.y = t;
		} 
		else {
			float f;			
			if(fDist > m_fMaxDistance)
				f = m_fMaxDistance;
			else 
				f = fDist;
		
			// f = min(fDist, m_fMaxDistance) / m_fMaxDistance, reduced away from the centre. For
			// example, fDist 150, max 300, peripheral 0.5 and t1 0.4 give 0.5 * 0.8 = 0.4.
			float ft1 = 1 - m_fPeripheral * t1; //t1 ... relative position on the x axis
			f = f / m_fMaxDistance * ft1;
			
			ptInOut[0].x = 0;
			ptInOut[0].y = 0;
			ptInOut[1].x = 1;
			ptInOut[1].y = 1 - m_fOffsetY*f;
			
			
			// The tangent angle moves from 45° at f = 0 to m_fAngle at f = 1. For example, angle
			// 30 and f 0.4 give 39°.
			float fAngle0 = (float)Math.toRadians(45.0 - (45.0-m_fAngle[0])*f);
			float fAngle1 = (float)Math.toRadians(45.0 - (45.0-m_fAngle[1])*f);

			//Direction vectors from the angles, measured from the x axis
			vInOutDir[0].x = (float) Math.cos(fAngle0);
			vInOutDir[0].y = (float) Math.sin(fAngle0);

			vInOutDir[1].x = (float) Math.cos(fAngle1);
			vInOutDir[1].y = (float) Math.sin(fAngle1);

			HermitePoint(t, ptInOut, vInOutDir, ptResult);
		}
	}

	//same as MappingPoint but we are interested just in .y of the return value.
	float MappingY(float t, float fDist, float t1) {
		// Here t is an x coordinate, not the curve parameter; the parameter is solved from it
		// first.
		float f;
		
		if (fDist < 0) {
			//fDist  ... minus means no adjacent surfaces in this direction
			f = 0;
		} 
		else {
			if(fDist > m_fMaxDistance)
				f = m_fMaxDistance;
			else 
				f = fDist;
			
			float ft1 = 1 - m_fPeripheral * t1; //t1 ... relative position on the x axis
			f = f / m_fMaxDistance * ft1;
			
			ptInOut[0].x = 0;
			ptInOut[0].y = 0;
			ptInOut[1].x = 1;
			ptInOut[1].y = 1 - m_fOffsetY*f;
			
			float fAngle0 = (float)Math.toRadians(45.0 - (45.0-m_fAngle[0])*f);
			float fAngle1 = (float)Math.toRadians(45.0 - (45.0-m_fAngle[1])*f);

			//Direction vectors from the angles, measured from the x axis
			vInOutDir[0].x = (float) Math.cos(fAngle0);
			vInOutDir[0].y = (float) Math.sin(fAngle0);

			vInOutDir[1].x = (float) Math.cos(fAngle1);
			vInOutDir[1].y = (float) Math.sin(fAngle1);

			return Hermite_y_from_x(t, ptInOut, vInOutDir);
		}
		
		// With no neighbour the mapping is the identity, as in MappingPoint.
		return t;
	}
	
	//ptInOut ... start/target point, with vInOutDir ... direction vector. t ... 0 to 1 
	private void HermitePoint(float t, Point[] ptInOut, Point[] vInOutDir,
			Point p) {

		float t_2 = t * t;
		float t_3 = t_2 * t;

		// Cubic Hermite basis with tangents scaled by m_fMod. t = 0 and t = 1 return the two end
		// points.
		p.x = (2.0f * t_3 - 3.0f * t_2 + 1) * ptInOut[0].x
				+ (t_3 - (2.0f * t_2) + t) * vInOutDir[0].x * m_fMod[0]
				+ (-2.0f * t_3 + 3.0f * t_2) * ptInOut[1].x
				+ (t_3 - t_2) * vInOutDir[1].x * m_fMod[1];

		p.y = (2.0f * t_3 - 3.0f * t_2 + 1) * ptInOut[0].y
				+ (t_3 - (2.0f * t_2) + t) * vInOutDir[0].y * m_fMod[0]
				+ (-2.0f * t_3 + 3.0f * t_2) * ptInOut[1].y
				+ (t_3 - t_2) * vInOutDir[1].y * m_fMod[1];
	}

	// Solves the cubic x(t) = x for t, then evaluates y(t)
	private float Hermite_y_from_x(float x, Point[] ptInOut, Point[] vInOutDir) {

		float a = ptInOut[0].x;
		float b = vInOutDir[0].x * m_fMod[0];
		float c = ptInOut[1].x;
		float d = vInOutDir[1].x * m_fMod[1];

		// Turns x(t) - x into the monic cubic t³ + a2 t² + a1 t + a0. With end x at 0 and 1, den =
		// b + d - 2, so x tangents that sum to 2 divide by zero.
		float den = (a * 2.0f + b - c * 2.0f + d);
		float a2 = (a * -3.0f - b * 2.0f + c * 3.0f - d) / den;
		float a1 = b / den;
		float a0 = (a - x) / den;

		// Cardano's form: D < 0 means three real roots; otherwise one real root comes from the two
		// cube roots.
		float Q = (3.0f * a1 - a2 * a2) / 9.0f;
		float R = (9.0f * a2 * a1 - 27.0f * a0 - 2.0f * a2 * a2 * a2) / 54.0f;
		float D = Q * Q * Q + R * R;

		float t = 0;

		if (D < 0) {
			// Adding 4π picks the k = 2 root of the trigonometric form.
			float theta = (float) (Math.acos(R / Math.sqrt(-Q * Q * Q))
					+ 4.0f * Math.PI);

			t = (float) (2.0f * Math.sqrt(-Q) * Math.cos(theta / 3.0) - a2 / 3.0);
		} else {

			float sqrtD = (float) Math.sqrt(D);

			float exp = 1.0f / 3.0f;
			float base = R + sqrtD;
			float fSign = base / Math.abs(base);
			// Math.pow gives NaN for a negative base, so the cube root is taken of |base| and the
			// sign is restored.
			float S = fSign * (float) Math.pow(Math.abs(base), exp);

			base = R - sqrtD;
			fSign = base / Math.abs(base);
			float T = fSign * (float) Math.pow(Math.abs(base), exp);

			t = -a2 / 3.0f + S + T;
		}

		float t_2 = t * t;
		float t_3 = t_2 * t;

		float y = (2.0f * t_3 - 3.0f * t_2 + 1) * ptInOut[0].y
				+ (t_3 - (2.0f * t_2) + t) * vInOutDir[0].y * m_fMod[0]
				+ (-2.0f * t_3 + 3.0f * t_2) * ptInOut[1].y
				+ (t_3 - t_2) * vInOutDir[1].y * m_fMod[1];

		return y;
	}
}
