package com.dordefen.sweep;

import android.graphics.Bitmap;
import android.opengl.GLES11;
import android.os.Handler;

import com.dordefen.gles.GLESUtil;
import com.dordefen.voo3d.data.Matrix4;
import com.dordefen.voo3d.data.Vector3;
import com.dordefen.voo3d.math.VectorMath;
import com.dordefen.voo3d.scenegraph.Camera3D;
import com.dordefen.voo3d.view.Viewport;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * A class for creating sweep imagery <i>offscreen</i>.<br>
 * Returns to the caller rendered frames of the current Dordefen; while a transition is underway,
 * the two Voovios involved in it are drawn and blended.
 * 
 */
public final class SweepOffScreen implements GLOffScreen.Renderer {
	
	/** Horizontal texture mapping direction */
	public final static int TEXTURE_MAPPING_HORIZONTAL 	= 0;
	
	/** Vertical texture mapping direction */
	public final static int TEXTURE_MAPPING_VERTICAL 	= 1;
	
	/** Size of the image */
	private int m_nWidth = 0, m_nHeight = 0;
	
	/**  Handler used to periodically run the resource manager loop */
	private Handler m_oHandler = null;
	
	/**  Here be the OpenGL ES surface */
	private GLOffScreen m_oGLOffScreen = null;
	
	/**  A resource manager loading sweeps and voovios */
	private boolean m_bResourceManagerInherited = false;
	private ResourceManager m_oResourceManager = null;
	
	/**  Runnables driving the resource manager loop */
	private Runnable m_oRMLIntervalRunnable = null;
	private Runnable m_oRMLTaskRunnable = null;
	
	/** The collection of voovios */
	Sweep m_oSweep = null;
	
	/** The current dordefen being processed */
	Dordefen m_oCurDordefen = null;
	
	/** The previously current dordefen */
	private Dordefen m_oPrevDordefen = null;
	
	/** The object in charge of limiting camera displacement */
	private FrustumLimiter m_oLimiter = null;
	
	/** The camera */
	Camera3D m_oCamera = null;

	/** The normalized direction of movement */
	Vector3 m_vMovementDir = null;
	
	/** An object which represents the <i>currently ongoing</i> transition (between two voovios), 
	 * if any (i.e. if <code>null</code>, there is no transition currently under way) */
	private Transition m_oTransition = null;
	
	/** The transition's two transition matrices (as float arrays) */
	private float[][] m_fTransitionMatrices = null;
	
	/** The transition's inverse matrices */
	private Matrix4[] m_aTMInv = null;
	
	/** The <i>accumulated distance</i> we have transitioned between the two linked voovios */
	private float m_fTransitionAccumD = 0;

	/** The normalized transition factor in <code>[0, 1]</code>, i.e. the amount in percent we have transitioned 
	 * between the two linked voovios */
	private float m_fTransitionFactor = 0;

	/** The direction of autodrive (i.e. at a portal); range <code>[-1.0, 1.0]</code> */
	private float m_fAutodriveDirection = 0.0f;
	
	/** Autodrive velocity forward, in units per second */ 
	private float m_fAutodriveVelocityForward = 100.0f;
	
	/** Autodrive velocity sideward, in units per second */ 
	private float m_fAutodriveVelocitySideward = 200.0f;

	/** The texture mapping parameters */
	private TextureMappingParams m_oTextureMappingParams = null;
	
	/** Camera's last position */
	private Vector3 m_ptCamLastPos = null;
	
	/** Transitions across which a left or right turn is initiated */
	private Transition m_oTurnTransitionR = null, m_oTurnTransitionL = null;
	
	/** An object to make rotation across turn transitions */
	private Rotation m_oRotation = null;
	
	/** Reusable auxiliary point objects */
	private Vector3 m_pt0 = null, m_pt1 = null;
	
	/** Some reusable auxiliary memory */
	private Matrix4 m_oTempMatrix = null;
	private Vector3 m_ptPos = null, m_vDir = null;
	
	/** The frame period in milliseconds */
	private int m_nFramePeriod_ms = 50;
	
	/** The last frame flag (0: produce frames, 1: produce last frame, >1: end) */
	private int m_nLastFrame = 0;
	
	/**
	 * Creates an OpenGL offscreen surface to draw sweep imagery to.
	 * 
	 * @param width The width of the surface to create
	 * @param height The height of the surface to create
	 * @param frameRate The framerate (SweepOffScreen internal time steps) currently used
	 * @param oResourceManager An optional resource manager; if omitted, a resource manager will be created
	 */
	public SweepOffScreen(int width, int height, int frameRate, ResourceManager oResourceManager) {
		
		// Set the viewport surface size
		setSize(width, height);
		
		// Set the internal framerate
		m_nFramePeriod_ms = Math.round(1000.0f / frameRate);
		
		// Go ahead and initialize
		init(oResourceManager);
		
	}
	
	/**
	 * Creates an OpenGL offscreen surface to draw sweep imagery to.<br />
	 * A new resource manager is created.
	 * 
	 * @param width The width of the surface to create
	 * @param height The height of the surface to create
	 * @param frameRate The framerate (SweepOffScreen internal time steps) currently used
	 */
	public SweepOffScreen(int width, int height, int frameRate) {
		this(width, height, frameRate, null);
	}
	
