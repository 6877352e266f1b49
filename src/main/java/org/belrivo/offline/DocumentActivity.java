/*
 * Opens a submitted document described by the JSON "work" extra. It checks the id, maps the
 * document to a cached file in the library directory, and either shows that file at once or
 * downloads it in the background first. show then picks a view by MIME type: a PDF goes to
 * ReaderActivity, an image is decoded with downsampling and added to body, and any other type
 * shows a message. mime starts from the JSON fileType, or PDF if that is missing, and is replaced
 * by the server's Content-Type only when a download happens.
 */
package org.belrivo.offline;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public final class DocumentActivity extends AppActivity {
    private JSONObject work;
    private File file;
    private String mime;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        screen("Document remis");
        try {
            work = new JSONObject(getIntent().getStringExtra("work"));
            String id = work.optString("id");
            // The id must be exactly 36 lowercase hex digits or hyphens. Anything else throws into
            // the catch, which finishes the activity, so only these characters reach the file name
            // and the query string.
            if (!id.matches("[a-f0-9-]{36}")) throw new IOException();
            file = new File(new Library(this, session).dir(), "work-" + work.getString("id"));
            mime = work.optString("fileType", "application/pdf");
        } catch (Exception e) { finish(); return; }
        if (file.isFile()) { show(); return; }
        async("Récupération du document…", () -> {
            session.ensure();
            HttpURLConnection connection = session.connection("https://portal.example/api/mobile/work?id=" + work.getString("id") + "&file=1");
            try {
                connection.setRequestProperty("Cookie", session.cookie);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("Document inaccessible pour ce compte.");
                // A returned Content-Type such as "image/png" overrides fileType, which sends show
                // to the image branch.
                String type = connection.getContentType(); if (type != null) mime = type; try (InputStream in = connection.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                // The limit is checked before each write. A body of exactly 10_485_760 bytes
                // passes, one more byte throws, and the file is written only after the whole loop
                // succeeds.
                byte[] buffer = new byte[32768];
                // Download capped at 10 MiB.
                int read; while ((read = in.read(buffer)) != -1) { if (out.size() + read > 10_485_760) throw new IOException("Document trop volumineux."); out.write(buffer, 0, read); }
                Library.write(file, out.toByteArray());
            }
            } finally { connection.disconnect(); }
        }, this::show);
    }

    private void show() {
        if (mime.startsWith("application/pdf")) {
            startActivity(new Intent(this, ReaderActivity.class)
                    .putExtra("path", file.getPath())
                    .putExtra("id", session.uid() + ":work:" + work.optString("id"))
                    .putExtra("title", work.optString("title")));
            finish();
            return;
        } else if (mime.startsWith("image/")) {
            // Downsample large images before decoding them fully.
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This bounds-only pass fills outWidth and outHeight without allocating pixels.
            options.inJustDecodeBounds = true; BitmapFactory.decodeFile(file.getPath(), options);
            // The sample size doubles while either side exceeds its limit. For example, 4000x3000
            // goes to 2 (2000x1500, still wider than 1800) and then to 4, so the image decodes at
            // about 1000x750.
            options.inSampleSize = 1;
            while (options.outWidth / options.inSampleSize > 1800 || options.outHeight / options.inSampleSize > 2500) options.inSampleSize *= 2;
            options.inJustDecodeBounds = false; Bitmap image = BitmapFactory.decodeFile(file.getPath(), options);
            ImageView view = new ImageView(this); view.setAdjustViewBounds(true); view.setImageBitmap(image); body.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        } else {
            message.setText("Format de document non pris en charge.");
        }
    }
    @Override protected void back() { finish(); }
}
