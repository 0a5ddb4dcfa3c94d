/*
 * Keeps a camera's position and a unit basis of out, side and up vectors, and turns them into a
 * camera-to-world matrix, its inverse view matrix and a projection that maps 3D points to 2D
 * screen points. Orientation calls (lookAt, setDirection, the rotation, roll, tilt and pan
 * setters) edit the basis vectors. updateMatrix writes the basis and position into m_oMatrix and
 * then calls updateViewMatrix. The angle setters never rebuild the matrices, so callers must call
 * updateMatrix after them. Projection state is kept apart and is rebuilt by
 * updatePerspectiveProjection whenever fov or viewport change.
 */
package com.dordefen.voo3d.scenegraph;

import com.dordefen.geometry.Point;
import com.dordefen.voo3d.data.Matrix4;
import com.dordefen.voo3d.data.Vector3;
import com.dordefen.voo3d.math.VectorMath;
import com.dordefen.voo3d.view.Viewport;

public class Camera3D {
	/**
	 * getFovH reads this as the vertical angle in degrees, multiplying by 0.017453292f to get
	 * radians.
	 */
	private float m_fFov;
	public float m_fNear;
	public float m_fFar;
	public Vector3 m_ptPos;
	public Viewport m_oViewport;
	
	/**
	 * Out points from the position toward the target. Side and up are rebuilt from it by cross
	 * products.
	 */
	public Vector3 m_vOut;
	public Vector3 m_vSide;
	public Vector3 m_vUp;
	
	/**
	 * Last absolute angles passed to the setters. Each setter rotates only by the difference from
	 * the stored value.
	 */
	private Vector3 m_vScale;
	private Vector3 m_vRotation;
	private float m_fRoll;
	private float m_fTilt;
	private float m_fPan;
	/**
	 * Scratch matrix reused by every angle setter, so those setters must not be called
	 * concurrently.
	 */
	private Matrix4 m_oTempMatrix;

	/**
	 * Camera-to-world matrix: its columns are -side, up and -out, each scaled, with the position
	 * as translation.
	 */
	public Matrix4 m_oMatrix;

	public Matrix4 m_oViewMatrix;
	/**
	 * Flattened copy of m_oViewMatrix, refilled on every updateViewMatrix call.
	 */
	public float [] m_aViewMatrix;
	private Matrix4 m_oPerspectiveMatrix;
	private Matrix4 m_oClipSpaceMatrix;
	private Matrix4 m_oProjectionMatrix;

	
	
	public Camera3D(int nWidth, int nHeight, float fFov, float fNear, float fFar) {
		m_fFov = fFov;
		m_fNear = fNear;
		m_fFar = fFar;
		m_ptPos = new Vector3(0, 0, 300);
		m_oViewport = new Viewport(nWidth, nHeight);

		m_vOut = new Vector3(0, 0, 1);
		m_vSide = new Vector3(1, 0, 0);
		m_vUp = new Vector3(0, 1, 0);

		m_vScale = new Vector3(1, 1, 1);
		m_vRotation = new Vector3(0, 0, 0);
		m_fRoll = 0;
		m_fTilt = 0;
		m_fPan = 0;
		m_oTempMatrix = new Matrix4();

		m_oMatrix = new Matrix4();
		
		m_oViewMatrix = new Matrix4();
		m_aViewMatrix = new float[16];

		
		m_oPerspectiveMatrix = new Matrix4();
		m_oClipSpaceMatrix = new Matrix4();
		m_oProjectionMatrix = new Matrix4();
		
		// Projection is built first, then lookAt builds both matrices. From (0,0,300) toward the
		// origin, out is (0,0,-1), side is (-1,0,0) and up is (0,1,0), so the 3x3 block of
		// m_oMatrix is identity.
		updatePerspectiveProjection();
		lookAt(0, 0, 0);
	}


	public Camera3D Clone() {
		// The constructor sets a default pose, which CopyTo then overwrites.
		Camera3D oDstCamera = new Camera3D(m_oViewport.getWidth(), m_oViewport.getHeight(), m_fFov, m_fNear, m_fFar);
		CopyTo(oDstCamera);
		return oDstCamera;
	}

