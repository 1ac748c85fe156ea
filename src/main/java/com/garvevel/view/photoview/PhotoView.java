/*
 * Shows a drawable through two matrices: baseMatrix fits it, centered, into the view, and
 * suppMatrix holds the user's zoom and pan on top of that fit. applyMatrix multiplies the two into
 * drawMatrix and hands the result to the ImageView. Touch events go to a ScaleGestureDetector for
 * pinches and to a GestureDetector for taps, double taps and drags. Every change to suppMatrix
 * ends in checkBoundsAndApply, which shifts the image back over the view. A new image or view size
 * rebuilds the fit and drops the zoom. The view also tells its parent pager when it may take over
 * a drag.
 */
package com.garvevel.view.photoview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView with pinch and double-tap zoom and drag while zoomed, done with a Matrix. The image
 * is first fitted to the view (centered); zoom runs from 1x to MAX_SCALE on top of that fit. A
 * single tap reports its position as a share (0..1) of the view's width and height.
 */
public class PhotoView extends ImageView {

    public static final float MAX_SCALE = 4f;
    public static final float DOUBLE_TAP_SCALE = 2.5f;

    /** Fits the drawable to the view. */
    private final Matrix baseMatrix = new Matrix();
    /** The user's zoom and pan over the fit. */
    private final Matrix suppMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    /**
     * Scratch array that getScale reuses for Matrix.getValues, so reading the scale allocates
     * nothing.
     */
    private final float[] values = new float[9];
    /**
     * Reused by getDisplayRect on every call, so its contents hold only until the next call.
     */
    private final RectF rect = new RectF();

    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    private PhotoViewListeners.OnPhotoTapListener photoTapListener;
    private PhotoViewListeners.OnDoubleTouchListener doubleTouchListener;