	/** Initializes the object */
	public void init(ResourceManager oResourceManager) {
		
		// Initialize handler
		m_oHandler = new Handler();
		
		// Initialize offscreen OpenGL
		m_oGLOffScreen = new GLOffScreen(m_nWidth, m_nHeight);
		m_oGLOffScreen.setRenderer(this);
		
		// Initialize resource manager
		m_bResourceManagerInherited = (oResourceManager != null);
		m_oResourceManager = (oResourceManager == null) ? new ResourceManager() : oResourceManager;
		// A passed-in manager loses any listener it had.
		m_oResourceManager.setListener(null);
		m_oRMLTaskRunnable = new Runnable() {
			public void run() {
				m_oResourceManager.loop();
			}
		};
		m_oRMLIntervalRunnable = new Runnable() {
			public void run() {
				m_oGLOffScreen.post(m_oRMLTaskRunnable);
				m_oHandler.postDelayed(m_oRMLIntervalRunnable, m_nFramePeriod_ms);
			}
		};
		// This starts a self-rescheduling loop: every frame period it posts the resource manager
		// loop onto the GL thread. dispose removes it. new Handler() binds to the calling thread's
		// Looper, so construction needs a thread with one.
		m_oRMLIntervalRunnable.run();
		
		// Initialize camera
		m_oCamera = new Camera3D(100, 100, 50, 0.5f, 10000);
		m_vMovementDir = new Vector3();

		// Initialize the limiter
		m_oLimiter = new FrustumLimiter();
		
		// Create the texture mapping parameters
		m_oTextureMappingParams = new TextureMappingParams(21, 21);

		// Auxiliary
		m_ptCamLastPos = new Vector3();
		
		// Initialize rotation transition
		m_oRotation = new Rotation();
		
		// Index 0 belongs to the transition's dordefen 0 and index 1 to its dordefen 1.
		m_fTransitionMatrices = new float[2][16];
		m_aTMInv = new Matrix4[] { new Matrix4(), new Matrix4() };
		m_pt0 = new Vector3();
		m_pt1 = new Vector3();
		m_oTempMatrix = new Matrix4();
		m_ptPos = new Vector3();
		m_vDir = new Vector3();
		
	}
	
	/** Set size method */
	protected void setSize(int width, int height) {
		
		// Set size
		m_nWidth = width;
		m_nHeight = height;
		
		// Update camera direction and viewport
		if (m_oSweep != null) {
			// The constructor calls this before init creates the camera; the sweep is null then,
			// so this block is skipped.
			if (m_oCurDordefen != null) {
				m_oCamera.setDirection(m_oCurDordefen.m_vCamDir.x, m_oCurDordefen.m_vCamDir.y, m_oCurDordefen.m_vCamDir.z, true);
			}
			updateCameraViewport();
		}
		
	}
	
	/** Dispose method */
	public void dispose() {
		
		// Dispose Handler senders
		if (m_oHandler != null) {
			m_oHandler.removeCallbacks(m_oRMLIntervalRunnable);
			m_oHandler = null;
			m_oRMLIntervalRunnable = null;
			m_oRMLTaskRunnable = null;
		}
		
		// Remove sweep and dispose OpenGL resources
		setSweep(null);
		
		// Dispose resource manager
		if (! m_bResourceManagerInherited) m_oResourceManager.dispose();
		m_oResourceManager = null;
		
		// Dispose offscreen OpenGL
		if (m_oGLOffScreen != null) {
			m_oGLOffScreen.dispose();
			m_oGLOffScreen = null;
		}
		
	}
	
	/** Pause method */
	public void onPause() {
		
		// Snap camera at the end of the ongoing transition
		if (m_oTransition != null) {
			m_oTransition.GetPositionAndDirection(-1, m_ptPos, m_vDir);
			m_oCamera.setPosition(m_ptPos.x, m_ptPos.y, m_ptPos.z, false);
			m_oCamera.setDirection(m_vDir.x, m_vDir.y, m_vDir.z, true);
			// Snapping to the end means the out-portal dordefen becomes current, and the old one is
			// kept as previous for turn selection.
			Dordefen oDordefen = m_oTransition.m_aVoovios.get(m_oTransition.m_nPortalOut);
			if (oDordefen != m_oCurDordefen) {
				m_oPrevDordefen = m_oCurDordefen;
				setCurrentDordefen(oDordefen);
			}
			m_oTransition = null;
		}
		
		// Destroy all loaded voovios
		if (m_oSweep == null) return;
		for (Dordefen oDordefen : m_oSweep.m_aVoovios) {
			// Only READY voovios hold GL data. After destruction without a context, each falls
			// back to BYTEARRAY if its image bytes remain, else VOID.
			if (oDordefen.m_nState == Dordefen.STATE_READY) {
				oDordefen.DestroyWithoutOpenGLContext();
				oDordefen.m_nState = (oDordefen.m_baImage != null) ? Dordefen.STATE_BYTEARRAY : Dordefen.STATE_VOID;
			}
		}
		
	}

	/** Resume method; currently there is nothing to do */
	public void onResume() {
	}
	
