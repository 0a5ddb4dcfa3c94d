package com.dordefen.sweep;

import android.opengl.GLES11;
import android.opengl.GLUtils;

import com.dordefen.geometry.Point;
import com.dordefen.voo3d.data.Vector3;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

// class representing the 3D shape used as background in the sweep (it's linked to the dordefen it belongs to)
class Mask
{
	// 3D coordinates of the textured mesh
	public Vector3 m_aTextureVertex[];
	
	// texture coordinates of the textured mesh
	public Point m_aTextureCoords[];
	public int m_nTextureWidth;
	public int m_nTextureHeight;

	// texture ids used by OpenGL ES
	public int m_aTextureIDs[];
	
	// the dordefen that this mask belongs to
	public Dordefen m_oDordefen;
	
	// Float buffers (used by OpenGL ES specifically)
	private FloatBuffer m_fbVertices;
	private FloatBuffer m_fbTexCoords;
	private ShortBuffer m_sbIndices;
	private int m_nIndices;


	
	// constructor
	public Mask(Dordefen oDordefen)
	{
		// new mask belongs to the given dordefen 
		m_oDordefen = oDordefen;
		
		m_nTextureWidth = 0;
		m_nTextureHeight = 0;
	}

	// clone only the texture mapping data (without any OpenGL stuff so that the cloned mask won't be created/destroyed)
	@Override
	public Mask clone()
	{
		// The clone has no dordefen, so only its mapping data is usable. It takes just the first
		// four entries and shares the same Vector3 and Point objects rather than new ones.
		Mask oMask = new Mask(null);
		oMask.m_aTextureVertex = new Vector3[4];
		oMask.m_aTextureCoords = new Point[4];
		
		for(int i = 0; i < 4; ++i)
		{
			oMask.m_aTextureVertex[i] = m_aTextureVertex[i];
			oMask.m_aTextureCoords[i] = m_aTextureCoords[i];
		} 
		
		oMask.m_nTextureWidth = m_nTextureWidth;
		oMask.m_nTextureHeight = m_nTextureHeight;
		
		return oMask;
	}
	
	public void CreateDefaultFrontal(int nWidth, int nHeight, int nImageWidth, int nImageHeight)
	{
		{
			// the default frontal mask is a cylindrical grid (similar to the opengl picture frame thing)

			// internal parameters for the grid
			int nSlices = 64;	// number of slices in horizontal direction
			int nStacks = 1;	// number of slices in vertical direction (1 because we will create 2 layers of vertices next)
			// The grid is two rows of nSlices + 1 vertices, so 2 × 65 = 130 points.
			int nPoints = (nStacks + 1) * (nSlices + 1);


			// allocate vertices and coordinates
			m_aTextureVertex = new Vector3[nPoints];
			m_aTextureCoords = new Point[nPoints];

			// grid parameters
			float fW = (float) nWidth / 2;
			float fH = (float) nHeight / 2;

			float fFr = 0, fFz = 0, fTheta = 0.0f;

			// half of the angle covered by the grid
			float fAngle = 0.0f;
			if(Sweep.m_nDeformation == 2)
			{
				fFr = 0.5f * m_oDordefen.m_fF;
				fFz = 0.5f * m_oDordefen.m_fF;
				fAngle = (float) Math.toRadians(70.0f);
			}
			else if(Sweep.m_nDeformation == 1)
			{
				fFr = 0.75f * m_oDordefen.m_fF;
				fFz = 0.75f * m_oDordefen.m_fF;
				fAngle = (float) Math.toRadians(47.0f);
			}
			else if(Sweep.m_nDeformation == 0)
			{
				fFr = m_oDordefen.m_fF;
				fFz = m_oDordefen.m_fF;
				// The frontal case spans exactly the half-width fW at focal distance m_fF. The
				// other cases shrink the radius and use a fixed angle. For any other value fAngle
				// stays 0 and every vertex of a row lands at the same point.
				fAngle = (float) Math.atan(fW / m_oDordefen.m_fF);
			}

			// For example, 47° gives 94° / 64, about 1.47° per slice.
			float fDeltaTheta = 2 * fAngle / nSlices;

			// temporary indices for accessing the grid
			int i = 0, j = 0;

			// the index of the vertex being created
			int nIndex = 0;

			// generate the grid
			for(j = 0; j < 2; ++j)
			{
				// set theta to the left limit
				fTheta = -fAngle;

				// create the vertices (slices) for each stack (level)
				for(i = 0; i <= nSlices; ++i)
				{
					// x is r(cos θ − 1), so the vertex at θ = 0 sits at x = 0 and the rest bend
					// back toward negative x; z is r sin θ. Row j = 0 is at −fH and row j = 1 at
					// +fH.
					m_aTextureVertex[nIndex] = new Vector3(fFr * ((float) Math.cos(fTheta) - 1.0f), j == 0? -fH:fH, fFz * (float) Math.sin(fTheta));

					// compute the texture coordinates for this vertex, depending on the orientation
					if(m_oDordefen.m_oSweep.m_nOrientation == 1 
					|| m_oDordefen.m_oSweep.m_nOrientation == 0)
					{
						// Texture coordinates are kept in image pixels. Create divides them by
						// m_nTextureWidth and m_nTextureHeight, so these two must be set before
						// Create runs.
						m_aTextureCoords[nIndex] = new Point((float) i * nImageWidth / nSlices, j == 0? (float) nImageHeight:0);
					}
					else if(m_oDordefen.m_oSweep.m_nOrientation == 6)
					{
						m_aTextureCoords[nIndex] = new Point(j == 0? nImageWidth:0, (float) (nSlices-i) * nImageHeight / nSlices);
					}
					else if(m_oDordefen.m_oSweep.m_nOrientation == 3)
					{
						m_aTextureCoords[nIndex] = new Point((float) (nSlices-i) * nImageWidth / nSlices, j == 0? 0:(float) nImageHeight);
					}
					else if(m_oDordefen.m_oSweep.m_nOrientation == 8)
					{
						m_aTextureCoords[nIndex] = new Point(j == 0? 0:nImageWidth, (float) i * nImageHeight / nSlices);
					}

					// go to the next vertex
					++nIndex;

					// go to the next angle
					fTheta += fDeltaTheta;
				}
			}


			// set the texture's width and height
			m_nTextureWidth = nImageWidth;
			m_nTextureHeight = nImageHeight;
		}
	}
	
