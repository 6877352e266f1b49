/*
 * Reads the PDF at the "path" extra one page at a time through PdfRenderer in a PdfGestureView.
 * Swipes and the buttons change the page within its bounds, the zoom carries to the next page, and
 * the page is kept in the "pages" preferences under the "id" extra so that id opens where it was
 * left. A "temporary" file is the online copy and is deleted when the reader closes, not when it is
 * recreated.
 */
package org.belrivo.offline;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

public final class ReaderActivity extends AppActivity implements PdfGestureView.Listener {
    private ParcelFileDescriptor descriptor;
    private PdfRenderer renderer;
    private PdfGestureView view;
    private SharedPreferences pages;
    private TextView position;
    private String id;
    private int index;
    private float zoom = 1f;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        current = "reader";
        screen(getIntent().getStringExtra("title"));
        id = getIntent().getStringExtra("id");
        pages = getSharedPreferences("pages", MODE_PRIVATE);
        try {
            descriptor = ParcelFileDescriptor.open(new File(getIntent().getStringExtra("path")), ParcelFileDescriptor.MODE_READ_ONLY);
            renderer = new PdfRenderer(descriptor);
            if (renderer.getPageCount() < 1) throw new IOException();
        } catch (Exception exception) {
            close();
            message.setText("Ce document PDF ne peut pas être ouvert.");
            return;
        }
        view = new PdfGestureView(this, this);
        // The page takes the scroll view's place, so its own gestures get every touch.
        root.removeViewAt(1);
        root.addView(view, 1, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        // The page number has its own line, and the buttons share the row so all fit on a phone.
        position = text("", 14);
        root.addView(position, 2);
        LinearLayout pager = new LinearLayout(this);
        pager.addView(button("◀", () -> page(-1)), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        pager.addView(button("▶", () -> page(1)), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        pager.addView(button("−", () -> view.zoomBy(1 / 1.5f)), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        pager.addView(button("1:1", view::resetZoom), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        pager.addView(button("+", () -> view.zoomBy(1.5f)), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        root.addView(pager, 3);
        if (getIntent().getBooleanExtra("temporary", false)) message.setText("Lecture en ligne · cette copie n’est pas conservée.");
        show(id == null ? 0 : pages.getInt(id, 0));
    }

    private void show(int target) {
        index = Math.max(0, Math.min(renderer.getPageCount() - 1, target));
        try (PdfRenderer.Page page = renderer.openPage(index)) {
            int width = Math.max(1, getResources().getDisplayMetrics().widthPixels);
            Bitmap bitmap = Bitmap.createBitmap(width, Math.max(1, width * page.getHeight() / Math.max(1, page.getWidth())), Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            view.setPage(bitmap, index, zoom);
        }
        position.setText("Page " + (index + 1) + " / " + renderer.getPageCount());
        if (id != null) pages.edit().putInt(id, index).apply();
    }

    @Override public void page(int delta) { show(index + delta); }

    @Override public void zoomFinished(float zoom) { this.zoom = zoom; }

    private void close() {
        try { if (renderer != null) renderer.close(); if (descriptor != null) descriptor.close(); } catch (Exception ignored) {}
        renderer = null;
        descriptor = null;
    }

    @Override protected void onDestroy() {
        close();
        // A recreated reader (the phone turned) opens the same copy again, so it stays until the reader closes.
        if (getIntent().getBooleanExtra("temporary", false) && !isChangingConfigurations()) new File(getIntent().getStringExtra("path")).delete();
        super.onDestroy();
    }
}