	public void CopyTo(Camera3D oDstCamera) {
		oDstCamera.setPan(m_fPan);
		oDstCamera.setRoll(m_fRoll);
		oDstCamera.setTilt(m_fTilt);
		oDstCamera.setRotateX(m_vRotation.x);
		oDstCamera.setRotateY(m_vRotation.y);
		oDstCamera.setRotateZ(m_vRotation.z);
		oDstCamera.m_vScale.x = m_vScale.x;
		oDstCamera.m_vScale.y = m_vScale.y;
		oDstCamera.m_vScale.z = m_vScale.z;
		// Passing false defers matrix work to the single updateMatrix call at the end.
		oDstCamera.setPosition(m_ptPos.x, m_ptPos.y, m_ptPos.z , false);
		// setDirection rebuilds side and up from m_vOut alone, so side and up are copied after it
		// to keep a roll. The angle setters above only carry the stored angle values.
		oDstCamera.setDirection(m_vOut.x, m_vOut.y, m_vOut.z , false);
		oDstCamera.m_vSide = m_vSide.clone();
		oDstCamera.m_vUp = m_vUp.clone();
		oDstCamera.setFov(m_fFov);
		oDstCamera.updateMatrix();
	}

	public void updatePerspectiveProjection() {

		// A zero height makes this float division give Infinity or NaN rather than throw.
		float aspect = (float)m_oViewport.getWidth() / (float)m_oViewport.getHeight();
		m_oPerspectiveMatrix.perspectiveFieldOfViewRH(m_fFov, aspect, m_fNear, m_fFar);
		m_oClipSpaceMatrix.e0 = m_oViewport.getWidth2();
		m_oClipSpaceMatrix.e5 = m_oViewport.getHeight2();
		m_oClipSpaceMatrix.e8 = m_oViewport.getWidth2() + m_oViewport.getOffset().x;
		m_oClipSpaceMatrix.e9 = m_oViewport.getHeight2() + m_oViewport.getOffset().y;
		

		// Copying first means every call starts from fresh values, so repeated calls do not pile
		// up products.
		m_oProjectionMatrix.copy(m_oClipSpaceMatrix);
		m_oProjectionMatrix.multiply(m_oPerspectiveMatrix);

	}

	public void lookAt(float fX, float fY, float fZ) {
		m_vOut.x = fX;
		m_vOut.y = fY;
		m_vOut.z = fZ;
		// Out becomes target minus position before normalizing.
		m_vOut.sub(m_ptPos);
		m_vOut.normalize();
		// When out is parallel to the Y axis, this cross product is the zero vector, so side has
		// no defined direction.
		m_vSide = VectorMath.UNIT_Y.cross(m_vOut);
		m_vSide.normalize();
		m_vUp = m_vOut.cross(m_vSide);
		m_vUp.normalize();

		updateMatrix();
	}

	
	public void setPosition(float fX, float fY, float fZ, boolean bUpdate) {
		// The chained assignment updates the translation column too, so only the view matrix needs
		// rebuilding here.
		m_ptPos.x = m_oMatrix.e12 = fX;
		m_ptPos.y = m_oMatrix.e13 = fY;
		m_ptPos.z = m_oMatrix.e14 = fZ;
		
		if (bUpdate) {
			updateViewMatrix();
		}
	}