	/**
	 * Set the texture mapping parameters
	 * 
	 * @param oTextureMappingParams The parameters
	 */
	public void setTextureMappingParams(TextureMappingParams oTextureMappingParams) {
		// The new object is handed to a sweep only on the next setSweep.
		m_oTextureMappingParams = oTextureMappingParams;
	}
	
	/**
	 * Set the Hermite curve parameters for a certain texture mapping direction -- horizontal or vertical
	 * 
	 * @param nDir The texture mapping direction whose parameters to set
	 * @param fAngle0 The angle of the first parameter
	 * @param fMod0 The modifier of the first parameter
	 * @param fAngle1 The angle of the second parameter
	 * @param fMod1 The modifier of the second parameter
	 * @param fOffsetY The Y-offset of the entire mapping grid
	 */
	public void setTextureMappingParams(int nDir, float fAngle0, float fMod0, float fAngle1, float fMod1, float fOffsetY) {
		// Any value other than TEXTURE_MAPPING_HORIZONTAL selects the vertical parameters.
		HermiteCurveParams oHCPHorizontal = (nDir == TEXTURE_MAPPING_HORIZONTAL) ? m_oTextureMappingParams.m_oHCPHorizontal : m_oTextureMappingParams.m_oHCPVertical;
		oHCPHorizontal.m_fAngle[0] = fAngle0;
		oHCPHorizontal.m_fAngle[1] = fAngle1;
		oHCPHorizontal.m_fMod[0] = fMod0;
		oHCPHorizontal.m_fMod[1] = fMod1;
		oHCPHorizontal.m_fOffsetY = fOffsetY;
	}
	
	/** Returns the current sweep instance */
	public Sweep getSweep() {
		return m_oSweep;
	}
	
	/**
	 * Starts a new sweep from the first dordefen
	 * 
	 * @param oSweep The sweep instance to use; new sweep instance is allowed to be <code>null</code>
	 */
	public void setSweep(Sweep oSweep) {
		setSweep(oSweep, 0);
	}
	
	/**
	 * Starts a new sweep from a specified dordefen index
	 * 
	 * @param oSweep The sweep instance to use; new sweep instance is allowed to be <code>null</code>
	 * @param iDordefen The dordefen to start with
	 */
	public void setSweep(Sweep oSweep, int iDordefen) {
		// Setting the same sweep again does nothing and does not restart it. setSweep(null) with
		// no sweep is likewise a no-op.
		if (m_oSweep == oSweep) return;
		
		// Remove the transition
		m_oTransition = null;
		
		// Remove the current dordefen
		m_oCurDordefen = null;
		
		// Destroy loaded voovios of the previous sweep
		if (m_oSweep != null) {
			// The previous sweep is captured when the runnable is created, because m_oSweep is
			// replaced below before the GL thread runs it.
			m_oGLOffScreen.post(new Runnable() {
				private final Sweep m_oPreviousSweep = m_oSweep;
				public void run() {
					for (Dordefen oDordefen : m_oPreviousSweep.m_aVoovios) {
						if (oDordefen.m_nState == Dordefen.STATE_READY) {
							oDordefen.Destroy();
							oDordefen.m_nState = (oDordefen.m_baImage != null) ? Dordefen.STATE_BYTEARRAY : Dordefen.STATE_VOID;
						}
					}
				}
			});
		}
		
		// Set new sweep and start
		m_oSweep = oSweep;
		m_oResourceManager.setSweep(m_oSweep);
		// Reset last frame flag; startFrom sets it again when the start has no way on
		m_nLastFrame = 0;
		if (m_oSweep != null) {
			m_oLimiter.Init(m_oSweep);
			m_oSweep.setTextureMappingParams(m_oTextureMappingParams);
			startFrom(iDordefen);
		}
		
	}
	
	/** Starts or restarts a sweep */
	private void startFrom(int iDordefen) {
		if (m_oSweep == null) return;

		// Check limits
		if (iDordefen < 0) {
			iDordefen = 0;
		}
		else {
			// The index is clamped into the sweep, for example 7 becomes 4 with five voovios.
			if (iDordefen > (m_oSweep.size() - 1)) iDordefen = (m_oSweep.size() - 1);
		}
		final Dordefen oDordefen = m_oSweep.m_aVoovios.get(iDordefen);

		// Update camera viewport
		updateCameraViewport();
		
		// Set the dordefen and position camera
		m_oPrevDordefen = (iDordefen == 0) ? null : m_oSweep.m_aVoovios.get(iDordefen-1);
		m_oResourceManager.ClearQueue();
		m_oGLOffScreen.post(new Runnable() {
			public void run() {
				m_oResourceManager.prepareDordefen(oDordefen);
			}
		});
		// The camera is placed before the dordefen is made current, because the movement direction
		// is derived from its position.
		cameraToDordefenStartPosition(oDordefen);
		setCurrentDordefen(oDordefen);
		
	}
	
