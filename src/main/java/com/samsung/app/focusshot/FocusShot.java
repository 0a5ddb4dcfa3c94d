package com.samsung.app.focusshot;

/**
 * Plain data holders passed to Engine. The nested classes are non-static, so each one needs an
 * enclosing FocusShot instance to be created.
 */
public class FocusShot {

	/** Image data */
	public class FocalImagePlane{
		public byte[] ps8PacData;
		public int s32Width;
		public int s32Height;
		public int s32Pitch;
		public int s32ImgFmt; //For Y format used 12
		public int s32FCode;
		public int s32TopLeft;
	}
	/** Allfocus parameter */
	public class AIFParam{
		public int s32Frames;
	}
	/** Point coordinates */
	public class Point{
		public int s32X;
		public int s32Y;
	}

	/** Face region of interest */
	public class FaceRoi{
		public Point sTopLeft; // top left coordinates
		public int width; // width
		public int height; // height
		public int angle; // rotation angle
	}

	/** Eyes region of interest */
	public class EyeRoi{
		public Point sLeftEye; // coordinates of the left eye
		public Point sRightEye; // coordinates of the right eye
	}

	/** Mouth region of interest */
	public class MouthRoi{
		public Point sTopLeft; // top left coordinates
		public int s32Width; // width
		public int s32Height; // height
	}

	/** Face information */
	public class FaceInfo {
		public FaceRoi sFaceROI;
		public EyeRoi sEyeROI;
		public MouthRoi sMouthROI;
	}

	/** Processing image mode parameters */
	public class FocusShotProcImgMode{
		public int s32DispWidth;
		public int s32DispHeight;
		public int[] ps32PrevBuf;
		public String savePath;
		public int s32OrgWidth;
		public int s32OrgHeight;
		public int s32OpMode;
	}

	/** Refocus parameter structure */
	public class RFParam{
		/**
		 * Created eagerly, so sTouchPoint is non-null from construction, unlike the Point fields
		 * in the other holders.
		 */
		public Point sTouchPoint = new Point(); // desired focussed coordinates
	}

	/** Outfocus parameter structure */
	public class OFParam{
		public int s32Lens;
		public int s32Bloom;
		public int s32BloomThresh;
		public int s32PeakIndex;
	}

	/** Focal parameter structure */
	public class FocalRunParam{
		/**
		 * A new FocalRunParam has every object field null; the prebuilt ofParam, aifParam, rfParam
		 * and point instances can be assigned into it.
		 */
		public Point FocusPoint;
		public OFParam sOutFocus;        // outfocus
		public RFParam sReFocus;        // refocus
		public AIFParam sAllFocus;        // allinfocus
		public int ps32Faces;
		public int ps32Progresscallback;
		public int s32ProcessMode;
		public int s32NumFaces;
		public int s32NumThreads;
		public int s32Verbose;
	}

	public OFParam ofParam = new OFParam();
	public AIFParam aifParam = new AIFParam();
	public RFParam rfParam = new RFParam();
	public FocusShotProcImgMode focusShotProc = new FocusShotProcImgMode();
	/**
	 * FIPlane and FRParam start null, unlike the other fields, and must be assigned before they
	 * are read.
	 */
	public FocalImagePlane FIPlane;
	public FocalRunParam FRParam;
	public Point point = new Point();
	public FocalRunParam runParam = new FocalRunParam();
	public FocalImagePlane outdata = new FocalImagePlane();
	public FocalImagePlane mapData = new FocalImagePlane();
}
