package com.dordefen.voo3d.data;

import android.util.Log;

import com.dordefen.voo3d.math.Matrix4Math;

import java.text.DecimalFormat;

/**
 *
 * Vector in 3D space. Standard implementation of a 3D vector using Java standard object.
 * Vector has three members (X,Y,Z) of float type.
 * Vector class contains methods for vector math operations. 
 * 
 */
public class Vector3
{
    /**
     * Components are public and mutable. add, sub, scale, negate, normalize and the rotations
     * change this vector in place; clone, cross and unitCross return new vectors.
     */
    public float    x;
    public float    y;
    public float    z;
    
    /**
     * Constructs 3D vector with X=0,Y=0,Z=0
     */
    public Vector3()
    {
        this.x = 0;
        this.y = 0;
        this.z = 0;
    }
    
    /**
     * Constructs 3D vector with specified coordinates
     * @param m_fX Coordinate X
     * @param m_fY Coordinate Y
     * @param m_fZ Coordinate Z
     */
    public Vector3(float m_fX, float m_fY, float m_fZ)
    {
        this.x = m_fX;
        this.y = m_fY;
        this.z = m_fZ;
    }
    
    /**
     * Sets vector to a zero vector
     */
    public void reset()
    {
        reset(0,0,0);
    }
    
    /**
     * Sets vector to the specified coordinates
     * @param fX New coordinate X
     * @param fY New coordinate Y
     * @param fZ New coordinate Z
     */
    public void reset(float fX, float fY, float fZ)
    {
        x = fX;
        y = fY;
        z = fZ;
    }
    
    /**
     * Creates deep copy of the vector
     * @return The copy of this vector
     */
    @Override
    public Vector3 clone()
    {
        return new Vector3(this.x, this.y, this.z);
    }
    
    /**
     * Copies p_oVector values to this vector 
     * @param p_oVector Copied vector 
     */
    public void copy(Vector3 p_oVector)
    {
        this.x = p_oVector.x;
        this.y = p_oVector.y;
        this.z = p_oVector.z;
    }
    
    /**
     * Tests two vector for equality. Two vector are equal if all components are equal
     * @param p_oVector Vector tested for equality
     * @return true if vectors are equal, false otherwise.
     */
    public boolean equals(Vector3 p_oVector)
    {
        return (x == p_oVector.x && y == p_oVector.y && z == p_oVector.z);
    }
    
    /**
     * Negates vector (all component are multiplied by -1)
     */
    public void negate()
    {
        x = -x;
        y = -y;
        z = -z;
    }
    
    /**
     * Gets vector's norm (vector's length)
     * @return Vector's length
     */
    public float getNorm()
    {
        return (float)Math.sqrt(x*x+y*y+z*z);
    }
    
    /**
     * Gets vector's squared norm. Faster then norm calculation. 
     * @return Squared vector's length
     */
    public float getSquaredNorm()
    {
        return x*x+y*y+z*z;
    }
    
    /**
     * Normalizes vector to a unit vector.
     * All components are divided by the norm value of the vector.
     * @return Old norm of the vector (length before normalization)
     */
    public float normalize()
    {
        // Normalizes in place and returns the old length, e.g. (3,0,4) becomes (0.6,0,0.8) and 5
        // is returned.
        float fNorm = getNorm();
        // A zero vector is left as it is and 0 is returned, so callers get a zero vector rather
        // than NaN. A length of exactly 1 skips the divisions.
        if( fNorm != 0 && fNorm != 1 )
        {
            x /= fNorm;
            y /= fNorm;
            z /= fNorm;
        }
        
        return fNorm;
    }
           
    /**
     * Adds p_oVector to this vector
     * @param p_oVector Added vector
     */
    public void add(Vector3 p_oVector)
    {
        x += p_oVector.x;
        y += p_oVector.y;
        z += p_oVector.z;
    }
    
