/*
 * Reads and writes a virtual tour stored in an SEF container. The container holds a binary header
 * followed by the JPEG images. The header has the image count, the image size, two angle-of-view
 * floats, one transition record per pair of consecutive images, and then one translation record
 * per transition. The constructor loads the transition templates once into m_oTemplateManager,
 * which getTemplate and decodeSEF share. decodeSEF sets the manager's image aspect before it looks
 * up templates, so the 90-degree turn template depends on the last decoded file. encodeSEF writes
 * the header fields in the same order that decodeSEF reads them, using getType and getAngle to
 * turn templates back into type codes and angles.
 */
package com.sec.android.secvision.solutions.virtualtour;

import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.util.Log;

import com.sec.android.secvision.sef.SEF;
import com.dordefen.sweep.Sweep;
import com.dordefen.sweep.SweepException;
import com.dordefen.sweep.Template;
import com.dordefen.sweep.TemplateManager;
import com.dordefen.voo3d.data.Vector3;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class VirtualTourDataManager {
	
	private static final String 	TAG			 								= "VirtualTourDataManager";
	
	/**
	 * Template file loaded by the constructor; every template id used below is looked up in the
	 * manager built from it.
	 */
	private static final String 	TRANSITION_TEMPLATE_PATH					= "/system/cameradata/secvision/virtualtour/TransitionTemplates.ttf";
	
	/**
	 * Type codes as stored in the header; both getTemplate and getType map between these codes and
	 * template ids, so the two switches must change together.
	 */
	private static final int 		TRANSITION_TYPE_NONE 						= 0;
    private static final int 		TRANSITION_TYPE_TURN_LEFT 					= 1;
    private static final int 		TRANSITION_TYPE_TURN_RIGHT 					= 2;
    private static final int 		TRANSITION_TYPE_WALK_AND_TURN_90_LEFT		= 3;
    private static final int 		TRANSITION_TYPE_WALK_AND_TURN_90_RIGHT		= 4;
    private static final int 		TRANSITION_TYPE_STEP_DOWN					= 5;
    private static final int 		TRANSITION_TYPE_STEP_DOWN_PLUS				= 6;
    private static final int 		TRANSITION_TYPE_STEP_UP						= 7;
    private static final int 		TRANSITION_TYPE_STEP_UP_PLUS				= 8;
    private static final int 		TRANSITION_TYPE_FORWARD_WALK				= 9;
    private static final int 		TRANSITION_TYPE_FORWARD_WALK_PLUS			= 10;
    private static final int 		TRANSITION_TYPE_LATERAL_WALK_PLUS_LEFT		= 11;
    private static final int 		TRANSITION_TYPE_LATERAL_WALK_PLUS_RIGHT		= 12;	
    private static final int 		TRANSITION_TYPE_LATERAL_WALK_LEFT			= 13;
    private static final int 		TRANSITION_TYPE_LATERAL_WALK_RIGHT			= 14;
    private static final int 		TRANSITION_TYPE_STAIRS_DOWN					= 15;
    private static final int 		TRANSITION_TYPE_STAIRS_DOWN_PLUS			= 16;
    private static final int 		TRANSITION_TYPE_STAIRS_UP					= 17;
    private static final int 		TRANSITION_TYPE_STAIRS_UP_PLUS				= 18;
	
	/**
	 * Stays null if the template file cannot be read, since the constructor returns before
	 * anything else is set.
	 */
	private TemplateManager			m_oTemplateManager							= null;
	/**
	 * Supported turn angles in degrees. getTemplate's midpoint search needs them in ascending
	 * order.
	 */
	private int[]					m_aAngles									= null;
	
	public VirtualTourDataManager() {
		
		try {
			InputStream is = new BufferedInputStream( new FileInputStream( TRANSITION_TEMPLATE_PATH ) );
			// The stream is only needed while the manager is built, so it is closed right after.
			m_oTemplateManager = TemplateManager.createTemplateManager( is );
			if ( is != null ) {
				is.close();
			}
		} catch ( IOException e ) {
			e.printStackTrace();
			// Returning here leaves m_aAngles null as well as the manager.
			return;
		}
		m_aAngles = new int[] {10, 30, 45, 90};
	}
	
	
	/**
	 * Maps a type code and an angle in radians to a template. Only the two turn types use the
	 * angle; every other type maps to one fixed id. Unknown codes and the two walk-and-turn codes
	 * return null. Example: 0.6 rad is about 34.4 degrees; the midpoints are 20, 37.5 and 67.5,
	 * and 34.4 first fits under 37.5, so a left turn gets template 14.
	 */
	private Template getTemplate( int nTransitionType, float fAngle ){
		
		Template oTemplate = null;
		// The sign is dropped here because left or right is chosen by the type, not by the angle.
		float fAbsAngleInDegrees	= Math.abs( (float)Math.toDegrees( fAngle ) );
		int nAngle 					= 0;
		boolean bStop				= false;
		float fMiddle				= 0.0F;
		// Snap the angle to the nearest supported angle
		for ( int i = 0; i < m_aAngles.length - 1; i++ ) {
			// A value exactly on a midpoint goes to the lower angle, because the test is <=. For
			// example, 20 degrees gives 10.
			fMiddle = (float)( m_aAngles[i] + m_aAngles[i + 1] ) / 2.0F;
			if ( fAbsAngleInDegrees <= fMiddle ) {
				nAngle = m_aAngles[i];
				bStop = true;
				break;
			}
		}
		// Anything above the last midpoint, 67.5 degrees, becomes 90. A NaN angle also lands here,
		// because every comparison with NaN fails.
		if ( !bStop ) {
			nAngle = m_aAngles[m_aAngles.length - 1];
		}
		
		switch ( nTransitionType ) {
			case TRANSITION_TYPE_TURN_LEFT:
				// Angle is always positive here
				switch ( nAngle ) {
					case 10:
						oTemplate = m_oTemplateManager.getTemplate( 12 );
						break;
					case 30:
						oTemplate = m_oTemplateManager.getTemplate( 14 );
						break;
					case 45:
						oTemplate = m_oTemplateManager.getTemplate( 18 );
						break;
					case 90:
						// The 90-degree template depends on the aspect last set on the manager: id
						// 20 when it is horizontal, otherwise 22.
						oTemplate = m_oTemplateManager.getTemplate( (m_oTemplateManager.getImageAspect() == "horizontal") ? 20 : 22 );
						break;
					default:
						break;
				}
				break;
				
			case TRANSITION_TYPE_TURN_RIGHT:
				// Angle is always positive here
				switch ( nAngle ) {
					case 10:
						oTemplate = m_oTemplateManager.getTemplate( 13 );
						break;
					case 30:
						oTemplate = m_oTemplateManager.getTemplate( 15 );
						break;
					case 45:
						oTemplate = m_oTemplateManager.getTemplate( 19 );
						break;
					case 90:
						oTemplate = m_oTemplateManager.getTemplate( (m_oTemplateManager.getImageAspect() == "horizontal") ? 21 : 23 );
						break;
					default:
						break;
				}
				break;
				
			case TRANSITION_TYPE_WALK_AND_TURN_90_LEFT:
				// TODO : Not Implemented
				break;
				
			case TRANSITION_TYPE_WALK_AND_TURN_90_RIGHT:
				// TODO : Not Implemented
				break;
				
			case TRANSITION_TYPE_STEP_DOWN:
				oTemplate = m_oTemplateManager.getTemplate( 8 );
				break;
				
			case TRANSITION_TYPE_STEP_DOWN_PLUS:
				oTemplate = m_oTemplateManager.getTemplate( 9 );
				break;
				
			case TRANSITION_TYPE_STEP_UP:
				oTemplate = m_oTemplateManager.getTemplate( 10 );
				break;
				
			case TRANSITION_TYPE_STEP_UP_PLUS:
				oTemplate = m_oTemplateManager.getTemplate( 11 );
				break;
				
			case TRANSITION_TYPE_FORWARD_WALK:
				oTemplate = m_oTemplateManager.getTemplate( 16 );
				break;
				
			case TRANSITION_TYPE_FORWARD_WALK_PLUS:
				oTemplate = m_oTemplateManager.getTemplate( 17 );
				break;
			
			case TRANSITION_TYPE_LATERAL_WALK_PLUS_LEFT:
				oTemplate = m_oTemplateManager.getTemplate( 0 );
				break;
				
			case TRANSITION_TYPE_LATERAL_WALK_PLUS_RIGHT:
				oTemplate = m_oTemplateManager.getTemplate( 1 );
				break;
				
			case TRANSITION_TYPE_LATERAL_WALK_LEFT:
				oTemplate = m_oTemplateManager.getTemplate( 2 );
				break;
			
			case TRANSITION_TYPE_LATERAL_WALK_RIGHT:
				oTemplate = m_oTemplateManager.getTemplate( 3 );
				break;
				
			case TRANSITION_TYPE_STAIRS_DOWN:
				oTemplate = m_oTemplateManager.getTemplate( 4 );
				break;
				
			case TRANSITION_TYPE_STAIRS_DOWN_PLUS:
				oTemplate = m_oTemplateManager.getTemplate( 5 );
				break;
				
			case TRANSITION_TYPE_STAIRS_UP:
				oTemplate = m_oTemplateManager.getTemplate( 6 );
				break;
				
			case TRANSITION_TYPE_STAIRS_UP_PLUS:
				oTemplate = m_oTemplateManager.getTemplate( 7 );
				break;
				
			default:
				break;
		}
		
		return oTemplate;
	}
	
	/**
	 * Reverse of getTemplate: it turns a template id back into the type code written to the
	 * header. The five left-turn ids and the five right-turn ids each collapse to one type. Any
	 * other id gives TRANSITION_TYPE_NONE, which decodeSEF rejects when it reads the file back.
	 */
	private int getType( Template oTemplate ) {
		
		int nType	= TRANSITION_TYPE_NONE;
		int nId 	= oTemplate.getId();
		
		switch ( nId ) {
			
			case 0:						// lateral walk left +
				nType = TRANSITION_TYPE_LATERAL_WALK_PLUS_LEFT;
				break;
				
			case 1:						// lateral walk right +
				nType = TRANSITION_TYPE_LATERAL_WALK_PLUS_RIGHT;
				break;
				
			case 2:						// lateral walk left
				nType = TRANSITION_TYPE_LATERAL_WALK_LEFT;
				break;
				
			case 3:						// lateral walk right
				nType = TRANSITION_TYPE_LATERAL_WALK_RIGHT;
				break;
				
			case 4:						// Go down stairs
				nType = TRANSITION_TYPE_STAIRS_DOWN;
				break;
				
			case 5:						// Go down stairs +
				nType = TRANSITION_TYPE_STAIRS_DOWN_PLUS;
				break;
				
			case 6:						// Go up stairs
				nType = TRANSITION_TYPE_STAIRS_UP;
				break;
				
			case 7:						// Go up stairs +
				nType = TRANSITION_TYPE_STAIRS_UP_PLUS;
				break;
				
			case 8:						// Step down
				nType = TRANSITION_TYPE_STEP_DOWN;
				break;
				
			case 9:						// Step down +
				nType = TRANSITION_TYPE_STEP_DOWN_PLUS;
				break;
				
			case 10:					// Step up
				nType = TRANSITION_TYPE_STEP_UP;
				break;
				
			case 11:					// Step up +
				nType = TRANSITION_TYPE_STEP_UP_PLUS;
				break;
				
			case 12:					// Turn left
			case 14:
			case 18:
			case 20:
			case 22:
				nType = TRANSITION_TYPE_TURN_LEFT;
				break;
				
			case 13:					// Turn right
			case 15:
			case 19:
			case 21:
			case 23:
				nType = TRANSITION_TYPE_TURN_RIGHT;
				break;
				
			case 16:					// Forward walk
				nType = TRANSITION_TYPE_FORWARD_WALK;
				break;
				
			case 17:					// Forward walk +
				nType = TRANSITION_TYPE_FORWARD_WALK_PLUS;
				break;
				
			default:
				break;
		}
		
		return nType;
	}
	
	/**
	 * Returns the template's turn angle in radians: negative for left, positive for right, and 0
	 * for ids that are not turns. Example: id 18 gives -45 degrees, about -0.785 rad. getTemplate
	 * takes the absolute value of this angle, so feeding it back selects the same 45-degree left
	 * template.
	 */
	private float getAngle( Template oTemplate ) {
		
		float fAngle	= 0.0F;
		int nId 		= oTemplate.getId();
		
		switch ( nId ) {
		
			case 12:			// Turn to Left
				fAngle = -10.0F;
				break;
				
			case 13:			// Turn to Right
				fAngle = 10.0F;
				break;
				
			case 14:
				fAngle = -30.0F;
				break;
				
			case 15:
				fAngle = 30.0F;
				break;
				
			case 18:
				fAngle = -45.0F;
				break;
				
			case 19:
				fAngle = 45.0F;
				break;
				
			case 20:
			case 22:
				fAngle = -90.0F;
				break;
				
			case 21:
			case 23:
				fAngle = 90.0F;
				break;
				
				default:
					break;
		}
		return (float)Math.toRadians( fAngle );
	}
	
	/**
	 * Returns null if the file lacks the 2128 data type, if the image count fails the checks, or
	 * if a transition has type 0. It also returns null when the first SEF entry is missing or
	 * Sweep creation throws.
	 */
	public Sweep decodeSEF( String strFilePath ) {
		Sweep sweep = null;

        if (!SEF.hasDataType(strFilePath, 2128))
        {
        	Log.d(TAG,"File" + strFilePath + "' is a not Virtual Tour SEF File");
        	return null;
        }
        
        Log.d(TAG,"File" + strFilePath + "' is a Virtual Tour SEF File");
        
        int i = 0;
        int nImages = 0;
        int nTransitionType = TRANSITION_TYPE_NONE;
        
        String strTemplateAspect = null;
        int nImageWidth = 0;
        int nImageHeight = 0;

        int nisTranslationValid = 0;

        Template[] aTemplates = null;
        float[] aTransitionsData = null;
        Vector3[] aTranslations = null;
        
        ExifInterface exifReader = null;
		try {
			exifReader = new ExifInterface(strFilePath);
		} catch (IOException e) {
			e.printStackTrace();
		}
     // We get the orientation parameter in order to know if we need to swap proportions or not
        int nOrientation = exifReader.getAttributeInt( ExifInterface.TAG_ORIENTATION, -1 );

        // Entry 0 is expected to be the header and the remaining entries the images, in the order
        // given by listKeyNames.
        int numSEFData = SEF.getSEFDataCount(strFilePath);
        Log.d(TAG,"Number of SEF data :" + numSEFData);

        byte[][] aSefBuffers = null;
        
        if (numSEFData > 0) {
            aSefBuffers = new byte[numSEFData][];
            
            // A key whose read fails leaves a null slot. A null slot 0 ends decoding below.
            String[] keyNames = SEF.listKeyNames(strFilePath);
            for(int n=0;n<numSEFData;n++){
                try {
                    byte[] bSEFData = SEF.getSEFData(strFilePath, keyNames[n]);
                    aSefBuffers[n] = bSEFData;
	            } catch (IOException e) {
	                e.printStackTrace();
	            }

            }

        }  
        if( aSefBuffers != null && aSefBuffers[0] != null ){
        	// ByteBuffer.wrap reads big-endian by default, which matches the ByteBuffer.allocate
        	// writes in encodeSEF.
        	ByteBuffer bb = ByteBuffer.wrap( aSefBuffers[0] );

            // Read Number of images
            nImages = bb.getInt();

            // Read image with
            nImageWidth = bb.getInt();

            // Read image height
            nImageHeight = bb.getInt();

            // Skip horizontal AoV
            bb.getFloat();

            // Skip vertical AoV
            bb.getFloat();

            // Each transition needs at least a type and one value, plus a flag and three translation values
            if ( nImages < 1 || nImages - 1 > bb.remaining() / 24 || nImages - 1 > numSEFData - 1 ) {
            	// Example: nImages 3 needs 2 transitions. With 48 bytes left after the 20-byte
            	// start of the header, 48 / 24 = 2 passes, and numSEFData must then be at least 3.
            	Log.e(TAG, "Invalid number of images:" + Integer.toString( nImages ));
            	return null;
            }

            // The width and height are swapped for 90 and 270 degree EXIF rotations, so the aspect
            // follows the displayed image. For example, 4000x3000 with ROTATE_90 becomes
            // 3000x4000, which is vertical.
            if( nOrientation == ExifInterface.ORIENTATION_ROTATE_90 || nOrientation == ExifInterface.ORIENTATION_ROTATE_270 ){
            	i = nImageWidth;
            	nImageWidth = nImageHeight;
            	nImageHeight = i;
            }

            // Square images count as vertical, because the test is strictly greater.
            strTemplateAspect = ( nImageWidth > nImageHeight ) ? "horizontal" : "vertical";
            
            // This must run before the getTemplate calls in the loop below, since the 90-degree
            // turn choice reads it.
            m_oTemplateManager.setImageAspect(strTemplateAspect);

            // Create buffers
            aTemplates = new Template[nImages - 1];
            // There is one transition per consecutive image pair, hence nImages - 1 slots.
            aTranslations = new Vector3[nImages - 1];
            aTransitionsData = new float[nImages - 1];
            
            for ( int j = 0; j < nImages - 1; j++ ) {
            	
                // Read Transition Type
                nTransitionType = bb.getInt();

                aTranslations[j] = null;
                // NaN marks types that store no value; getTemplate ignores the angle for those
                // types.
                aTransitionsData[j] = Float.NaN;
                
                // Read Transition data according to transition type
                if ( nTransitionType == TRANSITION_TYPE_NONE ) {
                	Log.e("SEFParfer", "Unsupported Transition Type:" + Integer.toString( nTransitionType ));
                	return null;
                } else if ( nTransitionType == TRANSITION_TYPE_TURN_RIGHT || nTransitionType == TRANSITION_TYPE_TURN_LEFT ) {
                	// Read angle
                    aTransitionsData[j] = bb.getFloat();
                } else if ( nTransitionType == TRANSITION_TYPE_FORWARD_WALK || nTransitionType == TRANSITION_TYPE_FORWARD_WALK_PLUS ) {
                	// Read transition value
                    aTransitionsData[j] = bb.getFloat();
                } else if ( nTransitionType == TRANSITION_TYPE_LATERAL_WALK_LEFT || nTransitionType == TRANSITION_TYPE_LATERAL_WALK_PLUS_LEFT
                		|| nTransitionType == TRANSITION_TYPE_LATERAL_WALK_RIGHT || nTransitionType == TRANSITION_TYPE_LATERAL_WALK_PLUS_RIGHT ) {
                	// Skip two unused values
                    bb.getFloat();
                    // Each branch must consume exactly as many floats as the matching branch in
                    // encodeSEF writes; otherwise every later field is read out of place.
                    bb.getFloat();
                } else {
                	// Skip unused value
                    bb.getFloat();
                }
                // For turns, the stored radians are snapped here to the nearest supported template
                // angle.
                aTemplates[j] = getTemplate( nTransitionType, aTransitionsData[j] );
            }

            // Read translations
            for(int j = 0; j < nImages - 1; j++){
                // Read Flag
                nisTranslationValid = bb.getInt();
                // The translation records start only after all transition records. Any flag other
                // than 1 skips three floats and leaves the slot null.
                if (nisTranslationValid == 1) {
                    // Java evaluates arguments left to right, so the values are read as x, y, z,
                    // the order encodeSEF writes them.
                    aTranslations[j] = new Vector3(bb.getFloat(), bb.getFloat(), bb.getFloat());
                } else {
                    bb.getFloat();
                    bb.getFloat();
                    bb.getFloat();
                }
            }
            // The image buffers are SEF entries 1 to numSEFData - 1, with the header entry left
            // out.
            byte[][] aImagesBuffers = new byte[numSEFData - 1][];

            for(int l=0;l<numSEFData - 1;l++) {
                aImagesBuffers[l] = aSefBuffers[l + 1];
            }
            
            try {
            	// If this throws, the stack trace is printed and null is returned.
            	sweep = Sweep.createSweep( aImagesBuffers, nOrientation, aTemplates, aTranslations, aTransitionsData );
            } catch ( SweepException e ) {
                e.printStackTrace();
            }
        } else {
        	// Reached when the file has no SEF entries or the first entry could not be read.
        	Log.d(TAG,"Failed in SEF decode");
        }
        
        return sweep;
	}
	
	/**
	 * Expects strImagesPath to hold 0.jpg up to (nImages-1).jpg and aTemplates to have at least
	 * nImages - 1 entries. It writes VirtualTourHeader.bin into that folder, then adds the header
	 * and all images as SEF data to 0.jpg and moves that file to strFilePath.
	 */
	public int encodeSEF( String strFilePath, String strImagesPath, int nImages, Template[] aTemplates, float[] aTransitionsData, int[] aIsTranslationValid, Vector3[] aTranslations ) {

		int i = 0;
		int nResult = 0;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only the bounds of 0.jpg are read, so no pixels are decoded. Every image is assumed to
		// share these dimensions.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile( strImagesPath + File.separator + "0.jpg", options);
		int nImageWidth = options.outWidth;
		int nImageHeight = options.outHeight;
		float fAoVHorizontal = 0.0F;
		float fAoVVertical = 0.0F;
		// Slot 0 is the header file; slots 1 to nImages are the images.
		String[] aFileNames = new String[nImages + 1];
		int[] aDataIds = new int[nImages + 1];
		try {
			// Each value is written as 4 big-endian bytes, giving a 20-byte start before the
			// transition records.
			FileOutputStream VirtualTourFileOutStream = new FileOutputStream(strImagesPath + File.separator
					+ "VirtualTourHeader.bin");

			// Write number of images -> nImages
			VirtualTourFileOutStream.write((ByteBuffer.allocate(4).putInt(nImages)).array(), 0, 4);

			// Write images' width -> nImageWidth
			VirtualTourFileOutStream.write((ByteBuffer.allocate(4).putInt(nImageWidth)).array(), 0, 4);

			// Write images' height -> nImageHeight 
			VirtualTourFileOutStream.write((ByteBuffer.allocate(4).putInt(nImageHeight)).array(),
					0, 4);

			// Write HAoV (Currently all zero)
			VirtualTourFileOutStream.write((ByteBuffer.allocate(4).putFloat(fAoVHorizontal))
					.array(), 0, 4);

			// Write VAoV (Currently all zero)
			VirtualTourFileOutStream.write((ByteBuffer.allocate(4).putFloat(fAoVVertical)).array(), 0, 4);

			// A template that getType does not know is written as type 0, which makes decodeSEF
			// reject the file.
			for (i = 0; i < nImages - 1; i++) {
				int nTransitionType = getType( aTemplates[i] );

				// Write a single Transaction Type
				VirtualTourFileOutStream.write((ByteBuffer
						.allocate(4).putInt(nTransitionType)).array(), 0, 4);

				// A caller-supplied angle is written unchanged; otherwise getAngle's signed
				// template angle is used. Either way decodeSEF snaps it again, so -0.6 rad decodes
				// to the 30-degree left template.
				if ( nTransitionType == TRANSITION_TYPE_TURN_RIGHT || nTransitionType == TRANSITION_TYPE_TURN_LEFT ) {
					if ( aTransitionsData != null ) {
						// Write Angle in Radians
						VirtualTourFileOutStream.write((ByteBuffer
								.allocate(4).putFloat( aTransitionsData[i] ) ).array(), 0, 4);
			        } else {
			        	// Write the template's angle in radians
			        	VirtualTourFileOutStream.write((ByteBuffer
								.allocate(4).putFloat( getAngle( aTemplates[i] ) ) ).array(), 0, 4);
			        }
				} else if ( nTransitionType == TRANSITION_TYPE_FORWARD_WALK || nTransitionType == TRANSITION_TYPE_FORWARD_WALK_PLUS ) {
					// For forward walks, the caller's value is written when given, otherwise 0.0.
					if ( aTransitionsData != null ) {
						// Write the transition value
						VirtualTourFileOutStream.write((ByteBuffer
								.allocate(4).putFloat( aTransitionsData[i] ) ).array(), 0, 4);
			        } else {
			        	// Write a 0.0 transition value
			        	VirtualTourFileOutStream.write((ByteBuffer
								.allocate(4).putFloat( 0.0F ) ).array(), 0, 4);
			        }
				} else if ( nTransitionType == TRANSITION_TYPE_LATERAL_WALK_LEFT || nTransitionType == TRANSITION_TYPE_LATERAL_WALK_PLUS_LEFT
						|| nTransitionType == TRANSITION_TYPE_LATERAL_WALK_RIGHT || nTransitionType == TRANSITION_TYPE_LATERAL_WALK_PLUS_RIGHT ) {
					// Write two 0.0 values
					VirtualTourFileOutStream.write((ByteBuffer.allocate(4).putFloat( 0.0F ) ).array(), 0, 4);
					// The two zeros match the two floats that decodeSEF skips for lateral walks.
					VirtualTourFileOutStream.write((ByteBuffer.allocate(4).putFloat( 0.0F ) ).array(), 0, 4);
				} else {
					// Write a single 0.0 value
					VirtualTourFileOutStream.write((ByteBuffer
							.allocate(4).putFloat( 0.0F ) ).array(), 0, 4);
				}
			}

			// The flag stays 0 unless both aIsTranslationValid and aTranslations are given.
			for (i = 0; i < nImages - 1; i++) {
				int nIsTranslationValid = 0;
				if ( aIsTranslationValid != null && aTranslations != null) {
					nIsTranslationValid = aIsTranslationValid[i];
				}

				VirtualTourFileOutStream.write((ByteBuffer.allocate(4)
						.putInt(nIsTranslationValid)).array(), 0, 4);
				// The values are written in x, y, z order, which decodeSEF reads back the same
				// way.
				if (nIsTranslationValid == 1) {
					VirtualTourFileOutStream.write((ByteBuffer
							.allocate(4).putFloat(aTranslations[i].x)).array(), 0, 4);
					VirtualTourFileOutStream.write((ByteBuffer
							.allocate(4).putFloat(aTranslations[i].y)).array(), 0, 4);
					VirtualTourFileOutStream.write((ByteBuffer
							.allocate(4).putFloat(aTranslations[i].z)).array(), 0, 4);
				} else {
					// The zeros keep every translation record at 16 bytes, so decodeSEF can skip
					// invalid ones by a fixed size.
					VirtualTourFileOutStream.write((ByteBuffer.allocate(4).putFloat( 0.0F ) ).array(), 0, 4);
					VirtualTourFileOutStream.write((ByteBuffer.allocate(4).putFloat( 0.0F ) ).array(), 0, 4);
					VirtualTourFileOutStream.write((ByteBuffer.allocate(4).putFloat( 0.0F ) ).array(), 0, 4);
				}
			}

			VirtualTourFileOutStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return -1;
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}

		// Fill arrays
		aFileNames[0] = strImagesPath + File.separator + "VirtualTourHeader.bin";
		// 2128 is the data type that decodeSEF checks with hasDataType; the images are tagged 1.
		aDataIds[0] = 2128;
		for (i = 0; i < nImages; i++) {
			aFileNames[i + 1] = strImagesPath + File.separator + Integer.toString(i) + ".jpg";
			aDataIds[i + 1] = 1;
		}

		// create final sef file
        String strSefVersion= SEF.getVersion();
        Log.v(TAG,"SEF version = " + strSefVersion);
		// The data is added into the file at aFileNames[1], the first image. Entry i = 0 is the
		// header, tagged 2128, so that it becomes the first key that decodeSEF reads, and the
		// images follow it, all nImages of them. Only the result of the last call reaches nResult.
		for ( i = 0; i <= nImages; i++ ) {
            if (i==0)
            	nResult = SEF.addSEFDataFile( aFileNames[1], aFileNames[i], aFileNames[i], 2128, 1 );
            else
	            nResult = SEF.addSEFDataFile( aFileNames[1], aFileNames[i], aFileNames[i], 1, 1 );
        }
		
		// The result is 1 on success, -2 if the combined file could not be moved to strFilePath,
		// and -1 if adding SEF data did not end with 1, including when nImages is 0 (or, above, if
		// the header could not be written).
		if ( nResult == 1 ) {
			// aFileNames[1] is 0.jpg, which now carries all the added data.
			File oOldSefFile = new File( aFileNames[1] );
			File oNewSefFile = new File( strFilePath );
			if (!oOldSefFile.renameTo( oNewSefFile ) ) 
	            nResult = -2;
			else {
				// delete the temp files
		        for (i = 0; i < aFileNames.length; i++) 
		    	   deleteFile( aFileNames[i] );     	
				// After the rename, 0.jpg no longer exists at its old path, so deleteFile passes
				// over it. File.delete removes a directory only if it is empty.
				deleteFolder( strImagesPath );
			}
		} else {
			// Any result other than 1 from the last add call is reported as -1.
			nResult = -1;
		}
		return nResult;
	}
	
	/**
	 * The file is deleted only if it exists; the result of delete is not checked.
	 */
	private void deleteFile( String strFile ) {
		File oFile = new File( strFile );
		if ( oFile.exists() ){
 			oFile.delete();
 		}
	}
	
	/**
	 * Only a directory is deleted; for any other path, nothing happens.
	 */
	private void deleteFolder( String dir ){
		File oFile = new File( dir );
		if ( oFile.isDirectory() ) {
			oFile.delete();
		}
	}
}