	/**
	 * Sets the new current dordefen
	 * 
	 * @param oDordefen The dordefen to set as current
	 */
	private void setCurrentDordefen(Dordefen oDordefen) {

		// Set the current dordefen
		m_oCurDordefen = oDordefen;
		
		// Set the turn rotation transitions
		Transition oTransitionR = null, oTransitionL = null;
		// A slot-0 transition with a positive angle, or a slot-1 transition with a negative angle,
		// is a right-turn candidate; the opposite signs make left-turn candidates. When both slots
		// qualify, the previous dordefen decides: none, or the dordefen across slot 0, picks slot 1;
		// the dordefen across slot 1 picks slot 0; any other leaves no turn.
		float fAngleR = 0, fAngleL = 0;
		m_oTurnTransitionL = m_oTurnTransitionR = null;
		if (m_oCurDordefen.m_aTransitions[Dordefen.REG_TRANSITION_SRC] != null) {
			oTransitionR = m_oCurDordefen.m_aTransitions[Dordefen.REG_TRANSITION_SRC];
			fAngleR = oTransitionR.getAngleBetweenPortalNormals();
		}
		if (m_oCurDordefen.m_aTransitions[Dordefen.REG_TRANSITION_DST] != null) {
			oTransitionL = m_oCurDordefen.m_aTransitions[Dordefen.REG_TRANSITION_DST];
			fAngleL = oTransitionL.getAngleBetweenPortalNormals();
		}
		if ((oTransitionR != null) && (fAngleR > 0) && (oTransitionL != null) && (fAngleL < 0)) {
			if ((m_oPrevDordefen == null) || (m_oPrevDordefen == oTransitionR.m_aVoovios.get(1))) m_oTurnTransitionR = oTransitionL;
			else if (m_oPrevDordefen == oTransitionL.m_aVoovios.get(0)) m_oTurnTransitionR = oTransitionR;
		}
		else {
			if ((oTransitionR != null) && (fAngleR > 0)) m_oTurnTransitionR = oTransitionR;
			else if ((oTransitionL != null) && (fAngleL < 0)) m_oTurnTransitionR = oTransitionL;
		}
		if ((oTransitionR != null) && (fAngleR < 0) && (oTransitionL != null) && (fAngleL > 0)) {
			if ((m_oPrevDordefen == null) || (m_oPrevDordefen == oTransitionR.m_aVoovios.get(1))) m_oTurnTransitionL = oTransitionL;
			else if (m_oPrevDordefen == oTransitionL.m_aVoovios.get(0)) m_oTurnTransitionL = oTransitionR;
		}
		else {
			if ((oTransitionR != null) && (fAngleR < 0)) m_oTurnTransitionL = oTransitionR;
			else if ((oTransitionL != null) && (fAngleL > 0)) m_oTurnTransitionL = oTransitionL;
		}

		// Set the direction of movement at the new dordefen, depending on the ongoing transition
		Vector3 pt0 = null, pt1 = null;
		// During a rotation the direction is a fixed +X placeholder. Forward or no transition
		// heads from the camera to the slot-0 portal. Backward heads from the slot-1 portal to the
		// camera.
		if (m_oTransition instanceof Rotation) {
			pt0 = new Vector3();
			pt1 = new Vector3(1, 0, 0);
		}
		else {
			if (m_oTransition == null) {
				pt0 = m_oCamera.m_ptPos;
				if (m_oCurDordefen.m_aTransitions[Dordefen.REG_TRANSITION_SRC] != null) pt1 = m_oCurDordefen.m_aTransitions[Dordefen.REG_TRANSITION_SRC].m_aPortals[0][0].m_ptCenter;
				else pt1 = VectorMath.add(pt0, VectorMath.UNIT_X);
			}
			else if (m_oTransition.m_nDir == Transition.DIR_0_1) {
				pt0 = m_oCamera.m_ptPos;
				if (m_oCurDordefen.m_aTransitions[Dordefen.REG_TRANSITION_SRC] != null) pt1 = m_oCurDordefen.m_aTransitions[Dordefen.REG_TRANSITION_SRC].m_aPortals[0][0].m_ptCenter;
				else pt1 = VectorMath.add(pt0, VectorMath.UNIT_X);
			}
			else if (m_oTransition.m_nDir == Transition.DIR_1_0) {
				if (m_oCurDordefen.m_aTransitions[Dordefen.REG_TRANSITION_DST] != null) pt0 = m_oCurDordefen.m_aTransitions[Dordefen.REG_TRANSITION_DST].m_aPortals[1][1].m_ptCenter;
				else pt0 = m_oCurDordefen.m_ptCamPos;
				pt1 = m_oCamera.m_ptPos;
			}
		}
		// This must run after the camera is placed, because both points above may be the camera
		// position.
		m_vMovementDir.x = pt1.x - pt0.x; m_vMovementDir.y = pt1.y - pt0.y; m_vMovementDir.z = pt1.z - pt0.z; // <= The direction vector is made by the two points
		m_vMovementDir.normalize();
		if (hasAutodrive()) {
			computeAutodriveVelocity();
		}
		else {
			// Without a slot-0 transition the drive stops, and the last-frame counter starts.
			// getNextFrame then returns one more frame and null afterwards.
			m_vMovementDir.x = m_vMovementDir.y = m_vMovementDir.z = 0;
			m_fAutodriveDirection = 0.0f;
			m_nLastFrame++;
		}

		// Tell the resource manager
		m_oResourceManager.setCurrentDordefen(m_oCurDordefen);
		
	}
	