    public PhotoView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                float scale = getScale();
                // The factor is clamped so the resulting zoom stays in 1..MAX_SCALE; at scale 3 a
                // factor of 1.5 becomes 4/3 (giving 4), and at scale 1.2 a factor of 0.5 becomes
                // 1/1.2 (giving 1).
                if (scale * factor > MAX_SCALE) {
                    factor = MAX_SCALE / scale;
                } else if (scale * factor < 1f) {
                    factor = 1f / scale;
                }
                // Scaling about the pinch focus in view coordinates works because suppMatrix is
                // applied after baseMatrix.
                suppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                checkBoundsAndApply();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (photoTapListener != null) {
                    // Math.max(1, …) avoids dividing by zero before layout; the shares are of the
                    // view, not of the image, so a tap at x = 540 on a 1080-wide view gives 0.5
                    // whatever the zoom.
                    float w = Math.max(1, getWidth());
                    float h = Math.max(1, getHeight());
                    photoTapListener.onPhotoTap(PhotoView.this, e.getX() / w, e.getY() / h);
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (doubleTouchListener != null) {
                    doubleTouchListener.onDoubleTouchStart();
                }
                float scale = getScale();
                // Below 2.49 the tap zooms to 2.5, otherwise back to 1; the 0.01 margin absorbs
                // float drift. From 1 the factor is 2.5; from 2.5 or from a pinched 3 it is
                // 1/scale.
                float target = scale < DOUBLE_TAP_SCALE - 0.01f ? DOUBLE_TAP_SCALE : 1f;
                suppMatrix.postScale(target / scale, target / scale, e.getX(), e.getY());
                checkBoundsAndApply();
                if (doubleTouchListener != null) {
                    doubleTouchListener.onDoubleTouchEnd();
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // While a pinch runs or the image is unzoomed, the drag is not handled here,
                // leaving it to the parent.
                if (scaleDetector.isInProgress() || getScale() <= 1f) {
                    return false;
                }
                // GestureDetector reports distance as old minus new position, so the image moves
                // by its negative.
                suppMatrix.postTranslate(-distanceX, -distanceY);
                checkBoundsAndApply();
                // At a side edge, a further drag that way pages instead.
                RectF r = getDisplayRect();
                // A negative distanceX means the finger moves right; with the image's left edge
                // already at the view's left (within half a pixel), the drag can go no further
                // inside the image.
                boolean atLeft = r.left >= -0.5f && distanceX < 0;
                boolean atRight = r.right <= getWidth() + 0.5f && distanceX > 0;
                ViewParent parent = getParent();
                if (parent != null && (atLeft || atRight)) {
                    // Lets the parent intercept again, so the rest of the drag can page.
                    parent.requestDisallowInterceptTouchEvent(false);
                }
                return true;
            }
        });
    }

    public void setOnPhotoTapListener(PhotoViewListeners.OnPhotoTapListener listener) {
        photoTapListener = listener;
    }

    public void setOnDoubleTouchListener(PhotoViewListeners.OnDoubleTouchListener listener) {
        doubleTouchListener = listener;
    }

    /** Drops the user's zoom and pan. */
    public void reset() {
        suppMatrix.reset();
        applyMatrix();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        updateBaseMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        updateBaseMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateBaseMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a drawable there is nothing to zoom, so the plain ImageView handling applies.
        if (getDrawable() == null) {
            return super.onTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // While zoomed the pager leaves the drag to this view.
            ViewParent parent = getParent();
            if (parent != null) {
                // Unzoomed, the parent may intercept, so a horizontal drag pages right away.
                parent.requestDisallowInterceptTouchEvent(getScale() > 1f);
            }
        } else if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
            // A second finger starts a pinch, which the pager must not take as a page drag.
            ViewParent parent = getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
        }
        // Both detectors see every event, and returning true keeps the rest of the gesture coming
        // to this view.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    /** The user's zoom over the fit: 1 is unzoomed. */
    public float getScale() {
        suppMatrix.getValues(values);
        // Only uniform scales and translations are ever applied to suppMatrix, so its X scale is
        // the whole zoom.
        return values[Matrix.MSCALE_X];
    }

    private void updateBaseMatrix() {
        // Guard: ImageView's constructor may set a drawable before the fields exist.
        if (baseMatrix == null) {
            return;
        }
        Drawable d = getDrawable();
        // The fit stays the identity until there is a drawable with a known size and the view has
        // a positive content size.
        baseMatrix.reset();
        int vw = getWidth() - getPaddingLeft() - getPaddingRight();
        int vh = getHeight() - getPaddingTop() - getPaddingBottom();
        if (d != null && vw > 0 && vh > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            RectF src = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            RectF dst = new RectF(0, 0, vw, vh);
            // CENTER keeps the aspect ratio: a 4000×3000 photo in a 1080×1920 content area scales
            // by 0.27 to 1080×810 and sits 555 pixels down.
            baseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        }
        // Any new image or size starts unzoomed, since the old pan and zoom were measured against
        // the old fit.
        suppMatrix.reset();
        applyMatrix();
    }

    private RectF getDisplayRect() {
        Drawable d = getDrawable();
        if (d == null) {
            rect.set(0, 0, 0, 0);
            return rect;
        }
        drawMatrix.set(baseMatrix);
        // Base first, then supp, matching the order used by applyMatrix.
        drawMatrix.postConcat(suppMatrix);
        rect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        // The drawable's intrinsic bounds mapped into view coordinates give where the image is
        // drawn now.
        drawMatrix.mapRect(rect);
        return rect;
    }

    /** Keeps the image over the view: centered where it is smaller, edge to edge where larger. */
    private void checkBoundsAndApply() {
        RectF r = getDisplayRect();
        int vw = getWidth();
        int vh = getHeight();
        float dx = 0;
        float dy = 0;
        if (r.width() <= vw) {
            // On a 1080-wide view, an 800-wide image at left 100 gets dx = 140 − 100 = 40 and is
            // centered. A 2000-wide image at left 50 gets −50. One whose right edge is at 1000
            // gets +80.
            dx = (vw - r.width()) / 2 - r.left;
        } else if (r.left > 0) {
            dx = -r.left;
        } else if (r.right < vw) {
            dx = vw - r.right;
        }
        if (r.height() <= vh) {
            dy = (vh - r.height()) / 2 - r.top;
        } else if (r.top > 0) {
            dy = -r.top;
        } else if (r.bottom < vh) {
            dy = vh - r.bottom;
        }
        // The correction goes onto suppMatrix, so later zooms and drags start from the corrected
        // position.
        suppMatrix.postTranslate(dx, dy);
        applyMatrix();
    }

    private void applyMatrix() {
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        setImageMatrix(drawMatrix);
    }
}
