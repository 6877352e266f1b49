/*
 * Stand-in for Android's PDF renderer, whose native code doesn't run under Robolectric; registered
 * for every run in robolectric.properties. Like the platform it refuses a file that is not a PDF,
 * counts the pages from the file, and renders each page as a plain white page of its size.
 */
package org.belrivo.stubs;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    private static final Pattern PAGE = Pattern.compile("(?s).*/Type\\s*/Page(?![a-zA-Z]).*");
    private static final Pattern BOX = Pattern.compile("/MediaBox\\s*\\[\\s*[\\d.]+\\s+[\\d.]+\\s+([\\d.]+)\\s+([\\d.]+)");
    @RealObject private PdfRenderer real;
    private final List<int[]> sizes = new ArrayList<>();

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        // The stream is left open: the descriptor belongs to the caller, who closes it.
        String text = new String(new FileInputStream(input.getFileDescriptor()).readAllBytes(), StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF-")) throw new IOException("file not in PDF format or corrupted");
        for (String object : text.split("endobj")) {
            if (!PAGE.matcher(object).matches()) continue;
            Matcher box = BOX.matcher(object);
            sizes.add(box.find() ? new int[] {(int) Double.parseDouble(box.group(1)), (int) Double.parseDouble(box.group(2))} : new int[] {612, 792});
        }
    }

    @Implementation
    protected int getPageCount() { return sizes.size(); }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        if (index < 0 || index >= sizes.size()) throw new IllegalArgumentException("Invalid page index");
        PdfRenderer.Page page = ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
            ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
        ShadowPage shadow = Shadow.extract(page);
        shadow.size = sizes.get(index);
        return page;
    }

    @Implementation
    protected void close() {}

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        int[] size;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {}

        @Implementation
        protected int getWidth() { return size[0]; }

        @Implementation
        protected int getHeight() { return size[1]; }

        @Implementation
        protected void render(Bitmap destination, Rect clip, Matrix transform, int mode) { destination.eraseColor(Color.WHITE); }

        @Implementation
        protected void close() {}
    }
}
