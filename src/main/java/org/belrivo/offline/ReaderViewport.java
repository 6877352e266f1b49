/*
 * The geometry behind PdfGestureView: the page is scaled to fit the view, times zoom, and drawn at
 * x, y. Zoom stays between 1 and MAX_ZOOM around a focus point, and the pan is clamped so the page
 * can't leave the view, centred on an axis where it is smaller than the view.
 */
package org.belrivo.offline;

final class ReaderViewport {
    static final float MAX_ZOOM = 4f;
    float zoom = 1f;
    float x;
    float y;
    private int width, height, contentWidth, contentHeight;

    void resize(int width, int height) {
        this.width = width;
        this.height = height;
        clamp();
    }

    // A new page starts at zoom 1; the same page keeps its zoom and position.
    void content(int width, int height, boolean reset) {
        contentWidth = width;
        contentHeight = height;
        if (reset) zoom = 1f;
        clamp();
    }

    float scale() {
        if (width <= 0 || height <= 0 || contentWidth <= 0 || contentHeight <= 0) return zoom;
        return Math.min(width / (float) contentWidth, height / (float) contentHeight) * zoom;
    }

    // Keeps the page point under the focus in place while the zoom changes.
    void zoomTo(float target, float focusX, float focusY) {
        float before = scale();
        zoom = Math.max(1f, Math.min(MAX_ZOOM, target));
        float after = scale();
        x = focusX - (focusX - x) * after / before;
        y = focusY - (focusY - y) * after / before;
        clamp();
    }

    void zoomBy(float factor, float focusX, float focusY) { zoomTo(zoom * factor, focusX, focusY); }

    void pan(float dx, float dy) {
        x += dx;
        y += dy;
        clamp();
    }

    private void clamp() {
        float shownWidth = contentWidth * scale(), shownHeight = contentHeight * scale();
        x = shownWidth <= width ? (width - shownWidth) / 2f : Math.max(width - shownWidth, Math.min(0f, x));
        y = shownHeight <= height ? (height - shownHeight) / 2f : Math.max(height - shownHeight, Math.min(0f, y));
    }

    /**
     * 1 for the next page (a leftward swipe), -1 for the previous one, 0 when the gesture is no
     * page swipe: too short, not horizontal enough (1.3 times the vertical travel), zoomed in past
     * 1.05 or made with several fingers.
     */
    static int swipeDirection(float dx, float dy, float zoom, boolean multiple, float threshold) {
        if (multiple || zoom > 1.05f || Math.abs(dx) <= threshold || Math.abs(dx) <= Math.abs(dy) * 1.3f) return 0;
        return dx < 0f ? 1 : -1;
    }
}