	public void setDirection(float fX, float fY, float fZ, boolean bUpdate) {
		m_vOut.x = fX;
		m_vOut.y = fY;
		m_vOut.z = fZ;
		m_vOut.normalize();
		m_vSide = VectorMath.UNIT_Y.cross(m_vOut);
		m_vSide.normalize();
		m_vUp = m_vOut.cross(m_vSide);
		m_vUp.normalize();

		if (bUpdate) {
			updateMatrix();
		}
	}

	
	public void updateMatrix() {
		m_oMatrix.e0 = -m_vSide.x * m_vScale.x;
		m_oMatrix.e4 = m_vUp.x * m_vScale.y;
		m_oMatrix.e8 = -m_vOut.x * m_vScale.z;
		m_oMatrix.e12 = m_ptPos.x;
		
		m_oMatrix.e1 = -m_vSide.y * m_vScale.x;
		m_oMatrix.e5 = m_vUp.y * m_vScale.y;
		m_oMatrix.e9 = -m_vOut.y * m_vScale.z;
		m_oMatrix.e13 = m_ptPos.y;

		m_oMatrix.e2 = -m_vSide.z * m_vScale.x;
		m_oMatrix.e6 = m_vUp.z * m_vScale.y;
		m_oMatrix.e10 = -m_vOut.z * m_vScale.z;
		m_oMatrix.e14 = m_ptPos.z;

		// Sets the last row to 0 0 0 1, which keeps the matrix affine.
		m_oMatrix.e11 = m_oMatrix.e7 = m_oMatrix.e3 = 0;
		m_oMatrix.e15 = 1;
		updateViewMatrix();
	}
	

	
	public void updateViewMatrix() {
		// The 3x3 block is transposed, which inverts it only while its columns stay orthonormal.
		m_oViewMatrix.e0 = m_oMatrix.e0;
		m_oViewMatrix.e4 = m_oMatrix.e1;
		m_oViewMatrix.e8 = m_oMatrix.e2;
		
		m_oViewMatrix.e1 = m_oMatrix.e4;
		m_oViewMatrix.e5 = m_oMatrix.e5;
		m_oViewMatrix.e9 = m_oMatrix.e6;

		m_oViewMatrix.e2 = m_oMatrix.e8;
		m_oViewMatrix.e6 = m_oMatrix.e9;
		m_oViewMatrix.e10 = m_oMatrix.e10;

		// Translation is minus the transposed block times the position. For the default camera at
		// (0,0,300) with an identity block, e14 becomes -300.
		m_oViewMatrix.e12 = -(m_oMatrix.e0 * m_oMatrix.e12 + m_oMatrix.e1 * m_oMatrix.e13 + m_oMatrix.e2 * m_oMatrix.e14);
		m_oViewMatrix.e13 = -(m_oMatrix.e4 * m_oMatrix.e12 + m_oMatrix.e5 * m_oMatrix.e13 + m_oMatrix.e6 * m_oMatrix.e14);
		m_oViewMatrix.e14 = -(m_oMatrix.e8 * m_oMatrix.e12 + m_oMatrix.e9 * m_oMatrix.e13 + m_oMatrix.e10 * m_oMatrix.e14);
		
		m_oViewMatrix.FillArray(m_aViewMatrix);
	}

	public void moveHorizontallyForward(float d, boolean bUpdate) {
		// Moves along out with its Y part dropped, so a tilted camera covers less than d in world
		// units.
		m_ptPos.x += m_vOut.x * d;
		m_ptPos.z += m_vOut.z * d;
		if (bUpdate) {
			updateMatrix();
		}
	}

	public void moveHorizontallySideways(float d, boolean bUpdate) {
		m_ptPos.x += m_vSide.x * d;
		m_ptPos.z += m_vSide.z * d;
		if (bUpdate) {
			updateMatrix();
		}
	}

	public void moveVertically(float d, boolean bUpdate) {
		// Moves along world Y, not along m_vUp.
		m_ptPos.y += d;
		if (bUpdate) {
			updateMatrix();
		}
	}

	
	public Point projectVector3D(Vector3 oVector) {
		// Transform into view space, then project with perspective divide
		float wx = oVector.x * m_oViewMatrix.e0 + oVector.y * m_oViewMatrix.e4 + oVector.z * m_oViewMatrix.e8 + m_oViewMatrix.e12;
		float wy = oVector.x * m_oViewMatrix.e1 + oVector.y * m_oViewMatrix.e5 + oVector.z * m_oViewMatrix.e9 + m_oViewMatrix.e13;
		float wz = oVector.x * m_oViewMatrix.e2 + oVector.y * m_oViewMatrix.e6 + oVector.z * m_oViewMatrix.e10 + m_oViewMatrix.e14;
		// The homogeneous w of the projected point. When that sum is zero, div becomes infinite.
		float div = 1.0f / (m_oProjectionMatrix.e3 * wx + m_oProjectionMatrix.e7 * wy + m_oProjectionMatrix.e11 * wz + m_oProjectionMatrix.e15);
		
		Point pt = new Point((m_oProjectionMatrix.e0 * wx + m_oProjectionMatrix.e4 * wy + m_oProjectionMatrix.e8 * wz + m_oProjectionMatrix.e12) * div,
							 (m_oProjectionMatrix.e1 * wx + m_oProjectionMatrix.e5 * wy + m_oProjectionMatrix.e9 * wz + m_oProjectionMatrix.e13) * div);
		return pt;

	}
	
	public void setViewport(Viewport viewport) {
		// Stores the caller's object itself, then rebuilds the projection for its size and offset.
		m_oViewport = viewport;
		updatePerspectiveProjection();
	}

	public Viewport getViewport() {
		return m_oViewport;
	}
	