	/** Positions camera at start of specified dordefen */
	private void cameraToDordefenStartPosition(Dordefen oDordefen) {
		
		// Un-tilt the camera
		m_oCamera.setTilt(0);
		m_oCamera.setRotateY(0);
		
		
		// Handle the first dordefen separately from all others
		Vector3 ptPos = null;
		// Every dordefen after the first must have a slot-1 transition. With a rotation, the camera
		// starts 0.1 units behind the portal, against its normal.
		if (oDordefen == m_oSweep.m_aVoovios.get(0)) {

			// See if the first transition is a rotation
			boolean bRotation = oDordefen.m_aTransitions[Dordefen.REG_TRANSITION_SRC] != null && oDordefen.m_aTransitions[Dordefen.REG_TRANSITION_SRC].isRotation();
			
			// Without rotation, start inside the volume
			if (! bRotation) {
				ptPos = oDordefen.m_ptNearestInsideVolume;
			}
			
			// With rotation, place the camera slightly behind the portal
			else {
				Vector3 vN = oDordefen.m_aTransitions[Dordefen.REG_TRANSITION_SRC].m_aPortals[0][0].m_vN;
				Vector3 ptOut = oDordefen.m_aTransitions[Dordefen.REG_TRANSITION_SRC].m_aPortals[0][0].m_ptCenter;
				ptPos = new Vector3(ptOut.x - vN.x * 0.1f, ptOut.y - vN.y * 0.1f, ptOut.z - vN.z * 0.1f);
			}

		}
		else {
			// Later voovios start at the centre of the incoming slot-1 portal.
			ptPos = oDordefen.m_aTransitions[Dordefen.REG_TRANSITION_DST].m_aPortals[1][1].m_ptCenter;
		}
		Vector3 vDir = oDordefen.m_vCamDir;
		m_oCamera.setPosition(ptPos.x, ptPos.y, ptPos.z, false);
		m_oCamera.setDirection(vDir.x, vDir.y, vDir.z, true);

		// Move camera slightly forward
		m_oCamera.moveHorizontallyForward(0.05f, true);

	}

	/** Sets correct viewport according to image width and height */
	private void updateCameraViewport() {

		// Set the camera viewport
		Viewport oViewport = m_oCamera.getViewport();
		oViewport.setOffsetX(0);
		oViewport.setOffsetY(0);
		oViewport.setWidth(m_nWidth);
		oViewport.setHeight(m_nHeight);
		// Aspect and angle come from the first dordefen only. This needs a non-null sweep with at
		// least one dordefen.
		Dordefen oDordefen = m_oSweep.m_aVoovios.get(0);
		float fAspectDordefen = (float) oDordefen.m_nWidth / (float) oDordefen.m_nHeight;
		float fAspectViewport = (float) m_nWidth / (float) m_nHeight;
		float fFov = oDordefen.m_fFOV;
		if (fAspectViewport > fAspectDordefen) {
			// When the viewport is wider than the dordefen image, the perspective angle is narrowed
			// so the horizontal extent matches the dordefen's. For example, 60 degrees, dordefen 4:3
			// and viewport 16:9 give 2*atan(tan 30 * 0.75) = 46.8, then 46.7 after the 0.1 degree
			// margin.
			fFov = (float) (Math.atan(Math.tan(oDordefen.m_fFOV * 0.017453292f / 2.0) * fAspectDordefen / fAspectViewport) * 2.0 * 57.2957763671875);
			fFov -= 0.1f;
		}
		m_oCamera.setFov(fFov);

		// Set OpenGL viewport and update projection matrix
		setGLViewportAndProjection();

	}
	
	/** Set a new Viewport and projection matrix on the OpenGL thread */
	private void setGLViewportAndProjection() {
		m_oGLOffScreen.post(new Runnable() {
			public void run() {
				Viewport oViewport = m_oCamera.getViewport();
				
				// Set new viewport
				GLES11.glViewport((int) oViewport.getOffsetX(), (int) oViewport.getOffsetY(), oViewport.getWidth(), oViewport.getHeight());
				
				// Create new projection matrix
				GLES11.glMatrixMode(GL10.GL_PROJECTION);
				GLES11.glLoadIdentity();
				// Y is mirrored in the projection, which also reverses the on-screen winding of
				// every triangle.
				GLES11.glScalef(1.0f, -1.0f, 1.0f);
				GLESUtil.gluPerspective(m_oCamera.getFov(), oViewport.getRatio(), m_oCamera.m_fNear, m_oCamera.m_fFar);
				
			}
		});
	}
	
	/**
	 * Tests two points for transition possibility
	 * 
	 * @param pt0 The origin of the vector
	 * @param pt1 The destination of the vector
	 */
	private Transition testTransition(Vector3 pt0, Vector3 pt1) {
		if (m_oCurDordefen == null) return null;
		for (int i = 0; i < 2; i++) {
			if (m_oCurDordefen.m_aTransitions[i] != null) {
				Transition oTransition = m_oCurDordefen.m_aTransitions[i];
				// Slot 0 is tested before slot 1, and the first hit wins.
				if (oTransition.TestTransition(i, pt0, pt1, m_oCamera)) {
					return oTransition;
				}
			}
		}
		return null;
	}
	
