/*
 * Hosts a GLSurfaceView with a centred progress spinner and acts as its renderer, so a camera can
 * walk through the ordered Dordefen list of a Sweep and cross the Transition objects that join
 * neighbours. Main-thread calls such as setSweep, moveToPosition, setVelocity,
 * setCameraDisplacements, setAutodrive and toogleZoomLevel mostly set fields or queue runnables
 * onto the GL thread. On the GL thread, each onDrawFrame smooths the frame time, lets the
 * ResourceManager load, then runs updateScene and drawScene. updateScene switches on m_nOperation:
 * navigation moves the camera inside the current Dordefen and may start a transition, while fade,
 * transition and zoom step counters forward until they fall back to navigation. A Dordefen that is
 * not yet ready is handed to the ResourceManager, and onDordefenReady posts the switch back to the
 * main thread. The camera, current transition and operation fields are read and written from both
 * threads.
 */
package com.dordefen.sweep;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES11;
import android.opengl.GLES11Ext;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.dordefen.gles.GLESUtil;
import com.dordefen.gles.Snapshot;
import com.dordefen.voo3d.data.Matrix4;
import com.dordefen.voo3d.data.Vector3;
import com.dordefen.voo3d.math.VectorMath;
import com.dordefen.voo3d.scenegraph.Camera3D;
import com.dordefen.voo3d.scenegraph.VelocityVector;
import com.dordefen.voo3d.view.Viewport;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * 	Widget for showing Dordefen transitions.
 * <p>
 * 	A view can be panned and zoomed by using displacements or velocities. If Autodrive is on
 * 	the view is moved forward and therefore panned according to its curvature.
 * </p>
 * <p>
 * 	A view can be paused and disposed. Disposing a view unsets the sweep and frees the resource manager.
 * </p>
 * <p>
 * 	A listener allows notification of main Events such as a change of position, zooming and autodriving.
 * </p>
 * <p>
 * 	For generating a GIF or other streaming type of video a Bitmap Source (SweepOffScreen) can be started
 * 	and stopped again, restoring the original state.
 * </P>
 * 
 */
public final class SweepView extends RelativeLayout implements GLSurfaceView.Renderer, ResourceManager.OnDordefenReadyListener
{

    /**
     * Callbacks are either posted through m_oHandler or invoked directly by the method that
     * changed the state, so they arrive on whichever thread that method ran on.
     */
    public static interface OnSweepViewListener 
	{
		/**
		 * Sent from setCurrentDordefen in a runnable delayed by 16 ms, with the current Dordefen's
		 * m_nId and the sweep size read when the runnable runs, not when it was posted.
		 */
		void onPositionChanged(int nDordefenId, int nSweepSize);
		/**
		 * true only when toogleZoomLevel moves to m_fMinFOV; false when zooming out, when
		 * cameraToDordefenStartPosition restores the maximum FOV, and when updateCameraViewport
		 * resets a zoomed-in view.
		 */
		void onZoomStateChanged(boolean bZoomedIn);
		/**
		 * Raised by setAutodrive only when the requested state differs from the stored one, before
		 * the stored flag changes.
		 */
		void onAutodriveStateChanged(boolean bOn);	
	}

    /**
     * Selectors for setTextureMappingParams(int, ...); any value other than
     * TEXTURE_MAPPING_HORIZONTAL falls through to the vertical curve, not only
     * TEXTURE_MAPPING_VERTICAL.
     */
    public static final int TEXTURE_MAPPING_HORIZONTAL = 0;
    public static final int TEXTURE_MAPPING_VERTICAL = 1;

	// listener of view events
	private OnSweepViewListener				m_oSweepViewListener = null;

    // handler (used for posting runnables to main thread)
    private Handler							m_oHandler = null;
	// gl view
	private GLSurfaceView					m_oGLView = null;
	/**
	 * Set in onSurfaceCreated and cleared in onPause; setSweep uses it to decide whether to start
	 * now or let onSurfaceCreated start later, and setGLViewportAndProjection does nothing while
	 * it is false.
	 */
	private boolean							m_bGLViewReady = false;
	// activity indicator for displaying waiting time
	private ProgressBar						m_oActivityIndicator = null;
	// Dordefen downloader/uncompressor
	private ResourceManager					m_oResourceManager = null;
	// sweep (array of voovios and transitions)
    Sweep									m_oSweep = null;
    // current dordefen
    Dordefen									m_oCurDordefen = null;
    // next dordefen (to download)
    private Dordefen							m_oNextDordefen = null;
    // will use fading method for next dordefen transitions
    private boolean							m_bWillFadeToNextDordefen = false;
    // previous dordefen
    private Dordefen							m_oPrevDordefen = null;
    // frustum limiter
    private FrustumLimiter					m_oLimiter = null;
    // camera
    Camera3D								m_oCamera = null;
    // velocity vector
    VelocityVector							m_oVelVector = null;
	// movement direction
	Vector3									m_vMovementDir = null;
	

    // main operations
    private static int			OPERATION_NAVIGATION = 0;
    /**
     * While fading, updateScene only counts m_nFadeCurStep up to m_nFadeSteps and drawScene blends
     * the stored snapshot over the new Dordefen.
     */
    private static int			OPERATION_FADE = 1;
    /**
     * While in a transition, updateScene advances the camera by m_fTransitionCurVel per frame
     * until the accumulated distance reaches m_fD or drops below zero.
     */
    private static int			OPERATION_TRANSITION = 2;
    /**
     * While zooming, updateScene applies m_nZoomSteps equal increments of FOV, tilt and Y
     * rotation, one per frame.
     */
    private static int			OPERATION_ZOOM = 3;
	// current operation to process in OpenGL thread
    private int					m_nOperation = OPERATION_NAVIGATION;

    // velocity forward (WASD)
    // if zero, but "velocitySideward" greater zero then: Rotation
    // if zero: no translation
    private float				m_fVelocityForward = 0;
    // velocity rightward
    // if zero but "velocityForward" greater zero then: Rotation
    // if zero: no rotation
    private float				m_fVelocityRightward = 0;
    // velocity upward (QE)
    private float				m_fVelocityUpward = 0;

    // smooth factor
    // decrease -> more smooth
    // increase -> more reactive
    final static float			movAveragePeriod = 40;
    /**
     * Each frame the moving average takes 1/40 of the new frame time and the smoothed value moves
     * 10% toward that average; from 17.5 ms, a single 57.5 ms frame gives (17.5*39+57.5)/40 = 18.5
     * and then 17.5+0.1*(18.5-17.5) = 17.6.
     */
    final static float			smoothFactor = 0.1f;
    /**
     * Frame time in ms used to turn per-second velocities into per-frame distances; both onPause
     * and startup begin from 17.5.
     */
    float						smoothedDeltaRealTime_ms = 17.5f;
    float						movAverageDeltaTime_ms = smoothedDeltaRealTime_ms;
    /**
     * Zero means no earlier frame, so the first frame after creation or onPause uses the smoothed
     * value instead of the whole gap since the last frame.
     */
    long						lastRealTimeMeasurement_ms = 0;

    // number of steps for fading
    private int					m_nFadeSteps = 12;
    // current fading step
    private int					m_nFadeCurStep = 0;

	// buffer arrays
	private int[]				m_oDepthRenderBufferIDs = null;
	/**
	 * Framebuffer whose colour attachment is the snapshot texture; created and resized by
	 * createSnapshot, and bound by the fade runnable in executeMoveToDordefen to capture one frame
	 * off screen.
	 */
	private int[]				m_oFrameBuffersIDs = null;
	// snapshot for fading between voovios
    private Snapshot			m_oSnapshot = null;

    // current transition
	private Transition			m_oTransition = null;
    // current transition matrices (transition quad deformations)
	private float[][]			m_fTransitionMatrices = null;
	// inverse of current transition matrices
	private Matrix4[]			m_aTMInv = null;
	// current transition velocity
    private float				m_fTransitionCurVel = 0;
    // current transition displacement
    private float				m_fTransitionAccumD = 0;
    // current transition factor between zero and one 
    // where zero is the position of the transition that starts the navigation
    private float				m_fTransitionFactor = 0.0f;

    // autodrive mode
    private boolean				m_bAutoDrive = false;
    // Runnable for starting autodrive mode
    private Runnable			m_oAutodriveRunnable = null;
    // autodrive on start (ms) after dordefen shown.
    // -1 no autodrive at start
    private int					m_nAutodriveOnStart = -1;
    // required direction (0 means forward)
    private float				m_fAutodriveDirection = 0;
    // velocity forward for autodrive mode
    private float				m_fAutodriveVelocityForward = 100;
    // velocity sideward for autodrive mode
    private float				m_fAutodriveVelocitySideward = 200;
    // texture mapping parameters
	private TextureMappingParams	m_oTextureMappingParams = null;

	/**
	 * Camera position at the last mapping-grid update; updateCurrentDordefenTextureMapping
	 * recomputes the grid only when the camera has moved away from it.
	 */
	private Vector3				m_ptCamLastPos = null;

	// min/max Field of View for zooming and autodrive
	private float				m_fMinFOV = 25;
    /**
     * Replaced by updateCameraViewport with a value fitted to the screen and the first Dordefen;
     * 50 holds only until that first runs.
     */
    private float				m_fMaxFOV = 50;
    // autodrive Field of View (-1 means max field of view, 0 initial FOV, otherwise specified FOV)
    private float				m_fAutodriveFOV = 0;
    // current field of view
    private float				m_fCurFOV = 0;
    // zoom in steps
    private int					m_nZoomSteps = 8;
    // current zoom in step
    private int					m_nZoomCurStep = 0;
    // step field of view
    private float				m_fFovStep = 0;
    // step angle between camera out (getDirection) and new direction (using side vector) (radians)
    private float				m_fAngleStepX = 0;
    // step angle between camera out (getDirection) and new direction (up vector) (radians)
    private float				m_fAngleStepY = 0;

	// left/right turn transitions
	private Transition			m_oTurnTransitionR = null;
	/**
	 * Chosen in setCurrentDordefen from the signs of the portal-normal angles;
	 * processDisplacements starts the matching one when the limiter reports a trigger hit on that
	 * side while the user turns that way.
	 */
	private Transition			m_oTurnTransitionL = null;
    // rotation
    private Rotation			m_oRotation = null;

    // temp vars
    private Vector3				m_pt0 = null;
    /**
     * Scratch start and proposed end of one free-movement step, passed to testTransition.
     */
    private Vector3				m_pt1 = null;
    // Temp matrix
    private Matrix4				m_oTempMatrix = null;
    // position of transition
    private Vector3				m_ptPos = null;
    // direction of transition
    private Vector3				m_vDir = null;

	// need start after GL Ready
	private boolean				m_bStart = false;

    // off-screen renderer for frame requests
    private SweepOffScreen		m_oSweepOffScreen = null;
	

    /**
     * finishTransitionIfNeeded sets a speed that covers the remaining distance in at most this
     * many frames; with m_fD 60 and 24 already covered, (60-24)/12 = 3 units per frame.
     */
    private static int TRANSITION_FINISH_FRAMES = 12;
    

	/**
	 * Builds everything except GL resources, which need a live surface and are created later in
	 * onSurfaceCreated or in queued runnables. The Handler binds to the constructing thread's
	 * looper, and every runnable posted through it runs there.
	 */
	public SweepView(Context context)
	{
		super(context);
		m_oHandler = new Handler();
		// create gl surface view
		m_oGLView = new GLSurfaceView(context);
		// setRenderer starts the GLSurfaceView's render thread, which calls this class's Renderer
		// methods; addView follows so the GL surface sits below the spinner added after it.
		m_oGLView.setRenderer(this);
		// set as background
		addView(m_oGLView);
		// create activity indicator
		m_oActivityIndicator = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
		// Stays hidden until requestMoveToDordefen has to wait for a Dordefen that is not ready.
		m_oActivityIndicator.setVisibility(View.INVISIBLE);
		// add to layout centered
	    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    // Both centring rules together place the spinner in the middle of the layout.
	    layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
	    layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
	    m_oActivityIndicator.setLayoutParams(layoutParams);
		// add to layout
		addView(m_oActivityIndicator);

		// create the resource manager
		m_oResourceManager = new ResourceManager();
		// The view listens for onDordefenReady; stopRequestingFrames registers it again when
		// off-screen rendering ends.
		m_oResourceManager.setListener(this);
		
		// create camera
		m_oCamera = new Camera3D(100, 100, 50, 0.5f, 10000);
		
		// initialize velocity vector
		m_oVelVector = new VelocityVector();
		m_oVelVector.m_nType = 1;

		// initialize movement direction
		m_vMovementDir = new Vector3();

		// create limiter
		m_oLimiter = new FrustumLimiter();

		
		// initialize texture mapping parameters (to avoid null in 3D Renderer)
		m_oTextureMappingParams = new TextureMappingParams(21, 21);
		// initialize camera last pos
		m_ptCamLastPos = new Vector3();

		// create Rotation
		m_oRotation = new Rotation();			

		// for computing transition matrices (temp)
		m_fTransitionMatrices = new float[2][16];
		// One inverse per Dordefen of the current transition, matching m_fTransitionMatrices by
		// index; drawScene passes them to updateMappingGrid.
		m_aTMInv = new Matrix4[] { new Matrix4(),  new Matrix4() };

		// for intersecting camera mvmt with transitions
	    m_pt0 = new Vector3();
	    // Reused for every movement step so processDisplacements allocates nothing per frame.
	    m_pt1 = new Vector3();

		// just to avoid repeated instantiations
	    m_oTempMatrix = new Matrix4();

	    // m_ptPos and m_vDir receive GetPositionAndDirection output before it is copied into the
	    // camera.
	    m_ptPos = new Vector3();
	    m_vDir = new Vector3();

	}	
	
