/*
 * Keeps a camera's view direction within yaw and pitch limits worked out from the sweep's half
 * width and height and the camera's position. Init stores the half extents, and until it runs they
 * are 0. UpdateFrustum turns them into limits in degrees. Test applies move and turn deltas under
 * those limits, and TestLimits pulls the current direction back inside them. Angles are measured
 * from a fixed reference direction, UNIT_X, with the side axis UNIT_Y × UNIT_X.
 */
package com.dordefen.sweep;

import com.dordefen.voo3d.data.Vector3;
import com.dordefen.voo3d.math.VectorMath;
import com.dordefen.voo3d.scenegraph.Camera3D;

class FrustumLimiter {

	private Vector3 m_vCamOrgDir = null;
	private Vector3 m_vCamOrgSide = null;

	/**
	 * Set only by Test: "left" or "right" when the last yaw change was clamped at that limit,
	 * otherwise "none".
	 */
	private String m_strTriggerIntersection = "none";

	/**
	 * A scratch vector reused by Test and TestLimits to build the new direction without allocating
	 * on each call.
	 */
	Vector3 m_vDir = null;

	private float m_fW2 = 0.0f;
	private float m_fH2 = 0.0f;

	/**
	 * Limits in degrees, ±10 until the first UpdateFrustum call replaces them.
	 */
	private float m_fMinAngleX = -10.0f;
	private float m_fMaxAngleX = 10.0f;
	private float m_fMinAngleY = -10.0f;
	private float m_fMaxAngleY = 10.0f;

	public FrustumLimiter() {
		m_vCamOrgDir = VectorMath.UNIT_X;
		m_vCamOrgSide = VectorMath.UNIT_Y.cross(m_vCamOrgDir);

		m_vDir = new Vector3();
	}

	public void Init(Sweep oSweep) {
		m_fW2 = oSweep.m_nWidth / 2.0f;
		m_fH2 = oSweep.m_nHeight / 2.0f;
	}

	public void UpdateFrustum(Camera3D oCamera) {

		// Focal length in pixels, which is half the viewport height over tan(half vertical FOV),
		// where 0.0174532925 converts degrees to radians. For example, with FOV 90, height2 240
		// and width2 320, tan 45° = 1 gives fF = 240, and the half horizontal FOV is atan(320/240)
		// ≈ 0.927 rad.
		float fF = (float) (oCamera.getViewport().getHeight2() / Math.tan((oCamera.getFov() * 0.0174532925f) / 2));
		float fFOV_V_2 = oCamera.getFov() * 0.0174532925f / 2;
		float fFOV_H_2 = (float) Math.atan(oCamera.getViewport().getWidth2() / fF);

		// Each limit is the angle from the reference direction to the border, less the half FOV,
		// converted to degrees (57.295776) and floored at 0. The view edge, not its centre,
		// therefore stops at the border.
		Vector3 vRight = new Vector3(-oCamera.m_ptPos.x, 0, m_fW2 - oCamera.m_ptPos.z);
		m_fMaxAngleY = vRight.getAngle(m_vCamOrgDir, VectorMath.UNIT_Y);
		m_fMaxAngleY = (Math.abs(m_fMaxAngleY) - fFOV_H_2) * 57.295776f;
		m_fMaxAngleY = Math.max(m_fMaxAngleY, 0);

		Vector3 vLeft = new Vector3(-oCamera.m_ptPos.x, 0, -m_fW2 - oCamera.m_ptPos.z);
		m_fMinAngleY = vLeft.getAngle(m_vCamOrgDir, VectorMath.UNIT_Y);
		m_fMinAngleY = (Math.abs(m_fMinAngleY) - fFOV_H_2) * 57.295776f;
		// Negated, so the minimum is ≤ 0 and the maximum is ≥ 0.
		m_fMinAngleY = -Math.max(m_fMinAngleY, 0);

		Vector3 vTop = new Vector3(-oCamera.m_ptPos.x, m_fH2 - oCamera.m_ptPos.y, 0);
		m_fMaxAngleX = vTop.getAngle(m_vCamOrgDir, oCamera.m_vSide);
		m_fMaxAngleX = (Math.abs(m_fMaxAngleX) - fFOV_V_2) * 57.295776f;
		m_fMaxAngleX = Math.max(m_fMaxAngleX, 0);

		Vector3 vBottom = new Vector3(-oCamera.m_ptPos.x, -m_fH2 - oCamera.m_ptPos.y, 0);
		m_fMinAngleX = vBottom.getAngle(m_vCamOrgDir, oCamera.m_vSide);
		m_fMinAngleX = (Math.abs(m_fMinAngleX) - fFOV_V_2) * 57.295776f;
		m_fMinAngleX = -Math.max(m_fMinAngleX, 0);

	}