	public void Create()
	{		
		int nTexPoints = m_aTextureVertex.length;
		
		// create an array of textures from the dordefen's bitmap
		{
			m_aTextureIDs = new int[1];

			// generate one texture pointer...
			GLES11.glGenTextures(1, m_aTextureIDs, 0);
			// ...and bind it to our array
			GLES11.glBindTexture(GL10.GL_TEXTURE_2D, m_aTextureIDs[0]);

			// create Nearest Filtered Texture
			GLES11.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
			// The minifying filter is not a mipmap filter, so the texture is usable with only
			// level 0. The GL default minifying filter needs mipmaps, and the texture would not
			// sample without them.
			GLES11.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

			// Different possible texture parameters, e.g. GL10.GL_CLAMP_TO_EDGE
			GLES11.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE); 
			GLES11.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

			// Use the Android GLUtils to specify a two-dimensional texture image from our bitmap
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, m_oDordefen.m_bmImage, 0);
		}
		
		// create the vertices needed to draw the mask, from the vertices and texCoords currently stored
		
		if(!m_oDordefen.m_bUseFrontalTextureMapping)
		{
			float vertices[] = new float[nTexPoints*3];
			
			int i=0, j=0;
			while(i<nTexPoints)
			{
				vertices[j] = m_aTextureVertex[i].x;
				vertices[j+1] = m_aTextureVertex[i].y;
				vertices[j+2] = m_aTextureVertex[i].z;
				++i;j+=3;
			}
			
			// a float is 4 bytes, therefore we multiply the number of vertices with 4.
			ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length * 4);
			vbb.order(ByteOrder.nativeOrder());
			m_fbVertices = vbb.asFloatBuffer();
			m_fbVertices.put(vertices);
			((Buffer) m_fbVertices).position(0);
			 
			float coords[] = new float[nTexPoints*2];
			i=0;j=0;
			while(i < nTexPoints)
			{
				// The pixel coordinates become the 0..1 range. A zero texture size makes these
				// Infinity or NaN rather than throwing.
				coords[j] = m_aTextureCoords[i].x / m_nTextureWidth;
				coords[j+1] = m_aTextureCoords[i].y / m_nTextureHeight;
				++i;j+=2;
			}
			
			// float has 4 bytes.
			ByteBuffer tbb = ByteBuffer.allocateDirect(coords.length * 4);
			tbb.order(ByteOrder.nativeOrder());
			m_fbTexCoords = tbb.asFloatBuffer();
			m_fbTexCoords.put(coords);
			((Buffer) m_fbTexCoords).position(0);
			
			// two triangles per slice
			m_nIndices = (64*2*3);
			short[] indices = new short[m_nIndices];
			int index = 0;
			for(i = 0; i < 64; ++i)
			{
				indices[index] = (short) (i);
				++index;
				indices[index] = (short) (i+65);
				++index;
				indices[index] = (short) (i+65+1);
				++index;
				
				indices[index] = (short) (i);
				++index;
				indices[index] = (short) (i+65+1);
				++index;
				indices[index] = (short) (i+1);
				++index;
			}
			
			// short has 2 bytes.
			ByteBuffer ibb = ByteBuffer.allocateDirect(m_nIndices * 2);
			ibb.order(ByteOrder.nativeOrder());
			m_sbIndices = ibb.asShortBuffer();
			m_sbIndices.put(indices);
			((Buffer) m_sbIndices).position(0);
		}
		
		// create the vertices needed to draw the sprite, using the texture mapping
		else
		{
			// retrieve the pre-computed parameters
			TextureMappingParams oTextureMappingParams = m_oDordefen.m_oSweep.m_oTextureMappingParams;
			
			// initialize the float buffers that will hold the grid points and texture coordinates
			ByteBuffer vbb = ByteBuffer.allocateDirect(oTextureMappingParams.m_nVertexCoords * 4);
			vbb.order(ByteOrder.nativeOrder());
			m_fbVertices = vbb.asFloatBuffer();	
			ByteBuffer tbb = ByteBuffer.allocateDirect(oTextureMappingParams.m_nTexCoords * 4);
			tbb.order(ByteOrder.nativeOrder());
			m_fbTexCoords = tbb.asFloatBuffer();
			
			// initialise the indices	
			m_nIndices = oTextureMappingParams.m_nIndices;
			ByteBuffer ibb = ByteBuffer.allocateDirect(oTextureMappingParams.m_nIndices * 2);
			ibb.order(ByteOrder.nativeOrder());
			m_sbIndices = ibb.asShortBuffer();
			m_sbIndices.put(oTextureMappingParams.m_aIndices);
			((Buffer) m_sbIndices).position(0);
		}
	}
	
	public void Destroy()
	{
		// the context may be reloaded (lock/unlock screen, show another app, etc.)
		// so the Destroy method may be called twice, we don't want an error in that case!
		if(m_fbVertices != null)
		{
			GLES11.glDeleteTextures(1, m_aTextureIDs, 0);
			m_fbVertices = null;
			m_fbTexCoords = null;
			m_sbIndices = null;
			m_nIndices = 0;
			m_aTextureIDs = null;
		}
	}
	
	// called when opengl context is lost but not the java objects (yes, that happens!) 
	void DestroyWithoutOpenGLContext() {
		
		if(m_fbVertices != null)
		{
			m_fbVertices = null;
			m_fbTexCoords = null;
			m_sbIndices = null;
			m_nIndices = 0;
			m_aTextureIDs = null;
		}
	}
	
	// update the mapping sphere and grid
	public void updateMappingGrid(float fDist)
	{
		// retrieve the pre-computed parameters
		TextureMappingParams oTextureMappingParams = m_oDordefen.m_oSweep.m_oTextureMappingParams;
				
		// compute the grid with translation on the Z-axis
		oTextureMappingParams.computeMappingGrid(fDist, Math.max(m_oDordefen.m_nWidth, m_oDordefen.m_nHeight) / 2.0f, m_oDordefen.m_fCoordX);
		
		// Before Create or after Destroy, only the mapping parameters are recomputed.
		if(m_fbVertices != null) {
			((Buffer) m_fbVertices).clear();
			m_fbVertices.put(oTextureMappingParams.m_aVertexCoords);
			((Buffer) m_fbVertices).position(0);
		}
		
		if(m_fbTexCoords != null) {
			((Buffer) m_fbTexCoords).clear();
			m_fbTexCoords.put(oTextureMappingParams.m_aTexCoords);
			((Buffer) m_fbTexCoords).position(0);
		}
	}
	
	// draws the mask
	public void draw(GL10 gl, float fAlpha)
	{
		// Bind the texture 
		GLES11.glEnable(GL10.GL_TEXTURE_2D);
		// Create must have run first, because m_aTextureIDs is null after either destroy method.
		GLES11.glBindTexture(GL10.GL_TEXTURE_2D, m_aTextureIDs[0]);

		GLES11.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		GLES11.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

		// point to our buffers
		GLES11.glVertexPointer(3, GL10.GL_FLOAT, 0, m_fbVertices);
		GLES11.glTexCoordPointer(2, GL10.GL_FLOAT, 0, m_fbTexCoords);
		
		// Under the default texture environment this colour multiplies each texel, so fAlpha
		// scales the mask's alpha.
		GLES11.glColor4f(1.0f, 1.0f, 1.0f, fAlpha);

		GLES11.glDrawElements(GL10.GL_TRIANGLES, m_nIndices, GL10.GL_UNSIGNED_SHORT, m_sbIndices);

		// Disable the client state before leaving
		GLES11.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		GLES11.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

		// unbind the texture
		GLES11.glBindTexture(GL10.GL_TEXTURE_2D, 0);
		GLES11.glDisable(GL10.GL_TEXTURE_2D);

		// Face culling is left disabled for whatever is drawn next.
		GLES11.glDisable(GL10.GL_CULL_FACE);
	}
	
}
