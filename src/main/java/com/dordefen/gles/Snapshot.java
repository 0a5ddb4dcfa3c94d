/*
 * Keeps an OpenGL ES 1.1 texture of the given size and draws it as a quad over the whole viewport,
 * blended with a chosen alpha. Create must run with a current GL context before draw, since it
 * builds the vertex, texture-coordinate and index buffers and allocates the texture. Destroy
 * deletes the texture, while DestroyWithoutOpenGLContext only drops the references; m_bCreated
 * records which state the object is in.
 */
package com.dordefen.gles;

import android.opengl.GLES11;

import com.dordefen.geometry.Point;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class Snapshot
{
    /**
     * Both sizes start as width by height; Create allocates the texture from m_szTexture,
     * truncated to int.
     */
    public Point    m_szFrame;
    public Point    m_szTexture;

    private FloatBuffer	m_fbVertices;
    private FloatBuffer	m_fbTexCoords;
    private ByteBuffer	m_bbIndices;
    public int[]        m_aTextureIDs;
    public boolean      m_bCreated;
    
    public Snapshot(int width, int height)
    {
            m_szFrame    = new Point(width, height);
            m_szTexture  = new Point(width, height);
            
            m_fbVertices  = null;
            m_fbTexCoords = null;
            m_bbIndices   = null;
            m_aTextureIDs = null;
            m_bCreated    = false;
    }

    public void Create()
    {
        // Corners of the square from (-1,-1) to (1,1) at z 0, which the identity modelview and the
        // ortho projection in draw map onto the full viewport.
        float aVertices[] =
            {
                -1.0f, -1.0f, 0.0f,
                1.0f, -1.0f, 0.0f,
                1.0f,  1.0f, 0.0f,
               -1.0f,  1.0f, 0.0f
            };
        // GL client arrays read direct buffers in native byte order, 4 bytes per float;
        // position(0) rewinds after put so drawing starts at the first value.
        ByteBuffer vbb = ByteBuffer.allocateDirect(aVertices.length * 4);

        vbb.order(ByteOrder.nativeOrder());
        m_fbVertices = vbb.asFloatBuffer();
        m_fbVertices.put(aVertices);
        m_fbVertices.position(0);

        float aTexCoords[] =
            {
                0.0f,                       0.0f,
                1.0f,       0.0f,
                1.0f,       1.0f,
                0.0f,                       1.0f
            };
        ByteBuffer tbb = ByteBuffer.allocateDirect(aTexCoords.length * 4);

        tbb.order(ByteOrder.nativeOrder());
        m_fbTexCoords = tbb.asFloatBuffer();
        m_fbTexCoords.put(aTexCoords);
        m_fbTexCoords.position(0);

        // Entries left at 0 by array creation complete the indices 0,1,2 and 0,2,3: two triangles
        // sharing the 0–2 diagonal.
        byte aIndices[] = new byte[6];

        aIndices[1] = 1;
        aIndices[2] = 2;

        aIndices[4] = 2;
        aIndices[5] = 3;

        m_bbIndices  = ByteBuffer.allocateDirect(aIndices.length);

        m_bbIndices.put(aIndices);
        m_bbIndices.position(0);

        // Create Texture
        m_aTextureIDs = new int[1];
        GLES11.glGenTextures(1, m_aTextureIDs, 0);

        GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, m_aTextureIDs[0]);

        GLES11.glTexParameterf( GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MIN_FILTER, GLES11.GL_NEAREST);
        GLES11.glTexParameterf( GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MAG_FILTER, GLES11.GL_NEAREST);
        GLES11.glTexParameterf( GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_S, GLES11.GL_CLAMP_TO_EDGE);
        GLES11.glTexParameterf( GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_T, GLES11.GL_CLAMP_TO_EDGE);
        // Storage is allocated with null data, so the texture has no defined pixels until
        // something fills it.
        GLES11.glTexImage2D(GLES11.GL_TEXTURE_2D, 0, GLES11.GL_RGB, (int)m_szTexture.x, (int)m_szTexture.y, 0, GLES11.GL_RGB, GLES11.GL_UNSIGNED_BYTE, null);

        GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, 0);

        m_bCreated = true;
    }
    
    public void Destroy()
    {
            if (m_bCreated)
            {
                    if (m_fbVertices != null)
                    {
                           // The texture name is deleted only when buffers exist, and needs its
                           // creating context to be current.
                           GLES11.glDeleteTextures(1, m_aTextureIDs, 0);
                           
                           m_fbVertices  = null;
                           m_fbTexCoords = null;
                           m_bbIndices   = null;
                           m_aTextureIDs = null;
                    }

                    m_bCreated  = false;
            }
    }

    /**
     * Clears the same references as Destroy but makes no GL call, for when no context is current;
     * the texture name is not deleted here.
     */
    public void DestroyWithoutOpenGLContext()
    {
            if (m_bCreated)
            {
                    if (m_fbVertices != null)
                    {						   
                           m_fbVertices  = null;
                           m_fbTexCoords = null;
                           m_bbIndices   = null;
                           m_aTextureIDs = null;
                    }

                    m_bCreated  = false;
            }
    }

    public void draw(GL10 gl, float fAlpha)
    {
        // Depth-test state is saved to be restored at the end, so the quad at z 0 is not rejected
        // against depth values already drawn.
        boolean bDepthTest = GLES11.glIsEnabled(GLES11.GL_DEPTH_TEST);
        
        if (bDepthTest)
        {
            GLES11.glDisable(GLES11.GL_DEPTH_TEST);
        }
        GLES11.glEnable(GLES11.GL_BLEND);
        GLES11.glBlendFunc(GLES11.GL_SRC_ALPHA, GLES11.GL_ONE_MINUS_SRC_ALPHA);
        GLES11.glEnable(GLES11.GL_TEXTURE_2D);
        GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, m_aTextureIDs[0]);

        // The projection matrix is saved and reloaded after drawing; the modelview matrix is reset
        // to identity and left that way.
        float oP[] = new float[16];
        GLES11.glGetFloatv(GLES11.GL_PROJECTION_MATRIX, oP, 0);
        GLES11.glMatrixMode(GLES11.GL_PROJECTION);
        GLES11.glLoadIdentity();
        GLES11.glOrthof(-1, 1, -1, 1, -1, 1);
        
        GLES11.glMatrixMode(GLES11.GL_MODELVIEW);
        GLES11.glLoadIdentity();
        GLES11.glEnableClientState(GLES11.GL_VERTEX_ARRAY);
        GLES11.glEnableClientState(GLES11.GL_TEXTURE_COORD_ARRAY);
        GLES11.glVertexPointer(3, GLES11.GL_FLOAT, 0, m_fbVertices);	
        GLES11.glTexCoordPointer(2, GLES11.GL_FLOAT, 0, m_fbTexCoords);
        // The texture is RGB with no alpha channel, so the alpha the blend uses comes from fAlpha
        // in this colour.
        GLES11.glColor4f(1.0f, 1.0f, 1.0f, fAlpha);
        
        GLES11.glDrawElements(GLES11.GL_TRIANGLES, 6, GLES11.GL_UNSIGNED_BYTE, m_bbIndices);
        
        GLES11.glDisableClientState(GLES11.GL_VERTEX_ARRAY);
        GLES11.glDisableClientState(GLES11.GL_TEXTURE_COORD_ARRAY);

        GLES11.glMatrixMode(GLES11.GL_PROJECTION);
        GLES11.glLoadMatrixf(oP, 0);

        GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, 0);
        GLES11.glDisable(GLES11.GL_TEXTURE_2D);
        GLES11.glDisable(GLES11.GL_BLEND);
        if (bDepthTest)
        {
            GLES11.glEnable(GLES11.GL_DEPTH_TEST);
        }
    }    
}