    /**
     * Subtracts p_oVector from this vector
     * @param p_oVector Subtracted vector
     */
    public void sub(Vector3 p_oVector)
    {
        x -= p_oVector.x;
        y -= p_oVector.y;
        z -= p_oVector.z;
    }
        
    /**
     * Multiplies every vector's component by the scalar n
     * @param n Scalar value (number which will be multiplying vector)
     */
    public void scale(float n)
    {
        x *= n;
        y *= n;
        z *= n;
    }
    
    /**
     * Gets dot product of the two vectors
     * @param p_oVector The second vector 
     * @return Dot product of the vectors
     */
    public float dot(Vector3 p_oVector)
    {
        return x*p_oVector.x + y*p_oVector.y + z*p_oVector.z;
    }
    
    /**
     * Gets the dot product of vector perpendicular to this and vB with a vector vN
     * @param vB The second cross product vector
     * @param vN The other perpendicular vector
     * @return Dot product of (this x vB) * vN  
     */
    public float dotPerp( Vector3 vB, Vector3 vN )
    {
        // Allocates a temporary cross product vector on every call.
        Vector3 vU = cross(vB);
        return vU.dot(vN);
    }
    
    /**
     * Gets cross product of two vectors.
     * Resulting vector are perpendicular to this vector and the parameter vector
     * @param p_oVector The second vector 
     * @return Cross product of the vectors
     */
    public Vector3 cross(Vector3 p_oVector)
    {
        // Order matters: a.cross(b) equals -(b.cross(a)), e.g. (1,0,0) cross (0,1,0) gives
        // (0,0,1).
        return new Vector3( (y*p_oVector.z)-(z*p_oVector.y),
                                             (z*p_oVector.x)-(x*p_oVector.z),
                                             (x*p_oVector.y)-(y*p_oVector.x) );
    }
    
    /**
     * Gets unit cross product of two vectors
     * Resulting vector are perpendicular to this vector and the parameter vector
     * @param p_oVector The second vector 
     * @return Unit cross product of the vectors
     */
    public Vector3 unitCross(Vector3 p_oVector)
    {
        // Calculate the cross product
        Vector3 vN = new Vector3( (y*p_oVector.z)-(z*p_oVector.y),
                            (z*p_oVector.x)-(x*p_oVector.z),
                            (x*p_oVector.y)-(y*p_oVector.x) );
                
        // Normalize the result vector                                    
        vN.normalize();

        // Return unit vector                              
        return vN;                   
    }
    
    /**
     * Gets the angle between the two vectors.
     * This method calculates angle directly from the dot product.
     * Returned angle is always positive and only between 0 and 180 degrees. 
     * @param p_oVector The second vector
     * @return Angle between this and p_oVector vector
     */
    public float getAngle(Vector3 p_oVector)
    {
        // The result is in radians, from 0 to PI. If either vector has zero length, 0 is returned.
        float fA = getNorm();
        float fB = p_oVector.getNorm();
        
        float fAngle = 0;
        
        // Get the angle from 0 to 180 degrees
        if( fA*fB != 0 )
        {
            // Rounding can push fCos slightly past plus or minus 1, so sin squared is clamped at 0
            // instead of producing NaN. atan2 of sine and cosine stays well defined at both ends
            // of the range.
            float fCos = dot(p_oVector) / (fA*fB);
            float fSinSquared = 1 - fCos*fCos;
            if( fSinSquared < 0 )
            {
                Log.e( "Vector3::getAngle", "Wrong Sin^2 for Cos: " + fCos );
                fSinSquared = 0;
            }
            
            double fSin = Math.sqrt( fSinSquared );
            fAngle = (float)Math.atan2( fSin, fCos );
        }
        
         return fAngle;
    }
    
