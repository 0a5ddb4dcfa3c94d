/*
 * Builds a turn in place from the current Dordefen toward the other end of a given transition.
 * Setup points that transition to start at the current Dordefen, takes its transforms with the
 * ends swapped when it is walked 1 to 0, and sets the start direction to the camera's and the end
 * direction to a limited view direction on the target side, mapped back. It stores the turn as two
 * angle steps: one about the side axis and one about the vertical axis. GetPositionAndDirection
 * moves the position linearly and turns the start direction by both steps scaled by the factor,
 * while factors -1 and 1 give the end pose through m_aTR1[0].
 */
package com.dordefen.sweep;

import com.dordefen.voo3d.data.Vector3;
import com.dordefen.voo3d.math.VectorMath;
import com.dordefen.voo3d.scenegraph.Camera3D;

/**
 * A turn in place from the current Dordefen toward the other Dordefen of a transition, given in that
 * transition's own direction.
 */
public class Rotation extends Transition
{

  /**
   * Setup changes this transition's direction and portals to match the walk from the current
   * Dordefen.
   */
  Transition m_oTransition;
  float m_fTurnDirection;

  public Rotation(Sweep oSweep)
  {
    super(oSweep);
    m_oTransition = null;
    m_nDir = DIR_0_1;
    m_fTurnDirection = 0;
    m_nPortalIn = 0;
    m_nPortalOut = 1;
    m_aTR0 = new Transform[2];
    m_aTR1 = new Transform[2];
  }

  public Rotation()
  {
    this(null);
  }

