/*
 * An ImageView that fits its drawable inside the view, then lets one finger pan and a pinch zoom
 * between 1x and 2x of that fit, all by editing one Matrix. Each touch goes first to a
 * ScaleGestureDetector and then to the drag handling. Both panning and scaling finish in
 * correctTranslate, which keeps the image centred when it is smaller than the view and covering it
 * when larger. onMeasure calls reset when the measured size changes, refitting the image and
 * recomputing origWidth and origHeight, which all clamping depends on.
 */
package com.sec.android.ofviewer;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

public class ZoomImageView extends ImageView {

	private final static float MAX_SCALE = 2.0f;

	private static final int STATE_NONE = 0;
	private static final int STATE_DRAG = 1;
	private static final int STATE_ZOOM = 2;
	/**
	 * STATE_ZOOM, set when a pinch begins, stops ACTION_MOVE from panning; only ACTION_DOWN puts
	 * the view back into drag.
	 */
	private int mState = STATE_NONE;	//current touch state

	private Matrix mMatrix;	//base matrix for drawing image
	private float [] mValues;
	private int mViewWidth;	//view port for zoom image view
	private int mViewHeight;

	protected float origWidth;	//displayed image size at scale 1.0f
	protected float origHeight;

	private PointF prevPoint = new PointF();
	private PointF initPoint = new PointF();
	/**
	 * Zoom relative to the fitted image, held between 1 and MAX_SCALE; origWidth times this value
	 * is the width currently on screen.
	 */
	private float currScale = 1.0f;
	private ScaleGestureDetector mScaleGestureDetector;

	private int mPrevViewWidth;
	private int mPrevViewHeight;

	public ZoomImageView(Context context) {
		super(context);
		initPinchZoom();
	}