	/**
	 * Runs on the main thread on every layout size change, including the first. The FOV is
	 * refitted to the new aspect, then the Dordefen's direction is reapplied so the limiter can
	 * clamp it against the new frustum.
	 */
	@Override
	protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
		super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);
		// notify camera viewport has changed
		if (m_oSweep != null) {		// not required to update if sweep is empty
			// updateCameraViewport reads the sweep's first Dordefen, which is why it is skipped
			// while there is no sweep.
			updateCameraViewport();
			if(m_oCurDordefen != null) {
				// update direction
				m_oCamera.setDirection(m_oCurDordefen.m_vCamDir.x, m_oCurDordefen.m_vCamDir.y, m_oCurDordefen.m_vCamDir.z, true);
				// update direction (limiter)
				m_oLimiter.TestLimits(m_oCamera, m_oCurDordefen);
			}		
		}
	}

	/**
	 * <p>
	 * 	Used in order to free resources.
	 * 	<b><em>The lifecycle of the SweepView after this method is called is undefined.</em></b> 
	 * </p>
	 * <p>
	 * 	This method must be eventually called in Main Thread.
	 * </p>
	 * 
	 */
	public void dispose() {
		// pause gl view if ready
		if(m_bGLViewReady) m_oGLView.onPause();
		// unset sweep
		setSweep(null);
		// free handler
		m_oHandler = null;
		// unset sweep for sweep off-screen
		if(m_oSweepOffScreen != null) {
			// setSweep(null) has already cancelled any pending autodrive runnable through
			// m_oHandler by this point, which is why the handler is cleared only after it.
			m_oSweepOffScreen.dispose();
			m_oSweepOffScreen = null;
		}
		// destroy resource manager
		if(m_oResourceManager != null) {
			// Released last, after setSweep(null) has already handed it a null sweep.
			m_oResourceManager.dispose();
			m_oResourceManager = null;
		}
	}
	

	/**
	 * <p>
	 * 	Called when hosting activity is paused (suspend/backgrounding).	
	 * 	Called in Main Thread.
	 * </p>
	 */
	public void onPause() {
		// pause gl view
		m_oGLView.onPause();
		// cancel autodrive
		setAutodrive(false);
		// hide activity indicator
		m_oActivityIndicator.setVisibility(View.INVISIBLE);
		// reset velocity vector
		m_fVelocityForward = 0;
		// Velocities are zeroed so the camera does not keep moving when frames resume.
		m_fVelocityRightward = 0;
		m_fVelocityUpward = 0;
		// reset smooth frame rate
		smoothedDeltaRealTime_ms = 17.5f;
		// The frame-time estimate restarts from its initial value rather than carrying over the
		// pre-pause rate.
		movAverageDeltaTime_ms = smoothedDeltaRealTime_ms;
		// Zero makes the first frame after resume skip the long gap spent paused.
		lastRealTimeMeasurement_ms = 0;
		// set operation
		m_nOperation = OPERATION_NAVIGATION;
		// reset to NULL the next dordefen
		m_oNextDordefen = null;
		// reset fading
		m_bWillFadeToNextDordefen = false;
		// if we are at some transition snap camera and finish
		if (m_oTransition != null) {
			// get final position and direction
			m_oTransition.GetPositionAndDirection(-1, m_ptPos, m_vDir);
			// set camera position and direction
			m_oCamera.setPosition(m_ptPos.x, m_ptPos.y, m_ptPos.z, false);
			// Snapping the camera to the end pose completes the transition at once instead of
			// leaving it half done across the pause.
			m_oCamera.setDirection(m_vDir.x, m_vDir.y, m_vDir.z, true);			
			// switch to the dordefen the transition leads to
			Dordefen oDordefen = m_oTransition.m_aVoovios.get(m_oTransition.m_nPortalOut);
			// m_nPortalOut picks the exit from the transition's two Dordefen; when that exit is
			// already current, setCurrentDordefen is skipped and the turn transitions stay as they
			// were.
			if (oDordefen != m_oCurDordefen) {
				// Must be set before setCurrentDordefen, whose left/right turn choice reads
				// m_oPrevDordefen.
				m_oPrevDordefen = m_oCurDordefen;
				setCurrentDordefen(oDordefen);
			}
			// reset transition
			m_oTransition = null;
		}
        // destroy snapshot
		destroySnapshotWithoutOpenGLContext();
		// destroy all ready voovios
		if(m_oSweep != null) {
			// The GL context is lost on pause, so textures are only forgotten, not deleted; each
			// ready Dordefen drops to STATE_BYTEARRAY when its compressed bytes remain, or
			// STATE_VOID otherwise, so it no longer counts as STATE_READY.
			for(Dordefen oDordefen : m_oSweep.m_aVoovios) {
				// destroy ready ones
				if(oDordefen.m_nState == Dordefen.STATE_READY) {
					// The without-context variant is used because onPause runs on the main thread,
					// not the GL thread.
					oDordefen.DestroyWithoutOpenGLContext();
					// change status
					oDordefen.m_nState = (oDordefen.m_baImage != null) ?
										Dordefen.STATE_BYTEARRAY : Dordefen.STATE_VOID;
				}
			}
		}
		
		// set as not ready
		m_bGLViewReady = false;
	}

	/**
	 * <p>
	 * 	Called when hosting activity is resumed.	
	 * </p>
	 */
	public void onResume() {
		// resume gl view
		m_oGLView.onResume();
	}

	
    /**
     * <p>
	 * 	Assign global texture mapping parameters to be used when computing quad texture mappings
	 * 	using hermite curves.
     * </p>
     * @param oTextureMappingParams Reference to texture mapping parameters class. 
     */
    public void setTextureMappingParams(TextureMappingParams oTextureMappingParams)
    {
        // Only the reference is stored; setSweep later writes aspect and orientation into this
        // object and passes it to the Sweep, so replacing it after setSweep leaves the Sweep
        // holding the earlier object.
        m_oTextureMappingParams = oTextureMappingParams;		
    }

    /**
     * <p>
     * 	Set properties individually (angles, mods and offsetY) for two control points of a Hermite Curve.
     * 	See HermiteCurve and TextureMappingParams.
     * </p>
     * @param orientation HORIZONTAL = 0, any other value VERTICAL. 
     * @param fAngle0 Angle 0.
     * @param fMod0 Control point modifier 0.
     * @param fAngle1 Angle 1.
     * @param fMod1 Control point modifier 1.
     * @param fOffsetY Offset of UV frustum center in vertical.
     */
	public void setTextureMappingParams(int orientation, float fAngle0, float fMod0, float fAngle1, float fMod1, float fOffsetY)
	{
		// Changes are written in place into the object m_oTextureMappingParams refers to, the same
		// one setSweep passed to the Sweep.
		HermiteCurveParams oHCP;
	    // Only exactly TEXTURE_MAPPING_HORIZONTAL selects the horizontal curve; every other
	    // integer edits the vertical one.
	    if (orientation == TEXTURE_MAPPING_HORIZONTAL)
	    {
	        oHCP = m_oTextureMappingParams.m_oHCPHorizontal;
	    }
	    else
	    {
	        oHCP = m_oTextureMappingParams.m_oHCPVertical;
	    }
	    // copy per-element (quick)
	    oHCP.m_fAngle[0] = fAngle0;
	    // Index 0 and 1 are the two Hermite control points: each takes its angle and its modifier.
	    oHCP.m_fAngle[1] = fAngle1;
	    oHCP.m_fMod[0] = fMod0;
	    oHCP.m_fMod[1] = fMod1;
	    // Offset of the UV frustum centre in vertical, per the method's own contract.
	    oHCP.m_fOffsetY = fOffsetY;
	}	

	/**
	 * 	Get the currently shown Sweep instance.
	 * 
	 * @return Sweep object.
	 */
	public Sweep getSweep()
	{
		// Returns the live sweep, which is null after dispose or setSweep(null).
		return m_oSweep;
	}

	/**
	 * <p>
	 * 	Set the sweep. The OpenGL textures of the previous sweep's ready voovios are destroyed.
	 * </p>
	 * <p> 
	 * 	<b>No action will be taken if the current sweep is the same that the one to be set.</b>
	 * </p>
	 * <p>
	 * 	<b>Can be called in Main Thread.</b>
	 * </p>
	 * 
	 * @param sweep Reference to Sweep object, or null.
	 */
	public void setSweep(Sweep sweep)
	{
		// set dordefen 0
		setSweep(sweep, 0);
	}


	/**
	 * Set the sweep, and starts showing the Dordefen number n. See <code>setSweep(Sweep sweep)</code>.
	 * 
	 * @param sweep Sweep object.
	 * @param firstDordefenIndex Index of first Dordefen to show.
	 */
	public void setSweep(Sweep sweep, int firstDordefenIndex)
	{
		// test if interesting to set
		if (m_oSweep == sweep) return;

	    // deactivate autodrive
	    setAutodrive(false);
	    // hide activity indicator
		m_oActivityIndicator.setVisibility(View.INVISIBLE);
		// reset velocity vector
		m_fVelocityForward = 0;
		// All user velocities are cleared so the new sweep starts from rest.
		m_fVelocityRightward = 0;
		m_fVelocityUpward = 0;
		// set operation
		m_nOperation = OPERATION_NAVIGATION;
		// reset transition
		m_oTransition = null;
		// reset to NULL the next dordefen
		m_oNextDordefen = null;
		// reset fading
		m_bWillFadeToNextDordefen = false;
		// reset current dordefen
		m_oCurDordefen = null;

	    // Zero clears the zoom state: unless m_fMinFOV was set to zero, updateCameraViewport will
	    // not report a zoom-out, and cameraToDordefenStartPosition reapplies the maximum FOV.
	    m_fCurFOV = 0;

	    // destroy previous sweep textures
	    if (m_oSweep != null) {
			// destroy all ready voovios of previous sweep; must be done in OPENGL Thread
	    	m_oGLView.queueEvent(new Runnable() {
				// Captures the outgoing sweep in a field at construction, because m_oSweep is
				// overwritten below before the queued runnable runs on the GL thread.
				final private Sweep    m_oPreviousSweep = m_oSweep;
	            // Runs on the GL thread where the context is current, so Destroy can free the
	            // textures for real, unlike the context-free variant used in onPause.
	            public void run()
	            {
	                // Only STATE_READY entries hold GL objects; all others are left untouched.
	                for (Dordefen oDordefen : m_oPreviousSweep.m_aVoovios) {
	                	// destroy ready ones
	                	if(oDordefen.m_nState == Dordefen.STATE_READY) {
		                	oDordefen.Destroy();
		                    // change status
		                	oDordefen.m_nState = (oDordefen.m_baImage != null) ?
		                						Dordefen.STATE_BYTEARRAY : Dordefen.STATE_VOID;
	                	}
	                }
	            }
	        });
    	}
		

	    // set sweep object
	    m_oSweep = sweep;
	    // The ResourceManager receives the new sweep, or null, for its download and uncompress
	    // queue.
	    m_oResourceManager.setSweep(m_oSweep);

		// assign voovios and constants to limiters
		if(m_oSweep != null) {
			// limiters (will adapt to new dordefen dimensions later on view "resize")
			m_oLimiter.Init(m_oSweep);
			// set initial aspect (will be updated when changing properties)
			m_oTextureMappingParams.setAspect((float)m_oSweep.m_nWidth/m_oSweep.m_nHeight);
			// The aspect is cast to float before dividing, so a 1920x1080 sweep gives 1.7778
			// rather than the integer 1.
			m_oTextureMappingParams.setOrientation(m_oSweep.m_nOrientation);
			// also set to sweep (mainly for fetching when starting SweepOffScreen)
			m_oSweep.setTextureMappingParams(m_oTextureMappingParams);
			// start from first dordefen (otherwise started when the surface is created)
		    if (m_bGLViewReady) {
		    	// Without a surface, onSurfaceCreated later posts startFrom(0), so
		    	// firstDordefenIndex is honoured only when the GL view is already up.
		    	startFrom(firstDordefenIndex);
		    }
		}
	}


	/**
	 * Start from the given dordefen.
	 * 
	 * @param nDordefenId ID of Dordefen to start from (0 defines first dordefen).
	 */
	private void startFrom(int nDordefenId) {
		// Clamps the index into the sweep (size 5: 9 becomes 4, -2 becomes 0). It then sets
		// m_bStart so startAutodriveIfNeeded can arm the start timer once, fits the camera to the
		// viewport, and places it in the chosen Dordefen.
		if (m_oSweep == null) return;
		// limit id
		if (nDordefenId < 0) {
			nDordefenId = 0;
		}
		else if (nDordefenId > m_oSweep.size() - 1) {
			// The upper bound is the last valid index, size - 1.
			nDordefenId = m_oSweep.size() - 1;
		}
	    // start
	    m_bStart = true;
		// initialize camera viewport
		updateCameraViewport();
	    // assign current dordefen - will get and init it
	    requestMoveToDordefen(m_oSweep.m_aVoovios.get(nDordefenId), false);
	}




	/**
	 * Places the camera in oDordefen, either at once when it is STATE_READY, or after the
	 * ResourceManager reports it ready through onDordefenReady. Any running velocity vector and
	 * queued loads are discarded first, and the fade choice is stored for executeMoveToDordefen.
	 */
	private void requestMoveToDordefen(Dordefen oDordefen, boolean bFade) {
		// disable transitions
		m_oVelVector.Zero();
		// clear resource manager
		m_oResourceManager.ClearQueue();
		// set previous dordefen
		int nIdx = m_oSweep.m_aVoovios.indexOf(oDordefen);
		// The previous Dordefen is always taken as the list neighbour before the target, null for
		// index 0, regardless of where the camera actually came from; setCurrentDordefen uses it
		// to pick turn transitions.
		m_oPrevDordefen = (nIdx == 0) ? null : m_oSweep.m_aVoovios.get(nIdx - 1);
		// set fading
		m_bWillFadeToNextDordefen = bFade;
		// not ready
		if(oDordefen.m_nState < Dordefen.STATE_READY) {
			// show activity indicator
        	if (m_oCurDordefen != null) {		// not show activity indicator for init
        		// With no current Dordefen yet, this is the first load after setSweep, and the
        		// spinner stays hidden.
        		m_oActivityIndicator.setVisibility(View.VISIBLE);
        	}
			// set next dordefen
			m_oNextDordefen = oDordefen;
			// download & uncompress and create
			m_oResourceManager.waitForReady(oDordefen);
			// set higher priority
			m_oResourceManager.setState(oDordefen, Dordefen.STATE_READY);
		}
		// dordefen ready
		else {
			// reset to NULL the "next" dordefen: drawScene can be called even while loading!!! 
			m_oNextDordefen = null;
			// Dordefen ready - execute operations
			executeMoveToDordefen(oDordefen);
		}
	}
	
	/**
	 * Executes post-loading dordefen operations, either directly or after the
	 * dordefen was reported ready by the resource manager.
	 *  
	 * @param oDordefen Dordefen to make current. Called in Main Thread.
	 */
	private void executeMoveToDordefen(final Dordefen oDordefen) {
		// hide activity indicator
		m_oActivityIndicator.setVisibility(View.INVISIBLE);
		// launch fading operation
		if(m_bWillFadeToNextDordefen) {
			// create and update snapshot image
			// must be exec. in OPENGL thread
			m_oGLView.queueEvent(new Runnable() {
				// Runs on the GL thread: it renders one frame of the still-current Dordefen into
				// the snapshot framebuffer, then switches Dordefen, so drawScene can blend that
				// captured image out over m_nFadeSteps frames.
				public void run() {					
			        // render entire frame to buffer
					GLES11Ext.glBindFramebufferOES(GLES11Ext.GL_FRAMEBUFFER_OES, m_oFrameBuffersIDs[0]);
			        // gl is passed as null; drawScene itself uses only the static GLES11 calls,
			        // and the same null is passed on to Dordefen.draw.
			        drawScene(null);
					// Rebinding framebuffer 0 sends the following frames to the screen again.
					GLES11Ext.glBindFramebufferOES(GLES11Ext.GL_FRAMEBUFFER_OES, 0);
					// set operation
					m_nOperation = OPERATION_FADE;
					// change dordefen
					m_oTransition = null;
					// The camera is moved before setCurrentDordefen, because that method derives
					// m_vMovementDir from the camera position and updates the limiter from the
					// camera.
					cameraToDordefenStartPosition(oDordefen);
					setCurrentDordefen(oDordefen);
					// reset fading
					m_bWillFadeToNextDordefen = false;
					// start if needed
					startAutodriveIfNeeded();
				}
			});
		}
		// just change dordefen without fading
		else {
			// The transition is dropped first so setCurrentDordefen computes the movement
			// direction from the no-transition case.
			m_oTransition = null;
			// set camera position and direction on dordefen
			cameraToDordefenStartPosition(oDordefen);
			// set new current dordefen
			setCurrentDordefen(oDordefen);
			// reset fading
			m_bWillFadeToNextDordefen = false;
			// start if needed
			startAutodriveIfNeeded();
		}
	}


	/**
	 * Acts at most once per startFrom, since m_bStart is consumed by the first Dordefen shown. A
	 * negative m_nAutodriveOnStart disables it, and 0 posts without delay. The runnable is kept in
	 * a field so setAutodrive(false) can cancel it before it fires.
	 */
	private void startAutodriveIfNeeded() {
		if (m_bStart && m_nAutodriveOnStart >= 0) {
			m_bStart = false;
			m_oAutodriveRunnable = new Runnable() {
			public void run() {
				m_oAutodriveRunnable = null;
				setAutodrive(true); }};
			m_oHandler.postDelayed(m_oAutodriveRunnable, m_nAutodriveOnStart);
		}
	}
	
	/**
	 * Makes oDordefen current and derives what depends on it: left and right turn transitions, the
	 * movement direction, the limiter frustum, autodrive velocity, and the listener and
	 * ResourceManager updates. It is called from the main thread and from the GL thread (fade
	 * runnable, transition end).
	 */
	private void setCurrentDordefen(Dordefen oDordefen) {
		// set dordefen as current
		m_oCurDordefen = oDordefen;
		// f0 and f1 stay 0 when the matching transition is absent, which the turn tests below
		// treat like a straight one.
		float f0, f1;
		Transition oTransition0 = null;
		Transition oTransition1 = null;
		f0 = f1 = 0;
		m_oTurnTransitionL = null;
		m_oTurnTransitionR = null;
		// get sides angles
		if(m_oCurDordefen.m_aTransitions[Dordefen.REG_TRANSITION_SRC] != null) {
			oTransition0 = m_oCurDordefen.m_aTransitions[Dordefen.REG_TRANSITION_SRC];
			f0 = oTransition0.getAngleBetweenPortalNormals();
		}
		if(m_oCurDordefen.m_aTransitions[Dordefen.REG_TRANSITION_DST] != null) {
			oTransition1 = m_oCurDordefen.m_aTransitions[Dordefen.REG_TRANSITION_DST];
			f1 = oTransition1.getAngleBetweenPortalNormals();
		}
		// get right turn
		// positive next turn and negative previous turn, test prev dordefen
		if(oTransition0 != null && f0 > 0 && oTransition1 != null && f1 < 0) {
			// no prev dordefen, or coming from the next dordefen - take previous transition
			if(m_oPrevDordefen == null || m_oPrevDordefen == oTransition0.m_aVoovios.get(1)) {
				m_oTurnTransitionR = oTransition1;
			}
			// coming from the previous dordefen - take next transition
			else if(m_oPrevDordefen == oTransition1.m_aVoovios.get(0)) {	
				m_oTurnTransitionR = oTransition0;
			};
		}
		// positive turn
		else if(oTransition0 != null && f0 > 0) m_oTurnTransitionR = oTransition0;
		// negative turn
		else if(oTransition1 != null && f1 < 0) m_oTurnTransitionR = oTransition1;
		// get left turn
		// negative next turn and positive previous turn, test prev dordefen
		if(oTransition0 != null && f0 < 0 && oTransition1 != null && f1 > 0) {
			// no prev dordefen, or coming from the next dordefen - take previous transition
			if(m_oPrevDordefen == null || m_oPrevDordefen == oTransition0.m_aVoovios.get(1)) {
				m_oTurnTransitionL = oTransition1;
			}
			// coming from the previous dordefen - take next transition
			else if(m_oPrevDordefen == oTransition1.m_aVoovios.get(0)) {	
				m_oTurnTransitionL = oTransition0;
			};
		}
		// negative turn
		else if(oTransition0 != null && f0 < 0) m_oTurnTransitionL = oTransition0;
		// positive turn
		else if(oTransition1 != null && f1 > 0) m_oTurnTransitionL = oTransition1;
		// compute movement direction
		Vector3 ptStart = null, ptEnd = null;
		// For a rotation the direction is simply +X. For a forward or absent transition it runs
		// from the camera toward the portal ahead, falling back to camera+X. Camera (0,0,0) and
		// portal centre (10,0,0) give (1,0,0).
		if(m_oTransition instanceof Rotation) {
			ptStart = new Vector3();
			ptEnd = new Vector3(1,0,0);
		}
		else if (m_oTransition != null) {
			// At the end of a transition this runs while m_oTransition still holds the finished
			// one, so its m_nDir decides the direction; callers null it only afterwards.
			if (m_oTransition.m_nDir == Transition.DIR_0_1) {
				ptStart = m_oCamera.m_ptPos; ptEnd = (m_oCurDordefen.m_aTransitions[Dordefen.REG_TRANSITION_SRC] != null) ?
					m_oCurDordefen.m_aTransitions[Dordefen.REG_TRANSITION_SRC].m_aPortals[0][0].m_ptCenter :
					VectorMath.add(ptStart, VectorMath.UNIT_X); }
			else  if (m_oTransition.m_nDir == Transition.DIR_1_0) {
				ptStart = (m_oCurDordefen.m_aTransitions[Dordefen.REG_TRANSITION_DST] != null) ?
					m_oCurDordefen.m_aTransitions[Dordefen.REG_TRANSITION_DST].m_aPortals[1][1].m_ptCenter :
					m_oCurDordefen.m_ptCamPos;
				// Backward crossing points from the portal behind, or from the Dordefen's
				// m_ptCamPos when none exists, toward the camera.
				ptEnd = m_oCamera.m_ptPos; }
		}
		else {
			ptStart = m_oCamera.m_ptPos; ptEnd = (m_oCurDordefen.m_aTransitions[Dordefen.REG_TRANSITION_SRC] != null) ?
				m_oCurDordefen.m_aTransitions[Dordefen.REG_TRANSITION_SRC].m_aPortals[0][0].m_ptCenter :
				VectorMath.add(ptStart, VectorMath.UNIT_X); }
		// The difference is normalised below, so only direction, not distance, is kept.
		m_vMovementDir.x = ptEnd.x - ptStart.x;
		m_vMovementDir.y = ptEnd.y - ptStart.y;
		m_vMovementDir.z = ptEnd.z - ptStart.z;
		m_vMovementDir.normalize();
		// update frustum limiters
		m_oLimiter.UpdateFrustum(m_oCamera);
        // compute autodrive velocity if needed
        if(m_bAutoDrive) {
        	// Autodrive continues into the new Dordefen only when it has a transition ahead;
        	// otherwise a posted stop lets the current frame finish before autodrive ends.
        	if(hasAutodrive()) {
        		computeAutodriveVelocity();
        	}
        	else {
        		// post so that autodrive stops at the end
        		m_oHandler.post(new Runnable() { public void run() { setAutodrive(false); } });
        	}
        }
        // notify position has changed
		m_oHandler.postDelayed(new Runnable() { public void run() {
			// Reads m_oCurDordefen when it runs, so a quick second switch within 16 ms reports
			// only the newer Dordefen's id.
			if (m_oSweepViewListener != null) m_oSweepViewListener.onPositionChanged(m_oCurDordefen.m_nId, m_oSweep.size()); } }, 16);
        // update resourcemanager dordefen (for download and uncompress queue)
        m_oResourceManager.setCurrentDordefen(m_oCurDordefen);
    }

	/**
	 * Resets tilt, Y rotation and FOV, then places the camera. The first Dordefen uses
	 * m_ptNearestInsideVolume, or a point 0.1 behind the portal ahead when that transition is a
	 * rotation. Any other Dordefen uses the exit portal [1][1] of its transition behind. The
	 * camera faces m_vCamDir and is finally nudged 0.05 forward.
	 */
	private void cameraToDordefenStartPosition(Dordefen oDordefen) {
	    Vector3 vCamDir;
	    // camera
	    m_oCamera.setTilt(0);
	    m_oCamera.setRotateY(0);
	    // camera zoom
        if(m_fCurFOV != m_fMaxFOV) {
        	m_fCurFOV = m_fMaxFOV;
            // The GL projection is rebuilt in a queued runnable because this method can run on the
            // main thread.
            m_oCamera.setFov(m_fMaxFOV);
            // update projection (exec in OPENGL thread)
            m_oGLView.queueEvent(new Runnable() {
                // Runs later on the GL thread and reads the camera FOV and viewport ratio at that
                // time.
                public void run()
                {
                    GLES11.glMatrixMode(GL10.GL_PROJECTION);		// set projection matrix
                    GLES11.glLoadIdentity();
                    GLESUtil.gluPerspective(m_oCamera.getFov(), m_oCamera.getViewport().getRatio(), m_oCamera.m_fNear, m_oCamera.m_fFar);
                }
            });
        	// notify zooming
			m_oHandler.post(new Runnable() { public void run() {
				// Posted so the zoom-out notice reaches the listener on the main thread even when
				// called from the GL thread.
				if (m_oSweepViewListener != null) m_oSweepViewListener.onZoomStateChanged(false); } });
        }
        // start position
    	Vector3 ptPos; 
        // Every Dordefen other than index 0 must have a REG_TRANSITION_DST, since it is
        // dereferenced below without a null check.
        if(oDordefen == m_oSweep.m_aVoovios.get(0)) {   // -->
        	// if rotation get a point slightly behind the outgoing portal
        	if(oDordefen.m_aTransitions[Dordefen.REG_TRANSITION_SRC] != null && oDordefen.m_aTransitions[Dordefen.REG_TRANSITION_SRC].isRotation()) {
        		Vector3 vN = oDordefen.m_aTransitions[Dordefen.REG_TRANSITION_SRC].m_aPortals[0][0].m_vN;
        		Vector3 ptOut = oDordefen.m_aTransitions[Dordefen.REG_TRANSITION_SRC].m_aPortals[0][0].m_ptCenter;
        		// The point lies 0.1 units against the portal normal: centre (5,0,0) with normal
        		// (1,0,0) gives (4.9,0,0).
        		ptPos = new Vector3(ptOut.x - 0.1f * vN.x, ptOut.y - 0.1f * vN.y, ptOut.z - 0.1f * vN.z);
        	}
        	else ptPos = oDordefen.m_ptNearestInsideVolume; 
        }
        else {							// <--
    		// The portal [1][1] of the transition behind is the entry point of this Dordefen.
    		ptPos = oDordefen.m_aTransitions[Dordefen.REG_TRANSITION_DST].m_aPortals[1][1].m_ptCenter; 
    	}
        // direction
        vCamDir = oDordefen.m_vCamDir;
        // set camera position
        m_oCamera.setPosition(ptPos.x, ptPos.y, ptPos.z, false);
        // set direction
        m_oCamera.setDirection(vCamDir.x, vCamDir.y, vCamDir.z, true);
        // move the cam a little bit forward to leave "nearest inside" voovios
        m_oCamera.moveHorizontallyForward(0.05f, true);
	}

	/**
	 * Sets the viewport to the whole view and fits the maximum FOV to it from the first Dordefen's
	 * size and FOV. When the screen is wider than the Dordefen, the vertical FOV shrinks so the
	 * horizontal extent stays within the Dordefen's. Any zoom is reset, and the GL viewport and
	 * projection are then queued.
	 */
	private void updateCameraViewport() {
		// Values are in pixels of this layout, which also sizes the GL surface and the snapshot.
		int nScreenWidth = getWidth();
		int nScreenHeight = getHeight();
        // get viewport screen object (transparent assignment)
        Viewport oViewport = m_oCamera.getViewport();
        // set offset and screen dimensions
        oViewport.setOffsetX(0);
        oViewport.setOffsetY(0);
        oViewport.setWidth(nScreenWidth);
        // The viewport always starts at offset 0 and spans the whole view.
        oViewport.setHeight(nScreenHeight);
        // get info from first dordefen
        Dordefen oDordefen = m_oSweep.m_aVoovios.get(0);
        // if we are zoomed in, notify zooming out after updating the field of view
        boolean bZoomAfterUpdate = (m_fCurFOV == m_fMinFOV) ? true : false;
        // get Dordefen aspect
        float fDordefenAspect = (float)oDordefen.m_nWidth / (float)oDordefen.m_nHeight;
        // get screen aspect
        float fScreenAspect = (float)nScreenWidth / (float)nScreenHeight;
        // compare and set max field of view
        if(fScreenAspect > fDordefenAspect) {
        	// For a 4:3 Dordefen with FOV 60 on a 16:9 screen: tan(30°)=0.5774, times
        	// 1.3333/1.7778 gives 0.4330, atan gives 23.41°, doubled 46.83, minus 0.1 gives 46.73.
        	m_fMaxFOV = (float)(2 * Math.atan(Math.tan(0.5 * oDordefen.m_fFOV * Math.PI / 180.0f) *
        							fDordefenAspect / fScreenAspect) * 180.0f / Math.PI) - 0.1f;

        }
        else {
        	// A screen as wide as or narrower than the Dordefen keeps its FOV unchanged.
        	m_fMaxFOV = oDordefen.m_fFOV;
        }
        // set current FOV
        m_fCurFOV = m_fMaxFOV;
        // Any zoom level is discarded, and the camera takes the new maximum.
        m_oCamera.setFov(m_fCurFOV);
        // update frustum limiters
		m_oLimiter.UpdateFrustum(m_oCamera);
        // notify zooming out
		if(bZoomAfterUpdate) {
			// Called directly, so the listener runs on whichever thread called this method.
			if (m_oSweepViewListener != null) m_oSweepViewListener.onZoomStateChanged(false);
		}
        // set GLViewport and projection
        setGLViewportAndProjection();
	}

	/**
	 * Does nothing before the surface exists; onSurfaceCreated calls it again when a current
	 * Dordefen survives a surface rebuild. The runnable reads the camera viewport on the GL
	 * thread, applies glViewport and the projection, and resizes the snapshot to match.
	 */
	private void setGLViewportAndProjection() {
		if (!m_bGLViewReady) return;
        // set viewport (transparent; OPENGL thread)
        m_oGLView.queueEvent(new Runnable() {
            // Runs on the GL thread where the context is current, which every GL call below
            // requires.
            public void run()
            {
                // get viewport
                Viewport oViewport = m_oCamera.getViewport();
                // viewport for GL
                GLES11.glViewport((int)oViewport.getOffsetX(),
                                    (int)oViewport.getOffsetY(),
                                    oViewport.getWidth(),
                                    oViewport.getHeight()
                );
                // set projection matrix
                GLES11.glMatrixMode(GL10.GL_PROJECTION);
                // The projection matrix is reloaded so the new FOV and aspect take effect.
                GLES11.glLoadIdentity();
                GLESUtil.gluPerspective(m_oCamera.getFov(), oViewport.getRatio(),
                                          m_oCamera.m_fNear, m_oCamera.m_fFar);
                // create snapshot
                createSnapshot(oViewport.getWidth(), oViewport.getHeight());
            }
        });
	}

	/**
	 * Runs on the GL thread. A snapshot with a matching frame size is kept; otherwise it is
	 * rebuilt with a 16-bit depth renderbuffer and a framebuffer joining the snapshot texture and
	 * that depth buffer.
	 */
	private void createSnapshot(int nWidth, int nHeight) {
		// if snapshot exists
		if (m_oSnapshot != null) {	
			// destroy snapshot if screen size has changed
	        if (m_oSnapshot.m_szFrame.x != nWidth ||
	            m_oSnapshot.m_szFrame.y != nHeight)
	        {
	        	destroySnapshot();
	        }
		}
		// construct snapshot
		if (m_oSnapshot == null) {
			// Create presumably allocates the texture that is later attached as colour.
			m_oSnapshot = new Snapshot(nWidth, nHeight);
            m_oSnapshot.Create();
            // create depth renderbuffers & transfer data
            m_oDepthRenderBufferIDs = new int[1];
            GLES11Ext.glGenRenderbuffersOES(1, m_oDepthRenderBufferIDs, 0);
            GLES11Ext.glBindRenderbufferOES(GLES11Ext.GL_RENDERBUFFER_OES, m_oDepthRenderBufferIDs[0]);
            // The depth buffer uses the snapshot's texture size, not the frame size, so both
            // attachments have equal dimensions.
            GLES11Ext.glRenderbufferStorageOES(GLES11Ext.GL_RENDERBUFFER_OES, GLES11Ext.GL_DEPTH_COMPONENT16_OES, (int)m_oSnapshot.m_szTexture.x, (int)m_oSnapshot.m_szTexture.y);
            GLES11Ext.glBindRenderbufferOES(GLES11Ext.GL_RENDERBUFFER_OES, 0);
	        // create framebuffers object & transfer data
        	m_oFrameBuffersIDs = new int[1];
            GLES11Ext.glGenFramebuffersOES(1, m_oFrameBuffersIDs, 0);
            GLES11Ext.glBindFramebufferOES(GLES11Ext.GL_FRAMEBUFFER_OES, m_oFrameBuffersIDs[0]);
            GLES11Ext.glFramebufferTexture2DOES(GLES11Ext.GL_FRAMEBUFFER_OES, GLES11Ext.GL_COLOR_ATTACHMENT0_OES, GLES11.GL_TEXTURE_2D, m_oSnapshot.m_aTextureIDs[0], 0);
            GLES11Ext.glFramebufferRenderbufferOES(GLES11Ext.GL_FRAMEBUFFER_OES, GLES11Ext.GL_DEPTH_ATTACHMENT_OES, GLES11Ext.GL_RENDERBUFFER_OES, m_oDepthRenderBufferIDs[0]);
            // Unbinding returns rendering to the on-screen framebuffer.
            GLES11Ext.glBindFramebufferOES(GLES11Ext.GL_FRAMEBUFFER_OES, 0);
            // this can happen if fbo is not available
            int nError = GLES11.glGetError();
            // A GL error is only logged; the snapshot and buffer names stay assigned.
            if (nError != 0) {
                Log.e("SweepView::Snapshot", "GLES11 GLError: " + Integer.toString(nError));
            }
            else {
            	// verify status 
                int nStatus = GLES11Ext.glCheckFramebufferStatusOES(GLES11Ext.GL_FRAMEBUFFER_OES);
                // check: status not complete
                if (nStatus != GLES11Ext.GL_FRAMEBUFFER_COMPLETE_OES) {
                	// An incomplete framebuffer is also only logged.
                	Log.e("SweepView::Snapshot", "GLES11Ext Status: " + Integer.toString(nStatus));
                }
            }
		}
	}

	/**
	 * GL-thread counterpart of destroySnapshotWithoutOpenGLContext: it deletes the texture,
	 * framebuffer and renderbuffer names in the live context.
	 */
	private void destroySnapshot() {
		if (m_oSnapshot != null) {
			m_oSnapshot.Destroy();
			m_oSnapshot = null;
			// destroy frame buffers
			GLES11Ext.glDeleteFramebuffersOES(1, m_oFrameBuffersIDs, 0);
			m_oFrameBuffersIDs = null;
			// destroy depth render buffers
			GLES11Ext.glDeleteRenderbuffersOES(1, m_oDepthRenderBufferIDs, 0);
			m_oDepthRenderBufferIDs = null;
		}		
	}

	/**
	 * Used from onPause, when the context is gone, so the GL names are only forgotten, not
	 * deleted.
	 */
	private void destroySnapshotWithoutOpenGLContext() {
		if (m_oSnapshot != null) {
			m_oSnapshot.DestroyWithoutOpenGLContext();
			m_oSnapshot = null;
			// forget frame buffers and depth render buffers
			m_oFrameBuffersIDs = null;
			m_oDepthRenderBufferIDs = null;
		}		
	}


	/**
	 * Checks the transition ahead (index 0) then the one behind (index 1), passing the index so
	 * TestTransition knows which side is tested. It returns the first one that reports a hit for
	 * the step pt0 to pt1, or null without a current Dordefen.
	 */
	private Transition testTransition(Vector3 pt0, Vector3 pt1) {
		Transition oTransition;
		if (m_oCurDordefen != null) {
			for (int i = 0; i < 2; i++) {
				if (m_oCurDordefen.m_aTransitions[i] != null) {
					oTransition = m_oCurDordefen.m_aTransitions[i];
					if (oTransition.TestTransition(i, pt0, pt1, m_oCamera)) {						
						return oTransition;
					}
				}		
			}
		}
		return null;
	}
	
	/**
	 * Builds one matrix per Dordefen of m_oTransition. For DIR_0_1, matrix 0 stays identity and
	 * matrix 1 is m_aTR0[1].m_oM; for DIR_1_0, matrix 1 stays identity and matrix 0 is
	 * m_aTR1[0].m_oM. Flat copies go to drawScene and inverses to updateMappingGrid.
	 */
	private void computeTransitionMatrices() {
		// get direction
		for(int i=0; i<2; i++) {
			// initialize matrix
			m_oTempMatrix.identity();
			// for direction 0 -> 1 filter out transition from camera 0 (identity)
			// apply to dordefen 1
			if (m_oTransition.m_nDir == Transition.DIR_0_1) {
				// Only the Dordefen on the far side of the crossing is transformed.
				if (i != 0) m_oTempMatrix.rightMultiply(m_oTransition.m_aTR0[i].m_oM);
			}
			// for direction 1 -> 0 filter out transition from camera 1 instead
			else if (m_oTransition.m_nDir == Transition.DIR_1_0) {
				// Mirror case: the transform comes from m_aTR1, and matrix 1 stays identity.
				if (i != 1) m_oTempMatrix.rightMultiply(m_oTransition.m_aTR1[i].m_oM);
			}
			// copy to arrays
			m_oTempMatrix.FillArray(m_fTransitionMatrices[i]);
			// compute inverse
			m_aTMInv[i].copy(m_oTempMatrix);
			// The inverse is taken from a copy so the forward matrix already stored in the array
			// is not altered.
			m_aTMInv[i].inverse();
		}
	}
	
	/**
	 * <p>
	 * 	Move to a specific dordefen identified by its ID, and can eventually apply fading. 
	 * 	In order to apply fading the scene is captured using a frame buffer object and blended out
	 * 	over the following frames.
	 * </p>
	 * <p> 
	 * 	<b>Moving to a specified dordefen ID interrupts autodrive.</b>
	 * </p>
	 * 
	 * <p>
	 * 	Can be called in Main Thread.
	 * </p>
	 * 
	 * @param nDordefenId Dordefen ID from zero to Sweep size.
	 * @param bWithFade Applies a fading when changing Voovios. 
	 */
	public void moveToPosition(int nDordefenId, boolean bWithFade) {
		// Autodrive stops without finishing the current transition, since requestMoveToDordefen
		// replaces the camera pose anyway.
		if (m_oSweep != null) {
			// deactivate autodrive and assign new dordefen
			setAutodrive(false, false);
			// limit position
			if (nDordefenId < 0) {
				// Out-of-range ids are clamped: with 3 Dordefen, 7 becomes 2 and -1 becomes 0.
				nDordefenId = 0;
			}
			else if (nDordefenId >= m_oSweep.m_aVoovios.size()) {
				// The upper clamp is size - 1, the last valid index.
				nDordefenId = m_oSweep.m_aVoovios.size() - 1;
			}
			// move to dordefen using fading option
			requestMoveToDordefen(m_oSweep.m_aVoovios.get(nDordefenId), bWithFade);
		}
	}

	/**
	 * Whether the Autodrive mode is available at the current dordefen.
	 * 
	 * @return <code>true</code> if the current dordefen has a next transition, or <code>false</code> .
	 */
	public boolean hasAutodrive() {
		// has autodrive if current dordefen has transition, else not
		return (m_oCurDordefen != null && m_oCurDordefen.m_aTransitions[Dordefen.REG_TRANSITION_SRC] != null) ? true : false;
	}

	/**
	 * Whether the autodrive mode is on.
	 * 
	 * @return <code>true</code> if in autodrive mode, or <code>false</code>.
	 */
	public boolean getAutodrive() {
		// The current flag, independent of whether the current Dordefen has a transition ahead.
		return m_bAutoDrive;
	}


	/**
	 * Sets or aborts the autodrive mode.
	 * 
	 * @param bAutodrive If <code>true</code> starts the autodrive mode, or aborts it  if <code>false</code>.
	 */
	public void setAutodrive(boolean bAutodrive) {
	    // This form also finishes a half-done transition when autodrive turns off.
	    setAutodrive(bAutodrive, true);
	}


	/**
	 * Sets or aborts the autodrive mode. See <code>setAutodrive(bOn)</code>.
	 * 
	 * @param bAutodrive If <code>true</code> starts the autodrive mode, or aborts it  if <code>false</code>.
	 * @param bFinishTransition If <code>true</code> finishes the current transition.
	 */
	public void setAutodrive(boolean bAutodrive, boolean bFinishTransition) {
	    // Turning on computes velocities only when a transition lies ahead; otherwise m_bAutoDrive
	    // still becomes true with no velocity computed.
	    if (bAutodrive && !m_bAutoDrive) {  
	    	// check if we have some transition
	        if (hasAutodrive()) computeAutodriveVelocity();
	    }
	    // just deactivate
	    else if (!bAutodrive) {
	    	// was on, turn OFF
	    	if (m_bAutoDrive) {
		        // reset X, Y vectors
		        m_vMovementDir.x = 0;
		        // Zeroing the movement direction stops the forward drift that autodrive set.
		        m_vMovementDir.y = 0;
		        m_vMovementDir.z = 0;
		        // reset direction
		        m_fAutodriveDirection = 0;
		    	// reset right/left velocity
		    	m_fVelocityRightward = 0;
		        // preventing camera from loosing orientation
		        if (bFinishTransition) finishTransitionIfNeeded();
	        }
	        // delete runnable (no autodrive)
	        else if (m_oAutodriveRunnable != null) {
	        	// Autodrive was not yet on, so this cancels a pending start timer from
	        	// startAutodriveIfNeeded before it can turn autodrive on.
	        	m_oHandler.removeCallbacks(m_oAutodriveRunnable);
	        	m_oAutodriveRunnable = null;
	        }
	    }
	    // inform listener
        if (m_oSweepViewListener != null && bAutodrive != m_bAutoDrive) {
            	// The comparison uses the old m_bAutoDrive, which is set only on the next line.
            	m_oSweepViewListener.onAutodriveStateChanged(bAutodrive);
        }
	    // set new state
	    m_bAutoDrive = bAutodrive;
	}


    /**
     * When a transition is less than complete, it switches back to OPERATION_TRANSITION so
     * updateScene drives it to the end on its own, at a speed of at least the remaining distance
     * divided by TRANSITION_FINISH_FRAMES.
     */
    private void finishTransitionIfNeeded() {
        if (m_oTransition != null && m_fTransitionFactor < 1.0f) {
        	// compute fast speed to finish the transition
        	float fVel = (m_oTransition.m_fD-m_fTransitionAccumD) / TRANSITION_FINISH_FRAMES;
        	// A faster current speed is kept; the speed is only ever raised here.
        	if (fVel > m_fTransitionCurVel) {
        		m_fTransitionCurVel = fVel;
        	}
        	// switch back to transition
        	m_nOperation = OPERATION_TRANSITION;
        }
    }

    /**
     * <p>
     * 	Toggle current zoom level if that is possible. When zooming in the view is directed
     * 	towards the given point.
     * </p>
     * @param x X-coordinate of the point to zoom in to. 
     * @param y Y-coordinate of the point to zoom in to. 
     */
    public void toogleZoomLevel(float x, float y) {
    	// return if no dordefen or there's some operation
    	if (m_oCurDordefen == null || m_nOperation != OPERATION_NAVIGATION) return;
   		// computed next direction and next field of view
   		Vector3 vDstDir;
        // dimensions
        float fTexWidth = getWidth(), fTexHeight = getHeight();				
	    // A clone is used so the limiter can adjust the target direction without moving the real
	    // camera; only the result is taken.
	    Camera3D oTempCamera = m_oCamera.Clone();
    	// Zoom-in happens only from the full maximum FOV; any other FOV counts as zoomed and
    	// toggles out.
    	if(m_fCurFOV == m_fMaxFOV) {	// zoom in
    		// check if zooming in is possible
    		if(m_fCurFOV > m_fMinFOV) {
    			// get displacements needed (using old zoom level)
    			float fFactor = (float)(Math.abs(m_oCamera.m_ptPos.x) * Math.tan(m_fCurFOV * Math.PI / 360.0f)) / fTexHeight;
    			// get distance to x = 0
    			float t = -m_oCamera.m_ptPos.x / m_oCamera.m_vOut.x;
    			// convert to direction -> will intersect plane x = 0
        		vDstDir = new Vector3(m_oCamera.m_vOut.x*t,
        								m_oCamera.m_vOut.y*t + (fTexHeight/2.0f - y) * fFactor,
        								m_oCamera.m_vOut.z*t + (x - fTexWidth/2.0f) * fFactor);
        		// fFactor is world units per pixel at the plane x=0: camera x=-10, FOV 50, height
        		// 1000 gives 10*tan(25°)/1000 = 0.00466. The forward ray is scaled to meet x=0 and
        		// shifted by the tap offset from centre. Screen y points down, so it is subtracted
        		// for up; a centre tap leaves the direction unchanged.
        		vDstDir.normalize();
        		// set field of view value
        		m_fCurFOV = m_fMinFOV;
    		}
    		else return;
    	}
    	else {	// zoom out
    		// Zooming out keeps the current direction and only widens the FOV.
    		vDstDir = m_oCamera.m_vOut;
    		m_fCurFOV = m_fMaxFOV;
    	}
        // set direction and field of view
        oTempCamera.setDirection(vDstDir.x, vDstDir.y, vDstDir.z, false);
        oTempCamera.setFov(m_fCurFOV);
        // update camera direction using limiter (avoids problems on zoom-in if trigger is hit)

        m_oLimiter.TestLimits(oTempCamera, m_oCurDordefen);

        // copy direction (could have been aborted)
        vDstDir = oTempCamera.m_vOut;
        // set zoom-in variables
        m_nZoomSteps = 8;
        // Each step covers an eighth of the change: from 46.73 to 25, each step adds -2.72.
        m_fFovStep = (m_fCurFOV - m_oCamera.getFov()) / (float)m_nZoomSteps;
        // The angles are split into per-step radians about the camera side axis and world Y, and
        // updateScene converts them to degrees.
        m_fAngleStepX = m_oCamera.m_vOut.getAngle(vDstDir, m_oCamera.m_vSide) / (float) m_nZoomSteps;
        m_fAngleStepY = m_oCamera.m_vOut.getAngle(vDstDir, VectorMath.UNIT_Y) / m_nZoomSteps;
        // Starting the counter at 0 makes updateScene apply exactly m_nZoomSteps increments before
        // returning to navigation.
        m_nZoomCurStep = 0;
        // Zoom runs frame by frame in updateScene; toogleZoomLevel returns early while it or any
        // other operation is running.
        m_nOperation = OPERATION_ZOOM;   
        // notify listener
    	if (m_oSweepViewListener != null) m_oSweepViewListener.onZoomStateChanged(m_fCurFOV == m_fMinFOV);
    }
	
	
	
	/**
	 * Requires a transition ahead, which is dereferenced unchecked; callers test hasAutodrive
	 * first. The target is 0.1 along the portal normal beyond its centre, the FOV is -1 for
	 * maximum, 0 for current or a custom value, and the turn sign is taken from the transition
	 * angle.
	 */
	private void computeAutodriveVelocity() {
		// compute direction
		Vector3 ptStart = m_oCamera.m_ptPos;
    	Vector3 ptEnd = VectorMath.add(m_oCurDordefen.m_aTransitions[Dordefen.REG_TRANSITION_SRC].m_aPortals[0][0].m_ptCenter,
        		VectorMath.scale(m_oCurDordefen.m_aTransitions[Dordefen.REG_TRANSITION_SRC].m_aPortals[0][0].m_vN, 0.1f));
        // get field of view	
        float fFOV;
        if(m_fAutodriveFOV == -1) fFOV = m_fMaxFOV;
        else if(m_fAutodriveFOV == 0) fFOV = m_fCurFOV;
        else fFOV = m_fAutodriveFOV;
        // if current field of view is different than autodrive field of view
        // zoom to it in steps
		if(m_fCurFOV != fFOV) {
			// The target FOV is stored at once; the 12 steps below move the camera there and turn
			// it toward the Dordefen's m_vCamDir.
			m_fCurFOV = fFOV;
			m_nZoomSteps = 12;
			// Steps are measured from the camera's actual FOV, which may differ from the old
			// m_fCurFOV.
			m_fFovStep = (fFOV - m_oCamera.getFov()) / m_nZoomSteps;
			m_fAngleStepX = m_oCamera.m_vOut.getAngle(m_oCurDordefen.m_vCamDir, m_oCamera.m_vSide) / m_nZoomSteps;
			m_fAngleStepY = m_oCamera.m_vOut.getAngle(m_oCurDordefen.m_vCamDir, VectorMath.UNIT_Y) / m_nZoomSteps;
			// Resetting the counter restarts the zoom even if one was already running.
			m_nZoomCurStep = 0;
			m_nOperation = OPERATION_ZOOM;	
		}
		// turn direction
		Transition oTransition = m_oCurDordefen.m_aTransitions[Dordefen.REG_TRANSITION_SRC];
		// Without a transition f stays 0, which counts as straight.
		float f = 0;
		if (oTransition != null) f = oTransition.getAngleBetweenPortalNormals();
		// set direction as sign of the turn angle, zero means forward
        m_fAutodriveDirection = (f != 0) ? f / Math.abs(f) : 0;
	    // assign
        m_fVelocityRightward = m_fAutodriveDirection;
        // we use directional vector for forward components
        if(f == 0) {
	        // now directional vector with position and direction portals as limits
	        Vector3 vDir = VectorMath.sub(ptEnd, ptStart);
	        vDir.normalize();
	        // The target must lie along the Dordefen's camera direction (positive dot product);
	        // otherwise the movement direction is zeroed and autodrive does not translate.
	        float d = vDir.dot(m_oCurDordefen.m_vCamDir);
   	        if(d > 0) {
	        	m_vMovementDir.x = vDir.x;
	        	m_vMovementDir.y = vDir.y;
	        	m_vMovementDir.z = vDir.z;
	        }
	        else {
	        	m_vMovementDir.x = 0;
	        	m_vMovementDir.y = 0;
	        	m_vMovementDir.z = 0;
	        }
        }
	}	
	
	
	/**
	 * Runs on the GL thread once per frame, before drawScene, and advances whichever operation is
	 * active by one frame.
	 */
	private void updateScene() {
		// **********************
		// *** JUST MOVING  *****
		// **********************
    	// free camera: just navigate
		if (m_nOperation == OPERATION_NAVIGATION) {
			// normalized update
	        float fFactor = smoothedDeltaRealTime_ms / 1000.0f;
			// prepare movement vector
	        float forward = 0, up = 0, sideward = 0;
	        // Autodrive moves straight when the direction is 0 and turns otherwise: at 17.5 ms per
	        // frame, 100 forward gives 1.75 units and 200 sideward gives 3.5 signed by the turn.
	        if (m_bAutoDrive) {
	            // translating
	            if (m_fAutodriveDirection == 0) {
	                // Straight: the displacement is forward speed times elapsed seconds.
	                forward = m_fAutodriveVelocityForward * fFactor;
	            }
                // rotating
	            else {
	                // Turning: the displacement is sideward speed times elapsed seconds, signed by
	                // the turn direction.
	                sideward += m_fAutodriveDirection * m_fAutodriveVelocitySideward * fFactor;
	            }
	        }
	        else {
	        	// translation operations
	        	if(m_fVelocityForward != 0) {
	        		// transform movement to dt base
	        		float fLength = m_fVelocityForward * fFactor;
	        		// transition movement
        			if (m_oTransition != null && !(m_oTransition instanceof Rotation)) forward = fLength;
        			// dordefen movement
        			else if (m_oCurDordefen != null) {
        				// Inside a non-rotation transition the raw length is used as is. Otherwise
        				// the direction is rebuilt every frame: forward aims at the portal ahead
        				// (or +X), backward comes from the portal behind (or -X, or m_ptCamPos).
        				Vector3 ptStart, ptEnd;
        				Transition oTransition;
        				// forward velocity -> forward direction
        				if (m_fVelocityForward / Math.abs(m_fVelocityForward) > 0) {
    		    			// towards the next transition
    		    			ptStart = m_oCamera.m_ptPos;
    		    			if(m_oCurDordefen.m_aTransitions[Dordefen.REG_TRANSITION_SRC] != null) {
    		    				oTransition = m_oCurDordefen.m_aTransitions[Dordefen.REG_TRANSITION_SRC];
    		    				// A rotation ahead gives no portal target, so forward movement
    		    				// falls back to +X.
    		    				if (!oTransition.isRotation())
    		    					ptEnd = oTransition.m_aPortals[0][0].m_ptCenter;
    		    				else
    		    					ptEnd = VectorMath.add(ptStart, VectorMath.UNIT_X);
    		    			}
    		    			else
    		    				ptEnd = VectorMath.add(ptStart, VectorMath.UNIT_X);
        				}
        				// velocity -> backward direction
        				else {
    		    			// from the previous transition
    		    			ptEnd = m_oCamera.m_ptPos;
    		    			if(m_oCurDordefen.m_aTransitions[Dordefen.REG_TRANSITION_DST] != null) {
    		    				oTransition = m_oCurDordefen.m_aTransitions[Dordefen.REG_TRANSITION_DST];
    		    				// A rotation behind likewise falls back to one unit along -X.
    		    				if (!oTransition.isRotation())
    		    					ptStart = oTransition.m_aPortals[1][1].m_ptCenter;
    		    				else
    		    					ptStart = VectorMath.sub(ptEnd, VectorMath.UNIT_X);
    		    			}
    		    			else
    		    				ptStart = m_oCurDordefen.m_ptCamPos;
        				}
        				// set movement
	        			m_vMovementDir.x = ptEnd.x - ptStart.x;
	        			// The normalised direction is stored in m_vMovementDir for
	        			// processDisplacements to scale by the step length.
	        			m_vMovementDir.y = ptEnd.y - ptStart.y;
	        			m_vMovementDir.z = ptEnd.z - ptStart.z;
	        			// Movement is taken only when this direction agrees with the Dordefen's
	        			// camera direction (positive dot product); otherwise the step is dropped.
	        			m_vMovementDir.normalize();
    		            // test direction of camera movement against dordefen camera direction
			            float d = m_vMovementDir.dot(m_oCurDordefen.m_vCamDir);
    		            // only move if the movement goes along the dordefen direction
    		            if (d > 0) forward = fLength;
    	        	}
    	        }
	        	// rotation operations
	        	else {
	        		// Reached only when forward velocity is zero; setVelocity has already zeroed
	        		// the weaker of forward and rightward.
	        		if (m_fVelocityRightward != 0 || m_fVelocityUpward != 0) {
			            up = m_fVelocityUpward * fFactor;
			            // Up and sideward are turn rates in this path, scaled to the frame time.
			            sideward = m_fVelocityRightward * fFactor;
	        		}
	        	}
	        }
	        // move and manage cases (progress transition, fading, mapping, buffering)
	        if (forward != 0 || up != 0 || sideward != 0) {
	            // Frames with no displacement skip the limiter and transition tests entirely.
	            processDisplacements(forward, up, sideward);
	        }
		}
		// **********************
		// ** FADING BETWEEN ****
		// ** DORDEFEN CHANGE *****
		// **********************
		else if (m_nOperation == OPERATION_FADE) {
			// increment step
			m_nFadeCurStep++;
			// end fading if required
			if (m_nFadeCurStep == m_nFadeSteps) {
				// The fade lasts m_nFadeSteps frames; at step 6 of 12, drawScene uses alpha 1-6/12
				// = 0.5.
				m_nOperation = OPERATION_NAVIGATION;
				// reset fading
				m_nFadeCurStep = 0;
			}
		}
        // **********************
        // ** DORDEFEN TRANSITION *
       	// **********************
        else if (m_nOperation == OPERATION_TRANSITION) {
        	// The accumulated distance grows by m_fTransitionCurVel each frame, as set by
        	// setVelocity or finishTransitionIfNeeded. The factor is clamped to [0,1] and mirrored
        	// for DIR_1_0.
        	if (m_oTransition != null) {
		        // increase transition displacement
		        m_fTransitionAccumD += m_fTransitionCurVel;
        		// get factor and adapt to Hermite curve according to direction
	        	m_fTransitionFactor = m_fTransitionAccumD / m_oTransition.m_fD;
	
	        	// *** prevents transition bugs (jumps)
	        	if(m_fTransitionFactor > 1) m_fTransitionFactor = 1;
	        	else if(m_fTransitionFactor < 0) m_fTransitionFactor = 0;
	
	            // For DIR_1_0, 15 of 60 gives 0.25, mirrored to 0.75, so the curve is walked from
	            // its far end.
	            if (m_oTransition.m_nDir == Transition.DIR_1_0) {
	            	m_fTransitionFactor = 1 - m_fTransitionFactor;
	            }
	            // compute new position and direction (factor must be between 0 and 1)
	            m_oTransition.GetPositionAndDirection(m_fTransitionFactor, m_ptPos, m_vDir);
	            // set camera position
	            m_oCamera.setPosition(m_ptPos.x, m_ptPos.y, m_ptPos.z, false);
	            // set direction
	            m_oCamera.setDirection(m_vDir.x, m_vDir.y, m_vDir.z, true);
	            // check if positive limit is reached
	            if(m_fTransitionAccumD >= m_oTransition.m_fD) {
	            	// switch to the dordefen the transition leads to
	            	m_oPrevDordefen = m_oCurDordefen;
	                // The previous Dordefen is recorded and setCurrentDordefen runs while
	                // m_oTransition is still set, so the movement direction uses its m_nDir; it is
	                // cleared afterwards.
	                setCurrentDordefen(m_oTransition.m_aVoovios.get(m_oTransition.m_nPortalOut));
	                m_oTransition = null;
	                // finish operation
	                m_nOperation = OPERATION_NAVIGATION;
	            }
	            // check if negative limit is reached (the camera return to the initial position)
	            else if(m_fTransitionAccumD < 0) {
	            	// The camera is back where the transition began, so the current Dordefen is
	            	// unchanged.
	            	m_oTransition = null;
	                // finish operation
	                m_nOperation = OPERATION_NAVIGATION;
	            }
        	}
        }
        // **********************
        // ** ZOOM IN / OUT *****
       	// **********************
		else if (m_nOperation == OPERATION_ZOOM) {
			// After the last increment, one extra frame passes before control returns to
			// navigation.
			if(m_nZoomCurStep == m_nZoomSteps) {
				m_nOperation = OPERATION_NAVIGATION;
			}
			else {
				// set zoom
				m_oCamera.addFov(m_fFovStep);
				// Step angles are stored in radians, while addTilt and addRotateY take degrees.
				m_oCamera.addTilt((float) (m_fAngleStepX * 180.0f / Math.PI));
				m_oCamera.addRotateY((float) (m_fAngleStepY * 180.0f / Math.PI));
				m_oCamera.updateMatrix();
	            // Each step is clamped by the limiter, and the projection is rebuilt directly
	            // because this already runs on the GL thread.
	            m_oLimiter.TestLimits(m_oCamera, m_oCurDordefen);
	            // update projection (runs in OPENGL thread)
                GLES11.glMatrixMode(GL10.GL_PROJECTION);
                GLES11.glLoadIdentity();
                GLESUtil.gluPerspective(m_oCamera.getFov(), m_oCamera.getViewport().getRatio(),
                                          m_oCamera.m_fNear, m_oCamera.m_fFar);
				// increment step
				m_nZoomCurStep++;
			}
		}
	}

    /**
     * Clears the buffers and loads the camera view matrix. Inside a transition with both Dordefen
     * created, it draws Dordefen 0 then Dordefen 1, clearing depth between them so neither hides
     * the other, then blends Dordefen 0 over both with alpha 1-factor. Otherwise it draws the
     * current Dordefen and, during a fade, the snapshot on top.
     */
    private void drawScene(GL10 gl)
    {
        // clear buffer
        GLES11.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

        // set matrix mode to world space
        GLES11.glMatrixMode(GL10.GL_MODELVIEW);
        // load view matrix into modelview
        GLES11.glLoadMatrixf(m_oCamera.m_aViewMatrix, 0);
        // if inside transition
        boolean bDrawDordefen = true;
        // If either Dordefen of the transition is not yet created, the transition is skipped and
        // only the current Dordefen is drawn.
        if(m_oTransition != null) {
	        // get voovios
	        Dordefen oDordefen0 = m_oTransition.m_aVoovios.get(0);
	        // Index 0 and 1 match m_fTransitionMatrices and m_aTMInv.
	        Dordefen oDordefen1 = m_oTransition.m_aVoovios.get(1);
	        // voovios have to be created before drawing transition
	        if(oDordefen0.m_bCreated && oDordefen1.m_bCreated) bDrawDordefen = false;
	        // draw transition
	        if(!bDrawDordefen) {
				// update mapping grids
				if(oDordefen0.m_bUseFrontalTextureMapping)
						oDordefen0.updateMappingGrid(m_oCamera.m_ptPos, m_aTMInv[0]);
				// Each mapping grid is updated with the inverse of its own transition matrix.
				if(oDordefen1.m_bUseFrontalTextureMapping)
						oDordefen1.updateMappingGrid(m_oCamera.m_ptPos, m_aTMInv[1]);
				// first dordefen "opaque"
	            oDordefen0.draw(gl, 1.0f, m_fTransitionMatrices[0]);
	            // clear depth buffer
	            GLES11.glClear(GL10.GL_DEPTH_BUFFER_BIT);
	            // second dordefen "opaque"
	            oDordefen1.draw(gl, 1.0f, m_fTransitionMatrices[1]);
	            // clear depth buffer
	            GLES11.glClear(GL10.GL_DEPTH_BUFFER_BIT);
	            // activate blending
	            GLES11.glEnable(GL10.GL_BLEND);
	            // At factor 0.25 the final pass draws Dordefen 0 with alpha 0.75 over Dordefen 1.
	            GLES11.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

	            // first dordefen again, blended with reverse transition factor
	            oDordefen0.draw(gl, 1 - m_fTransitionFactor, m_fTransitionMatrices[0]);
	        }
        }
        // draw just the current dordefen
        if(bDrawDordefen) {
	        // A Dordefen not yet created is skipped, which leaves only the clear colour.
	        if(m_oCurDordefen != null && m_oCurDordefen.m_bCreated) { 
	            // update Hermite texture mapping
	            if (m_oCurDordefen.m_bUseFrontalTextureMapping) updateCurrentDordefenTextureMapping();
	            // activate blending
	            GLES11.glEnable(GL10.GL_BLEND);
	            // Source colour is added unscaled here, unlike the SRC_ALPHA blend used in
	            // transitions.
	            GLES11.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
	            // draw current dordefen
	            m_oCurDordefen.draw(gl, 1);
	        }
	        // draw fading (if started)
	        if(m_nOperation == OPERATION_FADE) {
	        	// calculate alpha blending according to fading step
	        	float fAlpha = 1.0f - (float)m_nFadeCurStep / m_nFadeSteps;
	        	// draw texture with blending
	        	m_oSnapshot.draw(gl, fAlpha);
	        }
	    }      
    }

    /**
     * Recomputes the current Dordefen's mapping grid from the camera's forward distance to its
     * origin, only when the camera moved since the last update.
     */
    private void updateCurrentDordefenTextureMapping() {
    	// The copy taken next makes an unmoved camera skip the work on later frames.
    	if(!m_oCamera.m_ptPos.equals(m_ptCamLastPos)) {
        	m_ptCamLastPos.copy(m_oCamera.m_ptPos);
    		float fForwardDistance = m_oCurDordefen.cameraDistanceFromDordefenOrigin(m_oCamera.m_ptPos, null);
    		m_oCurDordefen.updateMappingGrid(fForwardDistance);
    	}
    }

    /**
     * Inside a transition, forward or sideward input moves the accumulated distance along the
     * transition and poses the camera from it. Outside, the camera moves along m_vMovementDir, its
     * gaze is eased toward +X, a crossed transition is started, and a side trigger may start a
     * turn. Called from updateScene on the GL thread and from setCameraDisplacements on the
     * caller's thread.
     */
    private void processDisplacements(float forward, float up, float sideward)
    {
        float fAngularStep;
        if(m_oTransition != null) {
        	// progress the current transition
		    if(m_oTransition instanceof Rotation) {
		    	// For a rotation, sideward input with the same sign as the turn direction advances
		    	// it and the opposite sign rewinds it; zero sideward changes nothing.
		    	float fTurnDirection = ((Rotation)m_oTransition).m_fTurnDirection;
		    	if((sideward > 0 && fTurnDirection==1) || (sideward < 0 && fTurnDirection==-1)) {
		    		m_fTransitionAccumD += Math.abs(sideward);
		    	}
		    	else if((sideward > 0 && fTurnDirection==-1) || (sideward < 0 && fTurnDirection==1)) {
		    		m_fTransitionAccumD -= Math.abs(sideward);
		    	}    	
		    }
		    else {
		    	// For a translation, forward input along the transition's direction advances it
		    	// and the opposite input rewinds it.
		    	if((forward > 0 && m_oTransition.m_nDir==Transition.DIR_0_1) || (forward < 0 && m_oTransition.m_nDir==Transition.DIR_1_0)) {
		    		m_fTransitionAccumD += Math.abs(forward);
		    	}
		    	else if((forward > 0 && m_oTransition.m_nDir==Transition.DIR_1_0) || (forward < 0 && m_oTransition.m_nDir==Transition.DIR_0_1)) {
		    		m_fTransitionAccumD -= Math.abs(forward);
		    	}    	
		    }
        	// get factor and adapt to Hermite curve according to direction
        	m_fTransitionFactor = m_fTransitionAccumD / m_oTransition.m_fD;
    		// prevents transition bugs (jumps)
    		if (m_fTransitionFactor > 1) {
    			// Clamping keeps GetPositionAndDirection within [0,1] even when the distance
    			// overshoots.
    			m_fTransitionFactor = 1;
    		} else if (m_fTransitionFactor < 0) {
    			m_fTransitionFactor = 0;
    		}
            if (m_oTransition.m_nDir == Transition.DIR_1_0) {
            	// The factor is mirrored as in updateScene, so DIR_1_0 walks the curve backward.
            	m_fTransitionFactor = 1 - m_fTransitionFactor;
            }
            // compute new position and direction (factor must be between 0 and 1)
            m_oTransition.GetPositionAndDirection(m_fTransitionFactor, m_ptPos, m_vDir);
            // set camera position
            m_oCamera.setPosition(m_ptPos.x, m_ptPos.y, m_ptPos.z, false);
            // set direction
            m_oCamera.setDirection(m_vDir.x, m_vDir.y, m_vDir.z, true);
            // check if positive limit is reached
            if(m_fTransitionAccumD >= m_oTransition.m_fD) {
            	// switch to the dordefen the transition leads to
            	m_oPrevDordefen = m_oCurDordefen;
                // Same order as in updateScene: previous set, switch while the transition is still
                // known, then clear.
                setCurrentDordefen(m_oTransition.m_aVoovios.get(m_oTransition.m_nPortalOut));
                m_oTransition = null;
            }
            // negative limit reached: back at the initial position
            else if(m_fTransitionAccumD < 0) {
            	// Rewound past the start: the transition ends with the current Dordefen unchanged.
            	m_oTransition = null;
            }
        }
        else if (m_oCurDordefen != null) {
            // displacement along movement direction
            float fDeltaX = m_vMovementDir.x * forward;
            // The free-movement step is the normalised direction times the forward distance; up
            // and sideward do not translate.
            float fDeltaY = m_vMovementDir.y * forward;
            float fDeltaZ = m_vMovementDir.z * forward;
            // test position
            m_pt0.copy(m_oCamera.m_ptPos);
            m_pt1.x = m_pt0.x + fDeltaX;
            m_pt1.y = m_pt0.y + fDeltaY;
            // m_pt0 to m_pt1 is the step that testTransition checks.
            m_pt1.z = m_pt0.z + fDeltaZ;
            // get angle diff between X axis and camera out direction (RADIANS)
            float fAngleDiffX, fAngleDiffY;
            // Both angles are in radians: the pitch about the camera side axis and the yaw about
            // world Y between the camera's view and +X.
            fAngleDiffX = m_oCamera.m_vOut.getAngle(VectorMath.UNIT_X, m_oCamera.m_vSide);
            fAngleDiffY = m_oCamera.m_vOut.getAngle(VectorMath.UNIT_X, VectorMath.UNIT_Y);
            // camera corrects gaze toward X direction, proportionally to the displacement
            fAngularStep = 0.15f * Math.abs(forward) * (float) Math.PI / 180.0f;
            // Gaze correction only applies when moving toward an existing transition; the incoming
            // up and sideward values are then replaced. Forward 2 gives a step of 0.3° (0.00524
            // rad); a pitch difference of 0.1 rad then yields up = -0.3°, while a difference below
            // the step closes it at once.
            if ((forward > 0 && m_oCurDordefen.m_aTransitions[Dordefen.REG_TRANSITION_SRC] != null)
                    || (forward < 0 && m_oCurDordefen.m_aTransitions[Dordefen.REG_TRANSITION_DST] != null))
            {
	            // Differences of 0.01 rad or less are treated as aligned, which leaves that axis
	            // unchanged.
	            float fAngleDiffXAbs = Math.abs(fAngleDiffX), fAngleDiffYAbs = Math.abs(fAngleDiffY);
            	// check zero and compute
	            if (fAngleDiffXAbs > 0.01)
	            {
	            	// get sign of angle difference
	            	float fAngleSign = fAngleDiffX / fAngleDiffXAbs;
	            	// limit angle to difference
	                if (fAngularStep < fAngleDiffXAbs) {
	                	// Steps against the sign of the difference, so the gaze turns toward +X.
	                	up = -fAngleSign * fAngularStep;
	                }
	                else {
	                	// A step larger than the remaining angle is cut to exactly cancel it.
	                	up = -fAngleDiffX; 
	                }
	                // degrees conversion
	                up *= 180.0f / Math.PI;
	            }
	            // check zero and compute
	            if (fAngleDiffYAbs > 0.01)
	            {
	            	// get sign of angle difference
	            	float fAngleSign = fAngleDiffY / fAngleDiffYAbs;
	            	// limit angle to difference
	                if (fAngularStep < fAngleDiffYAbs) {
	                	// The same rule applies to yaw.
	                	sideward = -fAngleSign * fAngularStep;
	                }
	                else {
	                	// The same cut applies to the yaw difference.
	                	sideward = -fAngleDiffY; 
	                }
	                // degrees conversion
	                sideward *= 180.0f / Math.PI;
	            }
            }
            // test transition
            Transition oTestTransition = testTransition(m_pt0, m_pt1);
            // A translation transition starts only when no gaze correction is pending this step,
            // so the camera enters it aligned with +X.
            if (up == 0 && sideward == 0) {
            	// start a translation transition
            	if (oTestTransition != null && !oTestTransition.isRotation()) {
            		m_oTransition = oTestTransition;
            		m_fTransitionAccumD = 0;
            		// The start factor matches the side it is entered from: 0 for DIR_0_1, 1 for
            		// DIR_1_0.
            		m_fTransitionFactor = m_oTransition.m_nDir == Transition.DIR_0_1 ? 0.0f : 1.0f;
            		computeTransitionMatrices();
                    // Returning skips the limiter, so the camera does not move on the frame the
                    // transition begins.
                    return;
            	}
            }
            // rotating while hitting a transition: do not translate
            else if (oTestTransition != null) {
            	// While turning at a transition, translation is suppressed and only the rotation
            	// is passed to the limiter.
            	fDeltaZ = 0;
            	fDeltaY = fDeltaZ;
            	fDeltaX = fDeltaZ;
            }
            // set camera parameters using limiter
            m_oLimiter.Test(m_oCamera, m_oCurDordefen, fDeltaX, fDeltaY, fDeltaZ, up, sideward);
            // keep camera position at rotation transitions
            if(oTestTransition != null && oTestTransition.isRotation()) m_oCamera.setPosition(m_pt0.x, m_pt0.y, m_pt0.z, true);
            // check if we need to launch rotation
            String strTriggerIntersection = m_oLimiter.getTriggerIntersection();
            Transition oTurnTransition = null;
            // A left trigger starts the left turn only while turning left (negative sideward), and
            // a right trigger only while turning right; "both" satisfies either.
            if((strTriggerIntersection == "left" || strTriggerIntersection == "both") && (sideward < 0) && m_oTurnTransitionL != null)
            {
                oTurnTransition = m_oTurnTransitionL;
            }
            else if((strTriggerIntersection == "right" || strTriggerIntersection == "both") && (sideward > 0) && m_oTurnTransitionR != null)
            {
                oTurnTransition = m_oTurnTransitionR;
            }
            // go to turn
            if (oTurnTransition != null) {
            	// The single Rotation instance is reconfigured from the chosen turn transition and
            	// reused as m_oTransition.
            	m_oRotation.Setup(oTurnTransition, m_oCurDordefen, m_oCamera, m_oLimiter);
                m_oTransition = m_oRotation;
                m_fTransitionAccumD = 0;
                // A rotation always starts at factor 0, since its progress is signed by
                // m_fTurnDirection, not by m_nDir.
                m_fTransitionFactor = 0.0f;
        		computeTransitionMatrices();
            }
        }        
    }


	/********************
	 * PUBLIC INTERFACE
	 ********************/
	
	
	/**
	 * Set listener to perform main callback notifications.
	 * See <code>OnSweepViewListener</code>. 
	 * 
	 * 	@param listener Sweep view listener. 
	 * 
	 * 
	 */
	public void setOnSweepViewListener(OnSweepViewListener listener) {
		// Replaces any earlier listener; null stops all notifications.
		m_oSweepViewListener = listener;
	}

	/**
	 * <p>
	 * 	Set whether the autodrive mode is started after a certain number of milliseconds after
	 * 	the content is first displayed. 
	 * </p>
	 * <p> 
	 * Set to -1 for no autodrive at start (no timeout). Set to 0 for autostart.
	 * </p>
	 * 
	 * 	@param nMsec Milliseconds to activate.
	 * 
	 */
	public void setAutodriveOnStart(int nMsec) {
		// Read only by startAutodriveIfNeeded, so it affects the next startFrom; 500 starts
		// autodrive half a second after the first Dordefen is shown.
		m_nAutodriveOnStart = nMsec;
	}

	/**
	 * Apply displacements given in pixels to the camera.
	 * 
	 * 	@param forward Displacement in the forward axis.
	 * 	@param upward Displacement in the upward axis.
	 * 	@param rightward Displacement in the rightward axis.
	 * 
	 */
	public void setCameraDisplacements(float forward, float upward, float rightward) {
	    // Ignored without a current Dordefen or while an operation runs. Applied at once on the
	    // caller's thread rather than through updateScene.
	    if (m_oSweep == null || m_oCurDordefen == null || m_nOperation != OPERATION_NAVIGATION) return;
	    // displacement factor
	    float f = (float) (2.0f * Math.abs(m_oCamera.m_ptPos.x) * Math.tan(0.5 * Math.toRadians(m_oCamera.getFov())));
	    // Pixels are converted to world units at the plane x=0: camera x=-10, FOV 50, height 1000
	    // gives 2*10*tan(25°)/1000 = 0.00933, so 100 pixels move about 0.93.
	    f /= (float)getHeight();
        // All three axes share the same scale, so upward and rightward pixels become degrees of
        // rotation through processDisplacements.
        processDisplacements(forward * f, upward * f, rightward * f);
	}


	/**
	 * Sets a mixed velocity vector for the camera in relation to the common axis used in
	 * conventional computer games. Translation happens in the forward axis and rotation in the upward and
	 * rightward axis. Only the bigger of forward or rightward values is taken into account.
	 * 
	 * 	@param forward Movement velocity in the forward axis (towards the direction).
	 * 	@param upward Rotation velocity in the upward axis (towards the sky).
	 * 	@param rightward Rotation velocity in the rightward axis (towards the right side).
	 * 
	 */
	public void setVelocity(float forward, float upward, float rightward) {
        // Ignored without a current Dordefen or while fading, zooming or auto-running a
        // transition; velocities persist until changed or reset.
        if (m_oSweep == null || m_oCurDordefen == null || m_nOperation != OPERATION_NAVIGATION) return;
		// assign "raw" velocities        
        m_fVelocityForward = forward;
        m_fVelocityRightward = rightward;
        // Stored raw; updateScene scales them by the frame time each frame.
        m_fVelocityUpward = upward;
        // adapt velocity to current Transition
        if (m_oTransition != null) {
        	// velocity along the transition
			float f = (!m_oTransition.isRotation()) ? m_fVelocityForward : m_fVelocityRightward;
			// update transition current velocity
	        m_fTransitionCurVel = Math.abs(f * smoothedDeltaRealTime_ms / 1000);
        }
        // check for only rotation to be processed
        // avoid Y rotation if X velocity is bigger
        if(m_fVelocityForward != 0 && m_fVelocityRightward != 0) {
            // Only the larger of forward and rightward survives: 5 and 3 keep forward only. Equal
            // magnitudes keep both, and upward is never dropped.
            if (Math.abs(m_fVelocityForward) > Math.abs(m_fVelocityRightward)) {
            	m_fVelocityRightward = 0;
            }
            // avoid X rotation if Y velocity is bigger
            else if (Math.abs(m_fVelocityRightward) > Math.abs(m_fVelocityForward)) {
            	m_fVelocityForward = 0;
            }
        }
	}

	/**
	 * Interrupts any user interaction. 
	 * 
	 */
	public void stopInteraction() {
		// just quickly finish transition
	    finishTransitionIfNeeded();
	}


	/**
	 * View velocity when using autodrive.
	 * 
	 * 	@param forward Velocity in the forward axis (towards the direction).
	 * 	@param sideward Velocity when turning.
	 */
	public void setAutodriveVelocity(float forward, float sideward) {
		m_fAutodriveVelocityForward = forward;
		// Per-second speeds; updateScene scales them by the smoothed frame time.
		m_fAutodriveVelocitySideward = sideward;
	}

	/**
	 * 	Get current zoom field of view during autodrive.
	 * 
	 * 	@return Autodrive Field of View (-1 = maxFieldOfView, 0 = current Field of View, >0 = custom value).
	 * 	@see #setAutodriveFov(float fov)
	 */
	public float getAutodriveFov() {
		// Returns the raw setting, not the resolved FOV used by computeAutodriveVelocity.
		return m_fAutodriveFOV;
	}

	/**
	 * Set current zoom field of view during autodrive.
	 * 
	 * 	@param fov Autodrive Field of View (-1 = maxFieldOfView, 0 = current Field of View, >0 = custom value).
	 * 	@see #getAutodriveFov() .
	 * 		 	
	 */
	public void setAutodriveFov(float fov) {
		// Takes effect the next time computeAutodriveVelocity runs.
		m_fAutodriveFOV = fov;
	}

	/**
	 * 	Get field of view for zooming in.
	 * 	
	 * 	@return  Zoom-In Field of View.
	 * 	@see #setZoomInFov(float fov).
	 */
	public float getZoomInFov() {
		// The FOV toogleZoomLevel zooms in to.
		return m_fMinFOV;
	}

	/**
	 * 	Set field of view for zooming in.
	 * 
	 * 	@param fov Zoom-In Field of View.
	 * 	@see #getZoomInFov().
	 */
	public void setZoomInFov(float fov) {
		// Also serves as the zoomed-in marker: toogleZoomLevel and updateCameraViewport compare
		// the current FOV against it, so changing it while zoomed in changes how the current state
		// is read.
		m_fMinFOV = fov;
	}

    /**
     * Get the available directions as an array of booleans. 
     * <ol type="a">
     * <li> 0 Left turn.</li>
     * <li> 1 Forward.</li>
     * <li> 2 Right turn.</li>
     * <li> 3 Backward.</li>
     * </ol>
     * 
     * @return Available directions as an array of four booleans 
     * that evaluate to true if there is a transition in that direction, or false if that direction
     * is not available.
     */
    public boolean[] getAvailableDirections()
    {
        // false for all directions
        boolean[] bAvailableDirections = new boolean[4];

        // Index 0 of the Dordefen's transitions is the one ahead and index 1 the one behind. A
        // negative angle ahead or a positive angle behind both mean left; zero ahead is forward
        // and zero behind is backward. With no current Dordefen, all four stay false.
        if (m_oCurDordefen != null) {
            for (int i = 0; i < 2; i++)
            {
                if (m_oCurDordefen.m_aTransitions[i] != null) {
                    // get transition
                    Transition oTransition = m_oCurDordefen.m_aTransitions[i];
                    // get angle
                    float f = oTransition.getAngleBetweenPortalNormals();
                    // left
                    if ((i == 0 && f < 0) || (i == 1 && f > 0)) {
                        bAvailableDirections[0] = true;
                    }
                    // straight forward
                    if (i == 0 && f == 0) {
                        bAvailableDirections[1] = true;
                    }
                    // right
                    if ((i == 0 && f > 0) || (i == 1 && f < 0)) {
                        bAvailableDirections[2] = true;
                    }
                    // straight backward
                    if (i == 1 && f == 0) {
                        bAvailableDirections[3] = true;
                    }
                }
            }
        }

        // A new array is returned on each call.
        return bAvailableDirections;
    }



	/**
	 * <p>
	 * 	Request views frames at a certain size (overriding the actual views' size) and frame rate.
	 * </p>
	 * 
	 * <p> 
	 * 	When requesting views frames the view stops continuous rendering.
	 * </p>
	 * 
	 * @param width Oriented width.
	 * @param height Oriented height.
	 * @param fps Frames per second.
	 * 
	 * @see #stopRequestingFrames().
	 * @see #getNextFrame().
	 */
	public void startRequestingFrames(int width, int height, int fps) {
		// some checking
		if(m_oSweepOffScreen != null) return;
		// set SweepOffscreen Mode
		m_oGLView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		// On-screen drawing switches to render-when-dirty while SweepOffScreen shares the
		// ResourceManager and renders a clone of the sweep. A second call while active does
		// nothing, and a sweep must already be set.
		m_oSweepOffScreen = new SweepOffScreen(width, height, fps, m_oResourceManager);			
		// assign configuration parameters
		m_oSweepOffScreen.setAutodriveVelocity(m_fAutodriveVelocityForward, m_fAutodriveVelocitySideward);
		// set texture mapping parameters
		m_oSweepOffScreen.setTextureMappingParams(m_oTextureMappingParams);
		// assign a copy of the sweep
		m_oSweepOffScreen.setSweep(m_oSweep.clone());			
	}
	

	/**
	 * Stops views frames requests. See <code>startRequestingFrames(int width, int height, int frameRate)</code>.
	 * 
	 */
	public void stopRequestingFrames() {
		// destroy SweepOffScreen
		m_oSweepOffScreen.dispose();
		// Must follow startRequestingFrames, since the off-screen renderer is disposed without a
		// null check.
		m_oSweepOffScreen = null;
		// set SweepView to continuous mode
        m_oResourceManager.setListener(this);
        m_oResourceManager.setSweep(m_oSweep);
        m_oResourceManager.setCurrentDordefen(m_oCurDordefen);
		// The ResourceManager's listener, sweep and current Dordefen are restored to this view
		// before continuous rendering resumes.
		m_oGLView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);	
	}

	/**
	 * Request the next Bitmap object. The size provided in <code>startRequestingFrames</code> is used.
	 * 
	 * @return A Bitmap object containing a video frame.
	 */
	public Bitmap getNextFrame() {
		// Valid only between startRequestingFrames and stopRequestingFrames.
		return m_oSweepOffScreen.getNextFrame();
	}
	

	/**
	 * Implements ResourceManagerListener. Is called when the a Dordefen is downloaded and uncompressed.
	 * Will execute operations on Dordefen.
	 * 
	 * @param oDordefen Dordefen that was just downloaded and uncompressed.
	 * 
	 */
	@Override
	public void onDordefenReady(ResourceManager resourceManager, final Dordefen oDordefen) {
		// if it was the one we were waiting for, execute operations
		if(m_oNextDordefen == oDordefen) {
			// The check runs on the caller's thread, and the move is posted to the main thread,
			// where executeMoveToDordefen also shows and hides the spinner.
			m_oHandler.post(new Runnable() { public void run() {
				executeMoveToDordefen(oDordefen);
				// reset
				m_oNextDordefen = null;
			}});
		}
	}
	


	/**
	 * Runs on the GL thread for each new surface, including after resume. It sets fixed GL state,
	 * marks the view ready, and either starts the sweep or restores the projection for a Dordefen
	 * kept from the earlier surface.
	 */
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // customize OpenGL settings for our purposes
        GLES11.glFrontFace(GL10.GL_CCW);               // counter-clockwise orientation
        // Depth testing with GL_LESS against a cleared depth of 1 keeps the nearest fragment.
        GLES11.glShadeModel(GL10.GL_SMOOTH);
        GLES11.glClearColor(0.5f, 0.5f, 0.5f, 1.0f);
        GLES11.glClearDepthf(1.0f);
        GLES11.glEnable(GL10.GL_DEPTH_TEST);
        GLES11.glDepthFunc(GL10.GL_LESS);
        // hint for perspective correction
        GLES11.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
        // update gl environment
        GLES11.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);

		// Set before the start path, because setGLViewportAndProjection does nothing while the
		// flag is false.
		m_bGLViewReady = true;
		// now we can start to deal with Sweep file
		if(m_oSweep != null) {
			// no current dordefen yet - start
			if(m_oCurDordefen == null) {
				// start from ...
				m_oHandler.post(new Runnable() { public void run() { startFrom(0); } });
			}
			// current dordefen has come from a previous surface - create again
			else {
				// set projection and viewport
			    setGLViewportAndProjection();
				// update resourcemanager dordefen, posted to the main thread
				m_oHandler.post(new Runnable() { public void run() {
					// Posted to the main thread; textures forgotten in onPause are not reloaded by
					// this view itself.
					m_oResourceManager.setCurrentDordefen(m_oCurDordefen); } });
			}
		}
    }

    /**
     * Empty: viewport and projection changes are driven by onSizeChanged through
     * updateCameraViewport instead.
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height)
    {

    }

    /**
     * Runs on the GL thread for each frame: it updates the frame time, runs a loader step, then
     * updates and draws the scene in that order.
     */
    @Override
    public void onDrawFrame(GL10 gl)
    {
        // calculate frame time
        long currTimePick_ms = SystemClock.uptimeMillis();

        // calculate time change
        float realTimeElapsed_ms;
        // With a previous frame, the elapsed time is measured from it.
        if (lastRealTimeMeasurement_ms > 0)
        {
            // uptimeMillis pauses during deep sleep, so such gaps do not count.
            realTimeElapsed_ms = currTimePick_ms - lastRealTimeMeasurement_ms;
        }
        else
        {
            // The first frame uses the current smoothed value, since there is no previous
            // timestamp.
            realTimeElapsed_ms = smoothedDeltaRealTime_ms;
        }

        // calculate smoothed frame change
        movAverageDeltaTime_ms = (movAverageDeltaTime_ms * (movAveragePeriod - 1) + realTimeElapsed_ms) / movAveragePeriod;
        // Two-stage smoothing: a 40-frame moving average, then a 10% step toward it.
        smoothedDeltaRealTime_ms += (movAverageDeltaTime_ms - smoothedDeltaRealTime_ms) * smoothFactor;

        // The timestamp is stored after the averages are updated, for the next frame's
        // measurement.
        lastRealTimeMeasurement_ms = currTimePick_ms;
        // download job
        m_oResourceManager.loop();

        // update scene and draw contents
        updateScene();
        // Draws with the state updateScene just produced, so each frame shows that frame's
        // movement.
        drawScene(gl);
    }

}
