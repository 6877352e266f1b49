/*
 * Decodes bundled images: loadAsset reads an asset at about the requested width, halving the
 * sample size while the image stays at least that wide.
 */
package org.belrivo.offline;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

final class Portrait {
    static Bitmap loadAsset(Context context, String path, int width) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream input = context.getAssets().open(path)) { BitmapFactory.decodeStream(input, null, options); }
        options.inSampleSize = 1;
        while (width > 0 && options.outWidth / (options.inSampleSize * 2) >= width) options.inSampleSize *= 2;
        options.inJustDecodeBounds = false;
        Bitmap bitmap;
        try (InputStream input = context.getAssets().open(path)) { bitmap = BitmapFactory.decodeStream(input, null, options); }
        if (bitmap == null) throw new IOException("Image illisible : " + path);
        return bitmap;
    }
}
