/*
 * Crossfades from the previous image to a new one using three stacked ImageViews. View 0, a
 * pinch-zoom view when USE_PINCH_ZOOM is set, always shows the current bitmap. Views 1 and 2 are
 * overlays on top of it: view 1 fades out while view 2 fades in. The hide animation's end hides
 * both overlays, clears isAnimating and re-enables the view. It also loads view 1 with the copy
 * kept in animBitmap, so the next call fades out from the image shown now.
 */
package com.sec.android.ofviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class AnimImageView extends FrameLayout {

    private static final boolean USE_PINCH_ZOOM = true;
    private ImageView mImageView1;
    private ImageView mImageView2;
    /**
     * Read back at once while bmp is still strongly held, so get() returns the bitmap here.
     */
    private WeakReference<Bitmap> mBitmap;
    private static final int ANIM_DURATION = 250;
    private ImageView mImageView0;
    public boolean isAnimating = false;
    private Animation hideAnim;
    private Animation showAnim;
    /**
     * Copy of the bitmap from the last setImageBitmap call; it becomes view 1's image once the
     * fade ends.
     */
    private Bitmap animBitmap;

    public AnimImageView(Context context) {
        super(context);
        init();
    }

    public AnimImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mImageView1 = new ImageView(getContext());
        mImageView2 = new ImageView(getContext());
        if (USE_PINCH_ZOOM) {
            mImageView0 = new ZoomImageView(getContext());
        } else {
            mImageView0 = new ImageView(getContext());
        }
        mImageView1.setBackgroundColor(Color.TRANSPARENT);
        mImageView2.setBackgroundColor(Color.TRANSPARENT);
        mImageView0.setBackgroundColor(Color.TRANSPARENT);

        mImageView0.setClickable(false);
        mImageView1.setClickable(false);
        mImageView2.setClickable(false);
        setClickable(false);

        setBackgroundColor(Color.BLACK);
        // Add order sets the z-order: view 0 at the bottom and view 2 on top.
        this.addView(mImageView0);
        this.addView(mImageView1);
        this.addView(mImageView2);

        // All three views use MATRIX scaling, so copying view 0's matrix puts the overlays in
        // exactly the same place as the zoomed base image.
        mImageView1.setScaleType(ImageView.ScaleType.MATRIX);
        mImageView2.setScaleType(ImageView.ScaleType.MATRIX);
        mImageView0.setScaleType(ImageView.ScaleType.MATRIX);


        hideAnim = new AlphaAnimation(1.0f, 0.0f);
        showAnim = new AlphaAnimation(0.0f, 1.0f);
        hideAnim.setDuration(ANIM_DURATION);
        showAnim.setDuration(ANIM_DURATION);

        // Only hideAnim has a listener; both animations share ANIM_DURATION, so its end also marks
        // the end of the fade-in.
        hideAnim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {
                setEnabled(false);
                isAnimating = true;
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                setEnabled(true);
                mImageView1.clearAnimation();
                mImageView2.clearAnimation();
                isAnimating = false;
                mImageView1.setVisibility(View.GONE);
                mImageView2.setVisibility(View.GONE);
                mImageView1.setImageBitmap(animBitmap);

            }
        });
    }

    public void setImageBitmap(Bitmap bmp) {
        if (bmp != null) {
            mBitmap = new WeakReference<Bitmap>(bmp);
            mImageView1.setVisibility(View.VISIBLE);
            mImageView2.setVisibility(View.VISIBLE);
            // Overlays take view 0's current matrix, so a zoom or pan made before this call is
            // kept during the crossfade.
            mImageView1.setImageMatrix(mImageView0.getImageMatrix());
            mImageView2.setImageMatrix(mImageView0.getImageMatrix());
            mImageView0.setImageBitmap(mBitmap.get());
            // On the first call animBitmap is null, so view 2 stays empty and only view 0 shows
            // the new image.
            if (animBitmap != null) {
                mImageView2.setImageBitmap(mBitmap.get());
            }

            mImageView1.startAnimation(hideAnim);
            mImageView2.startAnimation(showAnim);
            animBitmap = Bitmap.createBitmap(bmp);
        }
    }
}