	public void setFov(float fov) {
		m_fFov = fov;
		updatePerspectiveProjection();
	}
	
	public float getFov() {
		return m_fFov;
	}

	
	public float getFovH() {
		// Finds the focal length from the vertical angle, then converts back to a horizontal angle
		// in degrees. With fov 90, getHeight2 300 and getWidth2 400: f=300 and
		// atan(400/300)=53.13°, giving about 106.26.
		float fF = (float)(m_oViewport.getHeight2() / Math.tan(m_fFov * 0.017453292f / 2)); 
		float fFOVH = (float)Math.atan(m_oViewport.getWidth2() / fF) * 2 * 57.295776f;
		return fFOVH;
	}

	public void addFov(float fov) {
		setFov(m_fFov + fov);
	}

	public void setRotateX(float angle) {
		// A zero difference skips the work. The difference is applied to all three basis vectors.
		// lookAt and setDirection do not reset the stored angle.
		float fAngle = angle - m_vRotation.x;
		if (fAngle != 0) {
			m_oTempMatrix.rotationX(fAngle);
			m_oTempMatrix.vectorMult3x3(m_vSide);
			m_oTempMatrix.vectorMult3x3(m_vUp);
			m_oTempMatrix.vectorMult3x3(m_vOut);
			m_vRotation.x = angle;
		}	
	}

	public float getRotateX() {
		return m_vRotation.x;
	}

	
	public void addRotateX(float angle) {
		// This is relative: it adds to the stored angle and then goes through setRotateX.
		setRotateX(m_vRotation.x + angle);
	}

	public void setRotateY(float angle) {
		float fAngle = angle - m_vRotation.y;
		if (fAngle != 0) {
			m_oTempMatrix.rotationY(fAngle);
			m_oTempMatrix.vectorMult3x3(m_vSide);
			m_oTempMatrix.vectorMult3x3(m_vUp);
			m_oTempMatrix.vectorMult3x3(m_vOut);
			m_vRotation.y = angle;
		}	
	}

	public float getRotateY() {
		return m_vRotation.y;
	}
	
	public void addRotateY(float angle) {
		setRotateY(m_vRotation.y + angle);
	}

	
	public void setRotateZ(float angle) {
		float fAngle = angle - m_vRotation.z;
		if (fAngle != 0) {
			m_oTempMatrix.rotationZ(fAngle);
			m_oTempMatrix.vectorMult3x3(m_vSide);
			m_oTempMatrix.vectorMult3x3(m_vUp);
			m_oTempMatrix.vectorMult3x3(m_vOut);
			m_vRotation.z = angle;
		}	
	}

	public float getRotateZ() {
		return m_vRotation.z;
	}

	public void addRotateZ(float angle) {
		setRotateZ(m_vRotation.z + angle);
	}

	
	public void setRoll(float angle) {
		float fAngle = angle - m_fRoll;
		if (fAngle != 0) {
			// Roll turns around out, so out itself stays unchanged.
			m_oTempMatrix.axisRotation(m_vOut, fAngle);
			m_oTempMatrix.vectorMult3x3(m_vSide);
			m_oTempMatrix.vectorMult3x3(m_vUp);
			m_fRoll = angle;
		}	
	}

	public float getRoll() {
		return m_fRoll;
	}

	public void addRoll(float angle) {
		setRoll(m_fRoll + angle);
	}

	public void setTilt(float angle) {
		float fAngle = angle - m_fTilt;
		if (fAngle != 0) {
			// Tilt turns around side and leaves side as it is.
			m_oTempMatrix.axisRotation(m_vSide, fAngle);
			m_oTempMatrix.vectorMult3x3(m_vOut);
			m_oTempMatrix.vectorMult3x3(m_vUp);
			m_fTilt = angle;
		}	
	}

	public float getTilt() {
		return m_fTilt;
	}

	public void addTilt(float angle) {
		setTilt(m_fTilt + angle);
	}

	public void setPan(float angle) {
		float fAngle = angle - m_fPan;
		if (fAngle != 0) {
			// Pan turns around the current up vector and leaves up as it is.
			m_oTempMatrix.axisRotation(m_vUp, fAngle);
			m_oTempMatrix.vectorMult3x3(m_vOut);
			m_oTempMatrix.vectorMult3x3(m_vSide);
			m_fPan = angle;
		}	
	}

	public float getPan() {
		return m_fPan;
	}

	public void addPan(float angle) {
		setPan(m_fPan + angle);
	}
}
