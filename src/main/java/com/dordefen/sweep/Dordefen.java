/*
 * Holds one captured view of a sweep: its image as compressed bytes or a decoded Bitmap, a pinhole
 * camera pose whose focal length comes from the vertical field of view, and a Mask that does the
 * actual drawing and mapping-grid updates. Setup comes from CreateDefaultFrontal or clone, then
 * Create (which needs a decoded Bitmap and a current OpenGL context), then draw, and finally
 * Destroy or DestroyWithoutOpenGLContext. Two transition slots, source and destination, link the
 * view to others, and the destination slot decides where the nearest point inside the volume is
 * placed.
 */
package com.dordefen.sweep;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES11;

import com.dordefen.voo3d.data.Matrix4;
import com.dordefen.voo3d.data.Vector3;
import com.dordefen.voo3d.math.VectorMath;

import javax.microedition.khronos.opengles.GL10;

class Dordefen
{

  /**
   * Indices into the two-slot m_aTransitions array.
   */
  public static int
   REG_TRANSITION_SRC = 0,
   REG_TRANSITION_DST = 1;
  
  /**
   * Values for m_nState and m_nTargetState; in this class only the constructor (VOID) and clone
   * (BYTEARRAY) assign them.
   */
  public static int
   STATE_ERROR = -1,
   STATE_VOID = 0,
   STATE_LOADING = 1,
   STATE_BYTEARRAY = 2,
   STATE_DECODING = 3,
   STATE_BITMAPDATA = 4,
   STATE_READY = 5;

  public int m_nId;
  public Sweep m_oSweep;
  
  public int m_nWidth, m_nHeight;
  public int m_nImageWidth, m_nImageHeight;
  public byte[] m_baImage;
  public Bitmap m_bmImage;
  
  public Vector3 m_ptCamPos;
  public Vector3 m_vCamDir;
  public float m_fF;
  public float m_fFOV;

  public Mask m_oMask;
  public Vector3 m_ptNearestInsideVolume;
  
  public Transition[] m_aTransitions;
  
  public int m_nState;
  public int m_nTargetState;
  public int m_nDistance;
  public boolean m_bUseFrontalTextureMapping;
  public float m_fCoordX;
  
  /**
   * Set only when Create had a Bitmap to build the mask from, so Destroy never tears down a mask
   * that was not created.
   */
  public boolean m_bCreated;
  
  public Dordefen(Sweep oSweep) 
  {
    m_nId = -1;
    m_oSweep = oSweep;

    m_nWidth = 0;
    m_nHeight = 0;
    m_nImageWidth = 0;
    m_nImageHeight = 0;
    m_baImage = null;
    m_bmImage = null;
    
    m_ptCamPos = new Vector3();
    m_vCamDir = new Vector3();
    m_fF = 0.0f;
    m_fFOV = 0.0f;

    m_oMask = null;
    m_ptNearestInsideVolume = null;

    m_aTransitions = new Transition[2];
    
    m_nState = STATE_VOID;
    m_nTargetState = STATE_VOID;
    m_nDistance = 0;
    m_bUseFrontalTextureMapping = false;
    m_fCoordX = 0.0f;
    
    m_bCreated = false;
  }

