/*
 * Fetches a course document with the account session, keeps it in the library folder and shows it
 * according to its type. download fills the file, mime and name fields, and show and the save flow
 * read them afterwards, so they expect download to have finished first. Saving takes two steps:
 * the save button opens the system create-document picker with request code 82, then
 * onActivityResult copies the stored file into the chosen location and offers to open it.
 */
package org.belrivo.offline;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SchoolDocumentActivity extends AppActivity {
    /**
     * Set by download to a fresh random name under the library folder; show and the save copy read
     * it afterwards.
     */
    private File file;
    /**
     * Generic binary type, kept when the response has no Content-Type; otherwise replaced by the
     * part of that header before any ';' parameters.
     */
    private String mime = "application/octet-stream";
    /**
     * Fallback title and suggested save name when Content-Disposition yields no usable filename.
     */
    private String name = "document";

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        current = "course-document";
        super.screen("Document du cours");
        String url = getIntent().getStringExtra("url");
        async("Téléchargement du document…", () -> download(url), this::show);
    }

    // Downloads the document into the library folder and takes its type and file name from the response headers.
    private void download(String url) throws Exception {
        // Runs before session.connection and session.cookie are read below.
        session.ensure();
        // The random UUID suffix keeps each download from overwriting an earlier one in the same
        // folder.
        file = new File(new Library(this, session).dir(), "course-document-" + UUID.randomUUID());
        HttpURLConnection connection = session.connection(url);
        try {
            connection.setRequestProperty("Cookie", session.cookie);
            // Any status other than 200 aborts before headers or body are read, and the finally
            // block still disconnects.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("Document inaccessible pour ce compte.");
            String type = connection.getContentType();
            // Example: 'application/pdf; charset=binary' becomes 'application/pdf', so show can
            // compare exact strings.
            if (type != null) mime = type.split(";")[0];
            String disposition = connection.getHeaderField("Content-Disposition");
            if (disposition != null && disposition.contains("filename*=UTF-8''")) {
                // 17 is the length of the marker filename*=UTF-8'' so start points at the first
                // encoded character; the rest of the header is decoded, and slashes and
                // backslashes become underscores so the name holds no path separator.
                int start = disposition.indexOf("filename*=UTF-8''") + 17;
                name = URLDecoder.decode(disposition.substring(start), "UTF-8").replace('/', '_').replace('\\', '_');
            } else if (disposition != null) {
                // Fallback for the quoted form, e.g. filename="cours.pdf" gives cours.pdf; an
                // unquoted filename leaves the default name.
                Matcher matcher = Pattern.compile("filename=\"([^\"]+)\"").matcher(disposition);
                if (matcher.find()) name = matcher.group(1).replace('/', '_').replace('\\', '_');
            }
            // The body is buffered in memory so the size limit is checked before anything is
            // written to disk.
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[32768];
                int read;
                while ((read = input.read(chunk)) != -1) {
                    // Checked before each write: the limit is 10,485,760 bytes, and a response one
                    // chunk over it throws before Library.write is reached.
                    if (output.size() + read > 10 * 1024 * 1024) throw new IOException("Document trop volumineux.");
                    output.write(chunk, 0, read);
                }
                Library.write(file, output.toByteArray());
            }
        } finally {
            connection.disconnect();
        }
    }

    private void show() {
        body.addView(text(name, 22));
        // Only an exact application/pdf type gets the reader; the id joins the account uid with
        // the stored file name, so each download gets its own id.
        if (mime.equals("application/pdf")) body.addView(button("Lire le PDF", () ->
                startActivity(new Intent(this, ReaderActivity.class)
                        .putExtra("path", file.getPath())
                        .putExtra("id", session.uid() + ":course:" + file.getName())
                        .putExtra("title", name))));
        else if (mime.equals("image/jpeg") || mime.equals("image/png")) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // The first pass only reads the dimensions into bounds, without decoding pixels.
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), bounds);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            while (bounds.outWidth / options.inSampleSize > 1800 || bounds.outHeight / options.inSampleSize > 2500) options.inSampleSize *= 2;
            ImageView image = new ImageView(this);
            image.setAdjustViewBounds(true);
            image.setImageBitmap(BitmapFactory.decodeFile(file.getPath(), options));
            // With adjustViewBounds the height follows the image's aspect ratio.
            body.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        // Request code 82 is the one onActivityResult filters on; the suggested type and title
        // come from the download headers.
        body.addView(button("Enregistrer le document", () -> startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(mime)
                .putExtra(Intent.EXTRA_TITLE, name), 82)));
        body.addView(paragraph("Les documents Office peuvent être ouverts avec une application compatible après leur enregistrement."));
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Ignores other requests, cancelled pickers and results without a target URI.
        if (request != 82 || result != RESULT_OK || data == null || data.getData() == null) return;
        Uri target = data.getData();
        // async gets the copy work first and then the follow-up that adds the open button and the
        // status message.
        async("Enregistrement du document…", () -> {
            try (InputStream input = new FileInputStream(file); OutputStream output = getContentResolver().openOutputStream(target)) {
                // openOutputStream can return null when the provider offers no stream, which
                // becomes a user-facing error.
                if (output == null) throw new IOException("Impossible d’enregistrer le document.");
                byte[] chunk = new byte[32768];
                int read;
                while ((read = input.read(chunk)) != -1) output.write(chunk, 0, read);
            }
        }, () -> {
            body.addView(button("Ouvrir le document enregistré", () -> {
                try {
                    // The read-permission flag lets the viewing app open the content URI the user
                    // chose.
                    startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(target, mime).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                } catch (ActivityNotFoundException exception) {
                    // When no installed app handles the type, an error is shown instead of the
                    // exception escaping.
                    error(new IOException("Installe une application compatible avec ce format pour le lire."));
                }
            }));
            message.setText("Document enregistré.");
        });
    }

    @Override
    protected void back() { finish(); }
}