	/**
	 * A move is applied first because it changes the limits the turn is then clamped against. The
	 * new yaw and pitch are the current angles plus the deltas, clamped. The method returns false
	 * in every case.
	 */
	public boolean Test(Camera3D oCamera, Dordefen oDordefen, float fX, float fY, float fZ, float fAngleX, float fAngleY) {

		if (fX != 0 || fY != 0 || fZ != 0) {
			float fNewX = oCamera.m_ptPos.x + fX;
			boolean bNoTransition = oDordefen.m_aTransitions[Dordefen.REG_TRANSITION_SRC] == null;
			// Moves are applied only beyond oDordefen.m_ptCamPos.x and only if a first transition
			// exists; otherwise they are dropped. The limits depend on position, so they are
			// recomputed after the move.
			if ((fNewX > oDordefen.m_ptCamPos.x) && (!bNoTransition)) {
				oCamera.setPosition(oCamera.m_ptPos.x + fX, oCamera.m_ptPos.y + fY, oCamera.m_ptPos.z + fZ, true);
				UpdateFrustum(oCamera);
			}
		}

		if (fAngleY != 0 || fAngleX != 0) {

			// The direction is rebuilt from the reference each time, so it depends only on the
			// clamped angles and not on the previous direction.
			m_vDir.copy(m_vCamOrgDir);

			float fCurAngleY = oCamera.m_vOut.getAngle(m_vCamOrgDir, VectorMath.UNIT_Y) * 57.295776f;
			float fCurAngleX = oCamera.m_vOut.getAngle(m_vCamOrgDir, oCamera.m_vSide) * 57.295776f;

			m_strTriggerIntersection = "none";

			float fNewAngleY = fCurAngleY + fAngleY;
			if (fNewAngleY < m_fMinAngleY) {
				fNewAngleY = m_fMinAngleY;
				m_strTriggerIntersection = "left";
			}
			else if (fNewAngleY > m_fMaxAngleY) {
				fNewAngleY = m_fMaxAngleY;
				m_strTriggerIntersection = "right";
			}

			float fNewAngleX = fCurAngleX + fAngleX;
			if (fNewAngleX < m_fMinAngleX) {
				fNewAngleX = m_fMinAngleX;
			}
			else if ((fCurAngleX + fAngleX) > m_fMaxAngleX) {
				fNewAngleX = m_fMaxAngleX;
			}

			// Pitch is applied about the fixed side axis before yaw about Y. Swapping the two
			// rotations gives a different direction.
			m_vDir.rotateAxis(-fNewAngleX * 0.0174532925f , m_vCamOrgSide);
			m_vDir.rotateAxis(-fNewAngleY * 0.0174532925f, VectorMath.UNIT_Y);

			oCamera.setDirection(m_vDir.x, m_vDir.y, m_vDir.z, true);
		}

		return false;
	}

	/**
	 * Recomputes the limits for the current position and sets a direction only when yaw or pitch
	 * lies outside them. It returns false in every case.
	 */
	public boolean TestLimits(Camera3D oCamera, Dordefen oDordefen) {

		UpdateFrustum(oCamera);

		float fAngleX = oCamera.m_vOut.getAngle(m_vCamOrgDir, oCamera.m_vSide) * 57.295776f;
		float fAngleY = oCamera.m_vOut.getAngle(m_vCamOrgDir, VectorMath.UNIT_Y) * 57.295776f;

		float fNewAngleX = fAngleX;
		if (fNewAngleX < m_fMinAngleX)
			fNewAngleX = m_fMinAngleX;
		else if (fAngleX > m_fMaxAngleX)
			fNewAngleX = m_fMaxAngleX;

		float fNewAngleY = fAngleY;
		if (fNewAngleY < m_fMinAngleY)
			fNewAngleY = m_fMinAngleY;
		else if (fNewAngleY > m_fMaxAngleY)
			fNewAngleY = m_fMaxAngleY;

		if (fNewAngleX != fAngleX || fNewAngleY != fAngleY) {

			m_vDir.copy(m_vCamOrgDir);

			m_vDir.rotateAxis(-fNewAngleX * 0.0174532925f , m_vCamOrgSide);
			m_vDir.rotateAxis(-fNewAngleY * 0.0174532925f, VectorMath.UNIT_Y);

			oCamera.setDirection(m_vDir.x, m_vDir.y, m_vDir.z, true);
		}

		return false;
	}

	/**
	 * @return the m_strTriggerIntersection
	 */
	public String getTriggerIntersection() {
		return m_strTriggerIntersection;
	}
}