	/** Computes the matrices for the current transition (when first started) */
	private void computeTransitionMatrices() {
		for (int i = 0; i < 2; i++) {
			
			// Get the matrix
			m_oTempMatrix.identity();
			// The dordefen being left keeps the identity, and the other is mapped into its frame:
			// DIR_0_1 uses TR0[1] for dordefen 1, and DIR_1_0 uses TR1[0] for dordefen 0.
			if (m_oTransition.m_nDir == Transition.DIR_0_1) {
				if (i != 0) m_oTempMatrix.rightMultiply(m_oTransition.m_aTR0[i].m_oM);
			}
			else if (m_oTransition.m_nDir == Transition.DIR_1_0) {
				if (i != 1) m_oTempMatrix.rightMultiply(m_oTransition.m_aTR1[i].m_oM);
			}
			m_oTempMatrix.FillArray(m_fTransitionMatrices[i]);
			
			// Get the matrix inverse
			m_aTMInv[i].copy(m_oTempMatrix);
			// The inverses bring the camera back into each dordefen's own frame for its mapping
			// grid.
			m_aTMInv[i].inverse();
		}
	}
	
	/** Returns true if at current dordefen we have an autodrive */
	private boolean hasAutodrive() {
		// The last dordefen has no slot-0 transition, so autodrive ends there.
		return (m_oCurDordefen != null) && (m_oCurDordefen.m_aTransitions[Dordefen.REG_TRANSITION_SRC] != null);
	}

	/** Computes the required velocity and direction of movement to bring the camera into the portal 0 */
	private void computeAutodriveVelocity() {

		// Get points
		Vector3 ptPos = m_oCamera.m_ptPos;
		// The target lies 0.1 units past the portal centre along its normal, so driving to it
		// crosses the portal.
		Vector3 ptTarget = VectorMath.add(m_oCurDordefen.m_aTransitions[Dordefen.REG_TRANSITION_SRC].m_aPortals[0][0].m_ptCenter, VectorMath.scale(m_oCurDordefen.m_aTransitions[Dordefen.REG_TRANSITION_SRC].m_aPortals[0][0].m_vN, 0.1f));
		
		// Get alpha angle and, depending on its value, turning left or right
		float fAlphaRotation = (m_oCurDordefen.m_aTransitions[Dordefen.REG_TRANSITION_SRC] != null) ? m_oCurDordefen.m_aTransitions[Dordefen.REG_TRANSITION_SRC].getAngleBetweenPortalNormals() : 0.0f;
		// This reduces the angle to its sign, for example -37 to -1. Any non-zero value switches
		// to turning, and the direction set earlier is left as is.
		m_fAutodriveDirection = (fAlphaRotation != 0) ? (fAlphaRotation / Math.abs(fAlphaRotation)) : 0.0f;

		// Compute direction of movement
		if (fAlphaRotation == 0.0f) {
			Vector3 vDir = VectorMath.sub(ptTarget, ptPos); vDir.normalize();
			float fDot = vDir.dot(m_oCurDordefen.m_vCamDir);
			// If the target lies behind the dordefen's camera direction, forward motion stops.
			if (fDot > 0) { // Tests side on which the target is located
				m_vMovementDir.x = vDir.x;
				m_vMovementDir.y = vDir.y;
				m_vMovementDir.z = vDir.z;
			}
			else {
				m_vMovementDir.x = m_vMovementDir.y = m_vMovementDir.z = 0.0f;
			}
		}
		
	}

	/** Updates the scene (according to autodrive) */
	private void updateScene() {
		
		// Get the time factor; we will update camera position with that
		float fFactor = (float) m_nFramePeriod_ms / 1000.0f;
		
		// Handle forward and sideward movement according to velocities
		float fDX = 0.0f, fDY = 0.0f, fDZ = 0.0f;
		
		// Handle forward velocity according to direction of movement
		if (m_fAutodriveDirection == 0.0f) {
			// At defaults, 100 units/s * 0.05 s gives 5 units per frame, split along the movement
			// direction.
			fDX = (m_fAutodriveVelocityForward * m_vMovementDir.x) * fFactor;
			fDY = (m_fAutodriveVelocityForward * m_vMovementDir.y) * fFactor;
			fDZ = (m_fAutodriveVelocityForward * m_vMovementDir.z) * fFactor;
		}

		// Handle sideward velocity (turning) according to rotation direction
		else {
			// Turning moves only along Z. At defaults, 200 * 0.05 gives 10 units per frame.
			fDZ = (m_fAutodriveDirection * m_fAutodriveVelocitySideward) * fFactor;
		}

		// Perform movement
		if ((fDX != 0) || (fDY != 0) || (fDZ != 0)) processDisplacements(fDX, fDY, fDZ);

	}
	
	/** Updates the current dordefen texture mapping when the camera has moved */
	private void updateCurrentDordefenTextureMapping() {
		
		// Check if camera has been moved
		if (! m_oCamera.m_ptPos.equals(m_ptCamLastPos)) {
			m_ptCamLastPos.copy(m_oCamera.m_ptPos);
			
			// Compute the camera's forward distance from the dordefen origin
			float fForwardDistance = m_oCurDordefen.cameraDistanceFromDordefenOrigin(m_oCamera.m_ptPos, null);
			
			// Update grid
			m_oCurDordefen.updateMappingGrid(fForwardDistance);
		}
		
	}
	
