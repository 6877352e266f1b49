/*
 * Finds the cover image for a magazine issue from its issue number. number() normalises the number
 * taken from a Book. load() turns that number into a Bitmap, using a bundled asset for issues 1 to
 * 10, else a JPEG cached in app files, else a download that is then cached. Every failure yields
 * an empty string or null rather than an exception, so callers must cope with a missing cover.
 */
package org.belrivo.offline;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class MagazineCovers {
    /**
     * Accepts one to four digits, optionally preceded by N or n and then °, º or o, with
     * surrounding spaces allowed; for example "N° 012" captures "012".
     */
    private static final Pattern NUMBER = Pattern.compile(
            "^\\s*(?:[Nn](?:°|º|o)?\\s*)?(\\d{1,4})\\s*$");

    static String number(Book book) {
        String value = book.issueNumber;
        if (value.isEmpty() && book.author.startsWith("Magazine SOLARIS · ")) {
            value = book.author.substring("Magazine SOLARIS · ".length());
        }
        Matcher match = NUMBER.matcher(value);
        // Parsing drops leading zeros, so "N° 012" gives "12". Anything that fails to match,
        // including an empty value, gives "".
        return match.matches() ? Integer.toString(Integer.parseInt(match.group(1))) : "";
    }

    private static Bitmap bundled(Context context, String number, int width) {
        if (!number.matches("[1-9][0-9]{0,3}")) return null;
        try {
            return Portrait.loadAsset(context, "magazine-covers/issue-" + number + ".png", width);
        } catch (IOException ignored) {
            return null;
        }
    }

    static Bitmap load(Context context, String number, int width) {
        HttpURLConnection connection = null;
        InputStream input = null;
        FileOutputStream output = null;
        Bitmap bitmap = null;
        try {
            if (!number.matches("[1-9][0-9]{0,3}")) return null;
            // Numbers 1 to 10 come only from bundled assets and never touch the cache or network.
            // "0" and leading zeros were already rejected by the pattern above.
            if (Integer.parseInt(number) <= 10) return bundled(context, number, width);
            File directory = context.getFilesDir();
            File cachedFile = new File(directory, "mag-cover-" + number);
            // A cached file that no longer decodes falls through to a fresh download, which then
            // replaces it.
            if (cachedFile.isFile()) {
                bitmap = BitmapFactory.decodeFile(cachedFile.getPath());
                if (bitmap != null) return bitmap;
            }
            URL url = new URL("https://publisher.example/api/covers/" + number);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            input = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(input);
            if (bitmap == null) return null;
            // The JPEG is written to a temporary file in the same directory and renamed onto the
            // cache name, so a half-written file is never read as a cached cover. The temporary
            // file is deleted if compression or the rename fails.
            File cover = File.createTempFile("mag", ".tmp", directory);
            output = new FileOutputStream(cover);
            boolean saved = bitmap.compress(Bitmap.CompressFormat.JPEG,
                    92, output);
            output.close();
            output = null;
            if (!saved || !cover.renameTo(cachedFile)) cover.delete();
            return bitmap;
        } catch (Exception ignored) {
            // A decoded cover is still returned when only caching it failed.
            return bitmap;
        } finally {
            try { if (connection != null) connection.disconnect(); } catch (Exception ignored) {}
            try { if (input != null) input.close(); } catch (Exception ignored) {}
            try { if (output != null) output.close(); } catch (Exception ignored) {}
        }
    }
}
