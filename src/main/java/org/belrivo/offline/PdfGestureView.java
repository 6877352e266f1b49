/*
 * Displays one rendered PDF page bitmap and turns touch input into zoom, pan and page-change
 * requests. Each touch event goes first to a scale detector and then to a gesture detector, and
 * both update one shared ReaderViewport whose scale and offset onDraw turns into a drawing matrix.
 * A page change comes from a fast horizontal fling or, if none fired, from
 * ReaderViewport.swipeDirection applied to the finger's total travel at release. Until setPage
 * supplies a bitmap, touches, zoomBy and resetZoom do nothing.
 */
package org.belrivo.offline;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/** zoom, translation tactile, double tap et balayage horizontal avec le bitmap courant. */
final class PdfGestureView extends View {
    /**
     * Callbacks to the owner. page receives +1 or -1 from a fling, or the nonzero value
     * swipeDirection returns. zoomFinished receives the viewport zoom after a pinch ends, a double
     * tap, zoomBy or resetZoom.
     */
    interface Listener {
        void page(int delta);

        void zoomFinished(float zoom);
    }

    private final ReaderViewport viewport = new ReaderViewport();
    private final Listener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scales;
    private final GestureDetector gestures;
    private Bitmap bitmap;
    /**
     * Starts at -1 so the first setPage counts as a page change.
     */
    private int page = -1;
    private float downX;
    private float downY;
    /**
     * Set when a second pointer appears and cleared only at the next ACTION_DOWN, so pan and fling
     * stay off for the rest of a pinch sequence.
     */
    private boolean multiple = false;
    /**
     * Set when a page was already requested in this touch sequence, so the release check in
     * onTouchEvent cannot request a second one.
     */
    private boolean pageGestureHandled = false;

    PdfGestureView(final Context context, final Listener listener) {
        super(context);
        this.listener = listener;
        setContentDescription(
                "Page PDF. Pince pour zoomer, déplace au doigt, balaie à gauche ou à droite pour changer de page.");
        setFocusable(true);
        setClickable(true);
        scales = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        // Zooms around the pinch focus point, so the content under the fingers
                        // stays in place.
                        viewport.zoomBy(detector.getScaleFactor(),
                                detector.getFocusX(), detector.getFocusY());
                        invalidate();
                        return true;
                    }

                    @Override
                    public void onScaleEnd(ScaleGestureDetector detector) {
                        // Reports zoom only once the pinch ends, not on every scale step.
                        listener.zoomFinished(viewport.zoom);
                    }
                });
        gestures = new GestureDetector(context,
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDown(MotionEvent event) {
                        // Returning true here lets GestureDetector keep delivering scroll, fling
                        // and tap callbacks for this sequence.
                        return true;
                    }

                    @Override
                    public boolean onDoubleTap(MotionEvent event) {
                        if (bitmap == null) {
                            return false;
                        }
                        // Toggles zoom. Anything above 1.05 counts as zoomed and returns to 1,
                        // while an unzoomed page goes to 2.5 around the tapped point.
                        viewport.zoomTo(viewport.zoom > 1.05f ? 1f : 2.5f,
                                event.getX(), event.getY());
                        invalidate();
                        listener.zoomFinished(viewport.zoom);
                        return true;
                    }

                    @Override
                    public boolean onFling(MotionEvent first, MotionEvent second,
                                           float velocityX, float velocityY) {
                        // Flings are ignored while zoomed, so a fast drag pans the enlarged page
                        // instead of turning it.
                        if (bitmap == null || first == null || second == null
                                || multiple || viewport.zoom > 1.05f) {
                            return false;
                        }
                        float deltaX = second.getX() - first.getX();
                        float screenDensity = getResources().getDisplayMetrics().density;
                        // At density 2 the finger must travel more than 96 px at over 440 px/s,
                        // and horizontal speed must exceed vertical speed by 1.3 times.
                        if (Math.abs(deltaX) > 48f * screenDensity
                                && Math.abs(velocityX) > 220f * screenDensity
                                && Math.abs(velocityX) > Math.abs(velocityY) * 1.3f) {
                            pageGestureHandled = true;
                            // A leftward swipe (negative deltaX) asks for the next page.
                            listener.page(deltaX < 0f ? 1 : -1);
                            return true;
                        }
                        return false;
                    }

                    @Override
                    public boolean onScroll(MotionEvent first, MotionEvent second,
                                            float dx, float dy) {
                        if (!scales.isInProgress() && !multiple) {
                            // GestureDetector's distances are the previous position minus the
                            // current one, so they are negated to move the page with the finger.
                            viewport.pan(-dx, -dy);
                            invalidate();
                        }
                        return true;
                    }

                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent event) {
                        // Fires only once no double tap follows. Routing it through performClick
                        // keeps click listeners and accessibility working.
                        performClick();
                        return true;
                    }
                });
    }

    void setPage(Bitmap bitmap, int page, float zoom) {
        // A new page, or the first bitmap ever, resets the zoom below. Replacing the bitmap for
        // the same page keeps the current zoom.
        boolean changed = this.page != page || this.bitmap == null;
        this.bitmap = bitmap;
        this.page = page;
        viewport.content(bitmap.getWidth(), bitmap.getHeight(), changed);
        if (changed) {
            // Applies the caller's zoom around the view centre.
            viewport.zoomTo(zoom, getWidth() / 2f, getHeight() / 2f);
        }
        invalidate();
    }

    void zoomBy(float factor) {
        if (bitmap == null) {
            return;
        }
        viewport.zoomBy(factor, getWidth() / 2f, getHeight() / 2f);
        invalidate();
        listener.zoomFinished(viewport.zoom);
    }

    void resetZoom() {
        if (bitmap == null) {
            return;
        }
        viewport.zoomTo(1f, getWidth() / 2f, getHeight() / 2f);
        invalidate();
        listener.zoomFinished(viewport.zoom);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // The viewport needs the view size before it can place content.
        viewport.resize(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            return;
        }
        matrix.reset();
        // Scale is set before postTranslate, so the offset is applied in screen pixels and is not
        // itself scaled.
        matrix.setScale(viewport.scale(), viewport.scale());
        matrix.postTranslate(viewport.x, viewport.y);
        canvas.drawBitmap(bitmap, matrix, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return true;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            multiple = false;
            pageGestureHandled = false;
            downX = event.getX();
            downY = event.getY();
            if (getParent() != null) {
                // Stops ancestors from intercepting later move events while the finger is down.
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
        if (event.getPointerCount() > 1) {
            multiple = true;
        }
        // The scale detector runs first so isInProgress is already current when onScroll checks
        // it.
        scales.onTouchEvent(event);
        gestures.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP && !pageGestureHandled) {
            // Fallback swipe distance is the larger of 48 dp and 15% of the width. At density 3
            // and width 1080 that is max(144, 162) = 162 px.
            int direction = ReaderViewport.swipeDirection(event.getX() - downX,
                    event.getY() - downY, viewport.zoom, multiple,
                    Math.max(getResources().getDisplayMetrics().density * 48f, getWidth() * .15f));
            if (direction != 0) {
                pageGestureHandled = true;
                listener.page(direction);
            }
        }
        if ((event.getActionMasked() == MotionEvent.ACTION_UP
                || event.getActionMasked() == MotionEvent.ACTION_CANCEL) && getParent() != null) {
            // Hands interception back to the parent once the sequence ends.
            getParent().requestDisallowInterceptTouchEvent(false);
        }
        return true;
    }

    @Override
    public boolean performClick() {
        // The superclass call runs any click listener and sends the accessibility click event.
        super.performClick();
        return true;
    }
}