	/**
	 * Perform the displacement and handle dordefen changes
	 * 
	 * @param fX The displacement X; parameter of choice for transition factor
	 * @param fY The displacement Y
	 * @param fZ The displacement Z; parameter of choice for rotations
	 */
	private void processDisplacements(float fX, float fY, float fZ) {
		
		// If we have a current transition, move along it
		if (m_oTransition != null) {

			// For rotation the Z displacement drives the transition
			if (m_oTransition instanceof Rotation) {
				float fTurnDirection = ((Rotation) m_oTransition).m_fTurnDirection;
				// Displacement in the transition's sense adds distance, and the opposite sense
				// removes it. Zero changes nothing.
				if (((fZ > 0) && (fTurnDirection == 1.0f)) || ((fZ < 0) && (fTurnDirection == -1.0f))) m_fTransitionAccumD += Math.abs(fZ);
				else if (((fZ > 0) && (fTurnDirection == -1.0f)) || ((fZ < 0) && (fTurnDirection == 1.0f))) m_fTransitionAccumD -= Math.abs(fZ);
			}
			
			else {
				if (((fX > 0) && (m_oTransition.m_nDir == Transition.DIR_0_1)) || ((fX < 0) && (m_oTransition.m_nDir == Transition.DIR_1_0))) m_fTransitionAccumD += Math.abs(fX);
				else if (((fX > 0) && (m_oTransition.m_nDir == Transition.DIR_1_0)) || ((fX < 0) && (m_oTransition.m_nDir == Transition.DIR_0_1))) m_fTransitionAccumD -= Math.abs(fX);
			}
			
			// Check for limits and compute transition factor
			m_fTransitionFactor = m_fTransitionAccumD / m_oTransition.m_fD;
			if (m_fTransitionFactor > 1.0f) m_fTransitionFactor = 1.0f;
			else if (m_fTransitionFactor < 0.0f) m_fTransitionFactor = 0.0f;
			// Accumulated distance counts progress away from the dordefen being left, while the
			// factor runs from dordefen 0 to dordefen 1, so a DIR_1_0 transition reverses it. For
			// example, with m_fD = 10 and 3 units travelled, DIR_0_1 gives 0.3 and DIR_1_0 gives
			// 0.7.
			if (m_oTransition.m_nDir == Transition.DIR_1_0) m_fTransitionFactor = 1 - m_fTransitionFactor;
			
			// Get the new position and direction and place the camera there
			m_oTransition.GetPositionAndDirection(m_fTransitionFactor, m_ptPos, m_vDir);
			m_oCamera.setPosition(m_ptPos.x, m_ptPos.y, m_ptPos.z, false);
			m_oCamera.setDirection(m_vDir.x, m_vDir.y, m_vDir.z, true);

			// Manage dordefen change
			if (m_fTransitionAccumD >= m_oTransition.m_fD) {
				m_oPrevDordefen = m_oCurDordefen;
				setCurrentDordefen(m_oTransition.m_aVoovios.get(m_oTransition.m_nPortalOut));
				m_oTransition = null;
			}
			else if (m_fTransitionAccumD < 0) {
				m_oTransition = null;
			}

		}

		// If no transition under way, test new transition
		else if (m_oCurDordefen != null) {

			// Calculate the space vectors from the origin and destination of translation and check intersection with transition quads
			m_pt0.copy(m_oCamera.m_ptPos);
			// The segment from the current position to the displaced one is tested against the
			// portals.
			m_pt1.x = m_pt0.x + fX; m_pt1.y = m_pt0.y + fY; m_pt1.z = m_pt0.z + fZ;
			Transition oTransition = testTransition(m_pt0, m_pt1);
			if ((oTransition != null) && (! oTransition.isRotation())) {
				m_oTransition = oTransition;
				m_fTransitionAccumD = 0;
				// The start factor matches the reversal used while moving: 0 for DIR_0_1 and 1 for
				// DIR_1_0.
				m_fTransitionFactor = (m_oTransition.m_nDir == Transition.DIR_0_1) ? 0 : 1;
				computeTransitionMatrices();
			}
			
			// Handle rotation across turn transitions
			else {
				// The limiter moves the camera, or turns it by fZ degrees while autodrive turns, and
				// tells which side's limit the turn reached.
				if (m_fAutodriveDirection == 0.0f) m_oLimiter.Test(m_oCamera, m_oCurDordefen, fX, fY, fZ, 0, 0);
				else m_oLimiter.Test(m_oCamera, m_oCurDordefen, 0, 0, 0, 0, fZ);
				if ((oTransition != null) && oTransition.isRotation()) m_oCamera.setPosition(m_pt0.x, m_oCamera.m_ptPos.y, m_oCamera.m_ptPos.z, true);
				String strTriggerIntersection = m_oLimiter.getTriggerIntersection();
				Transition oTurnTransition = null;
				// A left turn needs negative Z and a right turn positive Z. Left is tested first,
				// so "both" with negative Z turns left.
				if (((strTriggerIntersection == "left") || (strTriggerIntersection == "both")) && (fZ < 0) && (m_oTurnTransitionL != null)) oTurnTransition = m_oTurnTransitionL;
				else if (((strTriggerIntersection == "right") || (strTriggerIntersection == "both")) && (fZ > 0) && (m_oTurnTransitionR != null)) oTurnTransition = m_oTurnTransitionR;
				if (oTurnTransition != null) {
					m_oRotation.Setup(oTurnTransition, m_oCurDordefen, m_oCamera, m_oLimiter);
					m_oTransition = m_oRotation;
					m_fTransitionAccumD = 0;
					m_fTransitionFactor = 0;
					computeTransitionMatrices();
				}
			}
			
		}
	
	}