  @Override
  public Dordefen clone()
  {
    // Requires m_oMask and m_ptNearestInsideVolume to be non-null. The copy has no Sweep, no
    // Bitmap and no transitions, shares the byte array, and starts at STATE_BYTEARRAY, so it must
    // decode again before Create does anything.
    Dordefen oDordefen = new Dordefen(null);
    oDordefen.m_nId = m_nId;
    oDordefen.m_nWidth = m_nWidth;
    oDordefen.m_nHeight = m_nHeight;
    oDordefen.m_nImageWidth = m_nImageWidth;
    oDordefen.m_nImageHeight = m_nImageHeight;
    oDordefen.m_baImage = m_baImage;
    oDordefen.m_ptCamPos = m_ptCamPos.clone();
    oDordefen.m_vCamDir = m_vCamDir.clone();
    oDordefen.m_fF = m_fF;
    oDordefen.m_fFOV = m_fFOV;
    oDordefen.m_oMask = m_oMask.clone();
    // Re-point the cloned mask at the copy so it reads the copy's camera, not this one's.
    oDordefen.m_oMask.m_oDordefen = oDordefen;
    oDordefen.m_ptNearestInsideVolume = m_ptNearestInsideVolume.clone();
    oDordefen.m_nState = STATE_BYTEARRAY;
    oDordefen.m_nTargetState = STATE_BYTEARRAY;
    oDordefen.m_bUseFrontalTextureMapping = m_bUseFrontalTextureMapping;
    return oDordefen;
  }
  
  public void CreateDefaultFrontal()
  {
    // EXIF orientations 6 and 8 are rotated by 90 degrees
    boolean bPortrait = m_oSweep.m_nOrientation == 6 || m_oSweep.m_nOrientation == 8;
    int nImageWidth = Sweep.DEFAULT_IMAGE_WIDTH;
    int nImageHeight = Sweep.DEFAULT_IMAGE_HEIGHT;
    if (m_bmImage != null)
    {
      // A portrait orientation swaps the axes: a 3000 by 4000 bitmap under orientation 6 yields
      // width 4000, height 3000.
      nImageWidth = bPortrait? m_bmImage.getHeight() : m_bmImage.getWidth();
      nImageHeight = bPortrait? m_bmImage.getWidth() : m_bmImage.getHeight();
    }
    else if (m_baImage != null)
    {
      BitmapFactory.Options options = new BitmapFactory.Options();
      // Reads only the header into outWidth and outHeight without allocating pixels.
      options.inJustDecodeBounds = true;
      BitmapFactory.decodeByteArray(m_baImage, 0, m_baImage.length, options);
      nImageWidth = bPortrait? options.outHeight : options.outWidth;
      nImageHeight = bPortrait? options.outWidth : options.outHeight;
    }
    // Only the image size comes from the actual picture; the view size always uses the defaults.
    CreateDefaultFrontal(Sweep.DEFAULT_FOV_V, Sweep.DEFAULT_IMAGE_WIDTH, Sweep.DEFAULT_IMAGE_HEIGHT, nImageWidth, nImageHeight);
  }
  
  public void CreateDefaultFrontal(float fFOV, int nWidth, int nHeight, int nImageWidth, int nImageHeight)
  {
    m_nWidth = nWidth;
    m_nHeight = nHeight;
    m_nImageWidth = nImageWidth;
    m_nImageHeight = nImageHeight;
    
    m_fFOV = fFOV;
    // Focal length in pixels is (height/2)/tan(FOV/2), with the constant converting degrees to
    // radians; height 1000 at 90 degrees gives 500.
    m_fF = 0.5f * m_nHeight / (float)Math.tan(m_fFOV*0.017453292f/2.0f);
    // Placing the camera one focal length behind the origin, looking along +x, puts the origin
    // exactly f in front of it.
    m_ptCamPos = new Vector3(-m_fF, 0.0f, 0.0f);
    m_vCamDir = new Vector3(1.0f, 0.0f, 0.0f);
    m_ptNearestInsideVolume = m_ptCamPos.clone();
    
    m_oMask = new Mask(this);
    m_oMask.CreateDefaultFrontal(m_nWidth, m_nHeight, m_nImageWidth, m_nImageHeight);
  }
  
