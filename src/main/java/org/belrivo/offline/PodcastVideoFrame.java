/*
 * Sizes its child to the full available width and a height taken from the current video ratio,
 * which setVideoSize updates once the real size is known.
 */
package org.belrivo.offline;

import android.content.Context;
import android.widget.FrameLayout;

/** Fixe la surface vidéo à la largeur disponible et au ratio de la vidéo (16/9 par défaut). */
final class PodcastVideoFrame extends FrameLayout {
    private int videoWidth = 16;
    private int videoHeight = 9;

    PodcastVideoFrame(Context context) { super(context); }

    void setVideoSize(int width, int height) {
        // Zero or negative sizes keep the previous ratio, and an unchanged size skips a relayout.
        if (width <= 0 || height <= 0 || (videoWidth == width && videoHeight == height)) return;
        videoWidth = width;
        videoHeight = height;
        requestLayout();
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        // For width 1080 at 16:9, 1080 × 9 / 16 = 607.5 rounds to 608; the height is at least 1.
        int height = Math.max(1, (int) Math.round(width * (double) videoHeight / videoWidth));
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