	/** Set the autodrive velocity of movement (defaults are: 100f forward, 200f sideward) */
	public void setAutodriveVelocity(float fForward, float fSideward) {
		m_fAutodriveVelocityForward = fForward;
		m_fAutodriveVelocitySideward = fSideward;
	}

	/** Returns the next frame bitmap, or <code>null</code> once the last frame has been returned */
	public Bitmap getNextFrame() {
		
		// Update resource manager to make sure enough voovios are loaded
		m_oGLOffScreen.post(m_oRMLTaskRunnable);
		
		// Perform our standard update routine
		updateScene();
		
		// Return a frame unless the last frame has already been returned
		Bitmap bitmap = (m_nLastFrame > 1) ? null : m_oGLOffScreen.getBitmap();
		
		// Increment last frame return value if last frame
		if (m_nLastFrame > 0) m_nLastFrame++;

		// Update resource manager to make sure enough voovios are loaded
		m_oGLOffScreen.post(m_oRMLTaskRunnable);
		
		return bitmap;

	}

	@Override
	public void onInit(GL10 gl, EGLConfig config) {
		
		// Set up OpenGL state
		GLES11.glFrontFace(GL10.GL_CCW);
		GLES11.glShadeModel(GL10.GL_SMOOTH);
		GLES11.glClearColor(0.5f, 0.5f, 0.5f, 1);
		GLES11.glClearDepthf(1.0f);
		GLES11.glEnable(GL10.GL_DEPTH_TEST);
		GLES11.glDepthFunc(GL10.GL_LESS);
		GLES11.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
		GLES11.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
		
		// Start from current dordefen
		if (m_oSweep != null) {
			// If a current dordefen already exists, the viewport is re-applied instead of restarting
			// the sweep.
			if (m_oCurDordefen == null) {
				startFrom(0);
			}
			else {
				
				// Set viewport and projection
				setGLViewportAndProjection();
				
				// Tell the resource manager the current dordefen
				m_oResourceManager.setCurrentDordefen(m_oCurDordefen);
				
			}
		}
		
	}

	@Override
	public void onDrawFrame(GL10 gl10) {
		
		// Initialize rendering settings
		GLES11.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		
		// Set modelview matrix
		GLES11.glMatrixMode(GL10.GL_MODELVIEW);
		GLES11.glLoadMatrixf(m_oCamera.m_aViewMatrix, 0);
		
		// Render dordefen(s)
		boolean bDrawDordefen = true;
		if (m_oTransition != null) {
			Dordefen oDordefen0 = m_oTransition.m_aVoovios.get(0);
			Dordefen oDordefen1 = m_oTransition.m_aVoovios.get(1);
			// Blending needs both voovios' GL resources; if either is missing, only the current
			// dordefen is drawn below.
			bDrawDordefen = (oDordefen0.m_bCreated && oDordefen1.m_bCreated) ? false : true; // if only one is available, then we do the basic dordefen draw
			if (! bDrawDordefen) {
				if (oDordefen0.m_bCreated && oDordefen0.m_bUseFrontalTextureMapping) oDordefen0.updateMappingGrid(m_oCamera.m_ptPos, m_aTMInv[0]);
				if (oDordefen1.m_bCreated && oDordefen1.m_bUseFrontalTextureMapping) oDordefen1.updateMappingGrid(m_oCamera.m_ptPos, m_aTMInv[1]);
				// Dordefen 0 and dordefen 1 are first drawn opaque, with depth cleared between them,
				// so neither occludes the other. Dordefen 0 is then blended on top with alpha 1 -
				// factor: at factor 0 only dordefen 0 shows, at 1 only dordefen 1.
				oDordefen0.draw(gl10, 1, m_fTransitionMatrices[0]);
				GLES11.glClear(GL10.GL_DEPTH_BUFFER_BIT);
				oDordefen1.draw(gl10, 1, m_fTransitionMatrices[1]);
				GLES11.glClear(GL10.GL_DEPTH_BUFFER_BIT);
				GLES11.glEnable(GL10.GL_BLEND);
				GLES11.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
				oDordefen0.draw(gl10, 1 - m_fTransitionFactor, m_fTransitionMatrices[0]);
			}
		}
		if (bDrawDordefen && (m_oCurDordefen != null) && m_oCurDordefen.m_bCreated) {
			if (m_oCurDordefen.m_bUseFrontalTextureMapping) updateCurrentDordefenTextureMapping();
			m_oCurDordefen.draw(gl10, 1);
		}
		
	}
	
}