  public void Setup(Transition oTransition, Dordefen oCurDordefen, Camera3D oCamera, FrustumLimiter oLimiter)
  {
    m_oTransition = oTransition;

    m_aVoovios.clear();
    m_aVoovios.add(oCurDordefen);
    // The index of the other Dordefen; 1 means the transition is walked 0 to 1.
    int index = (oTransition.m_aVoovios.get(0) == oCurDordefen) ? 1 : 0;
    m_aVoovios.add(oTransition.m_aVoovios.get(index));

    oTransition.m_nDir = (index == 1 ? DIR_0_1 : DIR_1_0);
    oTransition.m_nPortalIn = (index == 1 ? 0 : 1);
    oTransition.m_nPortalOut = (index == 1 ? 1 : 0);
    oTransition.ComputeInOut(null);

    // The sign of the rotation angle is flipped when the transition is walked 1 to 0: a positive
    // angle gives 1 for 0 to 1 and -1 for 1 to 0.
    m_fTurnDirection = (oTransition.getRotationAngle() > 0) ? (index == 1 ? 1 : -1) : (index == 1 ? -1 : 1);

    // Walked 1 to 0, the transforms come from the opposite ends and in reverse order.
    m_aTR0[0] = (index == 1 ? oTransition.m_aTR0[0] : oTransition.m_aTR1[1]);
    m_aTR0[1] = (index == 1 ? oTransition.m_aTR0[1] : oTransition.m_aTR1[0]);
    m_aTR1[0] = (index == 1 ? oTransition.m_aTR1[0] : oTransition.m_aTR0[1]);
    m_aTR1[1] = (index == 1 ? oTransition.m_aTR1[1] : oTransition.m_aTR0[0]);

    m_ptIn.copy(oCamera.m_ptPos);
    m_oTransition.GetFinalPosition(m_ptOut);
    // The end point keeps the camera's height, so the turn moves only horizontally.
    m_ptOut.y = m_ptIn.y;

    float fDordefenSizeX = (oCurDordefen.m_nWidth / 2.0f);
    Vector3 ptK;

    m_vInOutDir[0].copy(oCamera.m_vOut);
    float fAng = oTransition.getAngleBetweenPortalNormals();
    if(oTransition.m_nDir == DIR_1_0)
      fAng *= -1.0f;
    float fSign = (fAng / Math.abs(fAng));
    float fSignX = (fSign < 0) ? -1.0f : 1.0f;
    fDordefenSizeX *= fSignX;
    // half the horizontal field of view, in radians
    float r = fSign * oCamera.getFovH() * 0.017453292f / 2.0f;
    // A point half the current Dordefen's width along z, on the side the turn goes, turned back by
    // half the field of view as a candidate end direction.
    ptK = new Vector3(0, 0, fDordefenSizeX);
    Vector3 v0 = VectorMath.sub(ptK, m_ptOut);
    v0.normalize();

    v0.rotateY(-r);
    v0.y = oCamera.m_vOut.y;
    v0.normalize();

    Vector3 v1 = oCamera.m_vOut.clone();
    // The camera direction mirrored in z and mapped by m_aTR0[1] is the other candidate.
    v1.z *= -1.0f;
    m_aTR0[1].m_oR.vectorMult(v1);

    float a0 = oCamera.m_vOut.getAngle(v0, VectorMath.UNIT_Y);
    float a1 = oCamera.m_vOut.getAngle(v1, VectorMath.UNIT_Y);

    // The mirrored direction wins only when both turn the same way about the vertical axis and it
    // turns less.
    Vector3 v = ((a1 * a0) > 0 && Math.abs(a1) < Math.abs(a0)) ? v1 : v0;
    Vector3 j = m_ptOut.clone();
    m_aTR1[0].m_oM.vectorMult(j);
    m_aTR1[0].m_oR.vectorMult(v);

    Camera3D oTempCamera = oCamera.Clone();
    oTempCamera.setPosition(j.x, j.y, j.z, false);
    oTempCamera.setDirection(v.x, v.y, v.z, true);
    // The limiter checks the candidate from the target's position, and its result is mapped back
    // by m_aTR0[1] to become the end direction.
    oLimiter.TestLimits(oTempCamera, null);
    oLimiter.UpdateFrustum(oCamera);

    Vector3 vTemp = oTempCamera.m_vOut;
    m_aTR0[1].m_oR.vectorMult(vTemp);
    v = vTemp;

    m_vInOutDir[1].copy(v);

    m_vSide = m_vInOutDir[0].cross(VectorMath.UNIT_Y);
    ptK = new Vector3(m_vInOutDir[0].x, m_vInOutDir[1].y, m_vInOutDir[0].z);
    ptK.normalize();
    // The vertical part of the turn, measured about the side axis against the start direction
    // given the end's height.
    m_fAngleStepX = m_vInOutDir[0].getAngle(ptK, m_vSide);

    // The horizontal part of the turn, measured about the vertical axis.
    m_fAngleStepY = m_vInOutDir[0].getAngle(m_vInOutDir[1], VectorMath.UNIT_Y);

    // radians to degrees
    m_fD = Math.abs(fAng) * 57.295776f;
  }

  @Override
  public boolean isRotation()
  {
    return true;
  }

  @Override
  public void GetPositionAndDirection(float fFactor, Vector3 ptPos, Vector3 vDir)
  {
    if(fFactor == -1 || fFactor == 1)
    {
      ptPos.copy(m_ptOut);
      m_aTR1[0].m_oM.vectorMult(ptPos);
      vDir.copy(m_vInOutDir[1]);
      m_aTR1[0].m_oR.vectorMult(vDir);
      return;
    }

    // Straight-line interpolation, so factor 0.5 gives the midpoint between start and end.
    ptPos.x = m_ptIn.x + (m_ptOut.x - m_ptIn.x) * fFactor;
    ptPos.y = m_ptIn.y + (m_ptOut.y - m_ptIn.y) * fFactor;
    ptPos.z = m_ptIn.z + (m_ptOut.z - m_ptIn.z) * fFactor;

    vDir.copy(m_vInOutDir[0]);
    vDir.rotateAxis(m_fAngleStepX * fFactor, m_vSide);
    vDir.rotateY(m_fAngleStepY * fFactor);
  }
}