  public void ComputeNearestPointInsideVolume()
  {
    // Position and direction are flattened onto the horizontal xz-plane before use.
    Vector3 ptCamPosP = new Vector3(m_ptCamPos.x, 0.0f, m_ptCamPos.z);
    Vector3 vCamDirP = new Vector3(m_vCamDir.x, 0.0f, m_vCamDir.z);
    vCamDirP.normalize();
    
    if (m_aTransitions[REG_TRANSITION_DST] == null) //frontal
    {
      // Frontal views place the point 0.1 units ahead of the camera along the flattened direction.
      m_ptNearestInsideVolume = VectorMath.add(ptCamPosP, VectorMath.scale(vCamDirP, Math.abs(0.1f)));
    }
    else
    {
      // With a destination transition, the point sits 0.1 units past the centre of that
      // transition's portal at [1][1].
      Portal poPortal = m_aTransitions[REG_TRANSITION_DST].m_aPortals[1][1];
      Vector3 ptPortalCenter = poPortal.m_ptCenter;
      m_ptNearestInsideVolume = VectorMath.add(ptPortalCenter, VectorMath.scale(vCamDirP, 0.1f));
    }
  }
  
  public void Create()
  {
    if (m_bmImage != null)
    {
      m_oMask.Create();
      GLES11.glFlush();
      if (m_bUseFrontalTextureMapping)
        updateMappingGrid(m_ptCamPos, null);
      m_bCreated = true;
    }
  }

  public void Destroy()
  {
    if (m_bCreated)
    {
      m_oMask.Destroy();
      GLES11.glFlush();
      m_bCreated = false;
    }
  }

  /**
   * Used when the OpenGL context is gone, so no GL calls are issued.
   */
  void DestroyWithoutOpenGLContext()
  {
    if (m_bCreated)
    {
      m_oMask.DestroyWithoutOpenGLContext();
      m_bCreated = false;
    }
  }

  public boolean IsTransitionRegistered(Transition oTransition, int nTransitionType)
  {
    return oTransition == m_aTransitions[nTransitionType];
  }
  
  public void RegisterTransition(Transition oTransition, int nTransitionType)
  {
    // Registering replaces whatever held the slot; the same object again is a no-op.
    if (!IsTransitionRegistered(oTransition, nTransitionType))
      m_aTransitions[nTransitionType] = oTransition;    
  }
  
  public void UnRegisterTransition(Transition oTransition)
  {
    // Clears every slot holding this transition, covering one used as both source and destination.
    for (int nTransitionType = 0; nTransitionType < 2; ++nTransitionType)
    {
      if (oTransition == m_aTransitions[nTransitionType])
        m_aTransitions[nTransitionType] = null;
    }
  }

  public void updateMappingGrid(float fDist)
  {
    m_oMask.updateMappingGrid(fDist);
  }

  public void updateMappingGrid(Vector3 ptCamPos, Matrix4 oMInv)
  {
    float fDist = cameraDistanceFromDordefenOrigin(ptCamPos, oMInv);
    m_oMask.updateMappingGrid(fDist);
  }

  /**
   * Signed distance along the view direction: the point is taken into this view's frame by oMInv
   * if given. Camera (-500,0,0), direction (1,0,0), point (0,0,0) gives 500; points behind give
   * negative values.
   */
  public float cameraDistanceFromDordefenOrigin(Vector3 ptCamPos, Matrix4 oMInv)
  {
    Vector3 ptCurPos = ptCamPos.clone();
    if (oMInv != null)
      oMInv.vectorMult(ptCurPos);
    Vector3 ptCurDir = VectorMath.sub(ptCurPos, m_ptCamPos);
    Vector3 ptCamDir = m_vCamDir;
    return ptCurDir.dot(ptCamDir);
  }
  
  public void draw(GL10 gl, float fAlpha)
  {
    draw(gl, fAlpha, null);
  }
  
  public void draw(GL10 gl, float fAlpha, float[] fM)
  {
    // Push and pop keep the optional matrix fM from affecting later drawing.
    GLES11.glPushMatrix();
    if (fM != null)
      GLES11.glMultMatrixf(fM, 0);
    m_oMask.draw(gl, fAlpha);
    GLES11.glPopMatrix();
  }
}