	public ZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPinchZoom();
	}

	private void initPinchZoom() {
		super.setClickable(true);

		mScaleGestureDetector = new ScaleGestureDetector(getContext(),
				new MyScaleGestureListener());
		mMatrix = new Matrix();
		mValues = new float[9];

		setImageMatrix(mMatrix);
		setScaleType(ImageView.ScaleType.MATRIX);
		setOnTouchListener(mOnTouchListener);
	}


	private OnTouchListener mOnTouchListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			if (isEffectInProgress()) {
				return false;
			}
			// The detector runs before the switch so that a starting pinch can set STATE_ZOOM
			// before the move is handled.
			mScaleGestureDetector.onTouchEvent(event);

			PointF curr = new PointF(event.getX(), event.getY());
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				prevPoint.set(curr);
				initPoint.set(prevPoint);
				mState = STATE_DRAG;
				break;

			case MotionEvent.ACTION_MOVE:
		        if(mState == STATE_DRAG){
					// The delta is measured from the last move, not from the first touch, so each
					// move adds only its own step.
					float transX = curr.x - prevPoint.x;
					float transY = curr.y - prevPoint.y;

					//NOTE: we could omit if condition here, but just in case (for protection)
					if (origWidth * currScale <= mViewWidth) transX = 0;
					if (origHeight * currScale <= mViewHeight) transY = 0;

					mMatrix.postTranslate(transX, transY);
					correctTranslate();
					prevPoint.set(curr.x, curr.y);
				}
				break;

			//FIXME: CHECK if we really need ACTION_UP
			case MotionEvent.ACTION_UP:
				mState = STATE_NONE;
				break;

			case MotionEvent.ACTION_POINTER_UP:
				mState = STATE_NONE;
				break;
			}

			//Important: update matrix before invalidate()
			setImageMatrix(mMatrix);
			invalidate();

			return true;	//indicate event was handled
		}
	};


	/**
	 * Adds to the matrix whatever shift getCorrectedTranslate computes for each axis, so the
	 * translation ends inside the allowed range.
	 */
	void correctTranslate() {
	    mMatrix.getValues(mValues);
	    float translateX = mValues[Matrix.MTRANS_X];
	    float translateY = mValues[Matrix.MTRANS_Y];

	    float fixTransX = getCorrectedTranslate(translateX, mViewWidth, origWidth * currScale);
	    float fixTransY = getCorrectedTranslate(translateY, mViewHeight, origHeight * currScale);

	    if (fixTransX != 0 || fixTransY != 0){
	     	mMatrix.postTranslate(fixTransX , fixTransY );
	    }
	}

	/**
	 * Returns the shift that brings trans into the allowed range. With viewSize 1000 and
	 * drawableSize 1200 the range is -200 to 0, so a trans of 50 returns -50. With drawableSize
	 * 600 the range is 0 to 400, so a trans of 450 returns -50.
	 */
	float getCorrectedTranslate(float trans, float viewSize, float drawableSize) {

	    float deltaMin = 0;
	    float deltaMax = 0;

	    if (drawableSize <= viewSize) {
	        deltaMin = 0;
	        deltaMax = viewSize - drawableSize;
	    } else {
	        deltaMin = viewSize - drawableSize;
	        deltaMax = 0;
	    }

	    if (trans < deltaMin) return -trans + deltaMin;
	    if (trans > deltaMax) return -trans + deltaMax;

	    return 0;
	}

	private class MyScaleGestureListener extends
			ScaleGestureDetector.SimpleOnScaleGestureListener {

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			if (isEffectInProgress()) {
				return false;
			}
			mState = STATE_ZOOM;
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			if (isEffectInProgress()) {
				return false;
			}

			float scaleFactor = detector.getScaleFactor();
			float origScale = currScale;
			currScale *= scaleFactor;

			// The factor is recomputed so the matrix lands exactly on the limit: at currScale 1.8
			// and factor 1.25 the product 2.25 is clamped to 2, and the factor becomes 2 / 1.8,
			// about 1.11.
			if (currScale > MAX_SCALE) {
				currScale = MAX_SCALE;
				scaleFactor = MAX_SCALE / origScale;
			} else if (currScale < 1) {
				currScale = 1;
				scaleFactor = 1 / origScale;
			}


			// While either side still fits inside the view, scaling about the view centre keeps
			// the image centred; otherwise it scales about the fingers.
			if (origWidth * currScale <= mViewWidth
					|| origHeight * currScale <= mViewHeight) {

				mMatrix.postScale(scaleFactor, scaleFactor, mViewWidth / 2.0f,
						mViewHeight / 2.0f);

			} else {
				mMatrix.postScale(scaleFactor, scaleFactor,
						detector.getFocusX(), detector.getFocusY());

			}
			correctTranslate();
			return true;
		}
	}

	/**
	 * Use these members just blocking touch event in the onTouch() when the effect is in progress
	 */
	private boolean isEffectInProgress() {
		// The context must be a SEFViewerActivity and the parent an AnimImageView, or these casts
		// throw ClassCastException.
		return (((SEFViewerActivity) getContext()).effectInProgress
				|| ((AnimImageView) getParent()).isAnimating);
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		mViewWidth = MeasureSpec.getSize(widthMeasureSpec);
		mViewHeight = MeasureSpec.getSize(heightMeasureSpec);

	    // Rescales image on rotation, or fits the first image that comes after a measure
		if (mViewWidth == 0 || mViewHeight == 0) return;

		// The image is refitted only when the size differs from the last fitted size and a
		// drawable exists.
		if ((mPrevViewWidth != mViewWidth || mPrevViewHeight != mViewHeight) && getDrawable() != null) {
			mPrevViewWidth = mViewWidth;
			mPrevViewHeight = mViewHeight;
			Log.i("nay", "viewWidth,viewHeight: "+mViewWidth+","+mViewHeight);
			reset();
		}

	}

	private void reset() {
		Drawable drawable = getDrawable();
		if(drawable == null || drawable.getIntrinsicWidth() == 0 || drawable.getIntrinsicHeight() == 0)
			return;

		int bmWidth = drawable.getIntrinsicWidth();
		int bmHeight = drawable.getIntrinsicHeight();

		// Example: in a 1080x1920 view, a 2000x1000 bitmap gets scaleW 0.54 and scaleH 1.92, so it
		// is scaled by 0.54 to 1080x540. That gives marginX 0, marginY 690, origWidth 1080 and
		// origHeight 540.
		float scaleW = (float)mViewWidth / (float)bmWidth;
		float scaleH = (float)mViewHeight / (float)bmHeight;

		float origScale = Math.min(scaleW, scaleH);

		mMatrix.setScale(origScale, origScale);
		float marginY = (mViewHeight - bmHeight * origScale) / 2;
		float marginX = (mViewWidth - bmWidth * origScale) / 2;
		mMatrix.postTranslate(marginX, marginY);

		origWidth = mViewWidth - 2 * marginX; // NOTE: these values are obtained for scale = 1.0f.
		origHeight = mViewHeight - 2 * marginY; // this is used to prevent image from leaving screen

		setImageMatrix(mMatrix);

		mState = STATE_NONE;
		currScale = 1.0f;

		correctTranslate();
	}

}