    /**
     * Gets the signed angle between the two vectors starting from this vector and 
     * going to vEnd vector by the vAxis axis. This method use 3D calculation.
     * Both vectors are projected on the plane perpendicular to vAxis; the result
     * is positive for rotation around vAxis and negative otherwise.
     * @param vEnd End vector for the angle measurement
     * @param vAxis Axis for the rotation from this towards vEnd
     * @return Angle betwen this and vEnd vector
     */
    public float getAngle( Vector3 vEnd, Vector3 vAxis )
    {                   
        // The result is in radians, from -PI to PI. If this or vEnd is parallel to vAxis, its
        // unitCross is a zero vector, the dot is 0, and the result is -PI/2.
        float fResult = 0;
        
        // Project the vector and result on the plane defined by the axis 
        // parameter (perpendicular to the rotation axis)        
        Vector3 vU = vAxis.unitCross(this);
        // Crossing with the axis turns both projections by the same 90 degrees within the plane,
        // so the angle between them is kept.
        Vector3 vR = vAxis.unitCross(vEnd);

        // Compute the angle between the projected vectors
        fResult = vU.dot(vR);
        
        // The dot of two unit vectors can exceed 1 by rounding, and acos would then return NaN.
        if( fResult > 1.0f )
            fResult = 1.0f;
        else if( fResult < -1.0f )
            fResult = -1.0f;
        
        // When vCross is perpendicular to the axis, for example at angle 0 or PI, the sign test
        // takes the negative branch, so PI comes back as -PI.
        fResult = (float)Math.acos(fResult);
        
        // Compute the cross product between U and R
        Vector3 vCross = vU.cross(vR);
                               
        // Check if we are rotating positive or negative
        if( vCross.dot(vAxis) > 0 )
            fResult *= 1;
        else
            fResult *= -1;
        
        return fResult;
    }
    
    /**
     * Rotates vector around global Y axis.
     * The coordinates X and Z are rotated around Y axis. The Y coordinate is not changed.
     * The rotation angle is specified by the fAngle parameter.
     * @param fAngle Rotation angle in radians
     */
    public void rotateY( float fAngle )
    {
        // Make a copy of the vector to allow to use the result values
        Vector3 vW = clone();
                                       
        // Get the sine and cosine values of the rotation angle
        float fCos = (float)Math.cos(fAngle);
        // The components are read from the copy vW because x is overwritten before z uses the old
        // x. For example, PI/2 turns (1,0,0) into (0,0,-1).
        float fSin = (float)Math.sin(fAngle);
            
        // Compute the rotated components of the vector X and Z
        // Y coordinate remains unchanged 
        x =  fCos * vW.x + fSin * vW.z;
        z =  -fSin* vW.x + fCos * vW.z;
    }
    
    /**
     * Rotates vector around arbitrary axis vAxis.
     * The rotation angle is given in radians and converted to degrees
     * for the rotation matrix.
     * @param fAngle Angle of rotation in radians
     * @param vAxis Axis around which is the vector rotated
     */
    public void rotateAxis( float fAngle, Vector3 vAxis  )
    {
        // Create rotation matrix and rotate the vector
        Matrix4 oR = Matrix4Math.AUX_MATRIX;
        // The angle is converted to degrees before the matrix call, e.g. PI/2 becomes 90. The
        // shared AUX_MATRIX is overwritten on each call, so calls must not overlap with other
        // users of it on other threads.
        float fDeg = 180.0f * fAngle / (float)Math.PI;
        oR.axisRotation( vAxis, fDeg );
        oR.vectorMult3x3(this);
    }
    
    @Override
    public String toString()
    {
        return toString(2);
    }
    
    public String toString( int decPlaces )
    {
        // DecimalFormat uses the default locale, so the decimal separator and grouping follow it.
        // Rounding is half-even, e.g. (1.2345, 0, -2) with 2 places prints "(1.23, 0, -2)".
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(decPlaces);
        return "(" + df.format(x) + ", " + df.format(y) + ", " + df.format(z) + ")";
    }
}
