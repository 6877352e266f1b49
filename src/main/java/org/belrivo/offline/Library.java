/*
 * Manages per-account offline storage for magazines: a cached catalog, downloaded issue PDFs,
 * reading-position preferences and a bundled guide. Everything sits in a directory under app files
 * named by the SHA-256 of the session uid, so the session must identify the account before any
 * path is built. refresh() fetches the issue list and rewrites the cache that catalog() reads.
 * downloadTo() streams one PDF into a sibling ".part" file, checks it and renames it into place.
 * Both compare the uid before and after the network work, so an account switch midway stops them
 * before anything is written to disk.
 */
package org.belrivo.offline;

import android.content.Context;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class Library {
    /**
     * The total passed on is the server's declared length, which is -1 when no length was sent.
     */
    interface Progress { void update(long downloaded, long total); }
    final Context context;
    final Session session;
    Library(Context context, Session session) {
        this.context = context.getApplicationContext();
        this.session = session;
    }

    /**
     * Produces lowercase hex, always 64 characters. %02x prints a negative byte as two unsigned
     * digits, so byte -1 becomes "ff".
     */
    static String hash(String value) throws Exception {
        byte[] bytes = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder result = new StringBuilder();
        for (byte item : bytes) result.append(String.format("%02x", item));
        return result.toString();
    }
    File dir() throws Exception {
        File result = new File(context.getFilesDir(), "library/" + hash(session.uid()));
        if (!result.exists() && !result.mkdirs()) throw new IOException("Stockage indisponible.");
        return result;
    }
    File file(Book book) throws Exception { return new File(dir(), "paid-" + hash(book.id) + ".pdf"); }
    List<Book> catalog() throws Exception {
        File cache = new File(dir(), "catalog.json");
        // A missing cache file reads as an empty array, so before the first refresh the result is
        // an empty list rather than an error.
        JSONArray values = new JSONArray(cache.isFile() ? Session.read(new FileInputStream(cache)) : "[]");
        List<Book> result = new ArrayList<>();
        for (int i = 0; i < values.length(); i++) result.add(new Book(values.getJSONObject(i)));
        return result;
    }
    List<Book> refresh() throws Exception {
        session.ensure();
        String account = session.uid();
        File cache = new File(dir(), "catalog.json");
        JSONObject payload = session.json("https://publisher.example/api/magazines", "GET", null, true);
        JSONArray items = payload.getJSONArray("issues");
        JSONArray result = new JSONArray();
        Set<String> acquiredIds = new HashSet<>();
        JSONArray acquired = payload.optJSONArray("purchased");
        // Purchased ids arrive as a separate optional array; when it is absent, no issue is marked
        // purchased.
        if (acquired != null)
            for (int index = 0; index < acquired.length(); index++) acquiredIds.add(acquired.optString(index));
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            // Each entry copies the account-wide downloadIncluded flag and leaves "file" empty.
            // The author line is "Magazine SOLARIS · " plus the issue number, which
            // MagazineCovers.number parses back when issueNumber is empty.
            result.put(new JSONObject()
                    .put("downloadIncluded", payload.optBoolean("downloadIncluded"))
                    .put("purchased", acquiredIds.contains(item.getString("id")))
                    .put("id", item.getString("id"))
                    .put("title", item.getString("title"))
                    .put("issueNumber", item.optString("issue_number"))
                    .put("author", "Magazine SOLARIS · " + item.optString("issue_number"))
                    .put("file", "")
                    .put("credit", "SOLARIS — crédits conservés dans le magazine.")
                    .put("license", "Réservé à ton usage personnel dans l’application."));
        }
        // The uid captured before the request must still match, or the fetched list is discarded
        // instead of being stored under the new account's directory.
        if (!account.equals(session.uid())) throw new IOException("Le compte a changé. Reviens à ton espace.");
        write(cache, result.toString().getBytes(StandardCharsets.UTF_8));
        // Returns the list re-parsed from the written cache, so callers see exactly what catalog()
        // will later return offline.
        return catalog();
    }
    static void write(File target, byte[] bytes) throws Exception {
        // AtomicFile writes to a side file and swaps it in on finishWrite, so a failure mid-write
        // keeps the previous content; failWrite discards the partial side file before the error is
        // rethrown.
        AtomicFile atomic = new AtomicFile(target);
        FileOutputStream output = null;
        try {
            output = atomic.startWrite();
            output.write(bytes);
            atomic.finishWrite(output);
        } catch (Exception error) {
            if (output != null) atomic.failWrite(output);
            throw error;
        }
    }
    void download(Book book, Progress progress) throws Exception {
        download(book, progress, true);
    }

    File paidFile(Book book) throws Exception {
        return new File(dir(), "paid-" + hash(book.id) + ".pdf");
    }

    void download(Book book, Progress progress, boolean paid) throws Exception {
        downloadTo(book, progress, paid, paid ? paidFile(book) : new File(dir(), hash(book.id) + ".pdf"));
    }

    void downloadTo(Book book, Progress progress, boolean paid, File complete) throws Exception {
        session.ensure();
        String account = session.uid();
        // The ".part" file lives in the same directory as the target, so the final renameTo only
        // has to rename it, not copy it.
        File part = new File(complete.getPath() + ".part");
        String entitlement = paid ? "?download=1" : "";
        HttpURLConnection connection = session.connection("https://publisher.example/api/magazines/" + URLEncoder.encode(book.id, "UTF-8") + "/file" + entitlement);
        connection.setRequestProperty("Accept", "application/pdf");
        connection.setRequestProperty("Authorization", "Bearer " + session.token);
        try {
            int status = connection.getResponseCode();
            if (status != 200) throw new IOException(status == 401 || status == 403 ? "Ce compte n’a pas accès à ce titre. Vérifie les droits sur le site." : "Lecture indisponible (" + status + ").");
            String type = connection.getContentType();
            if (type == null || !type.toLowerCase(Locale.ROOT).contains("application/pdf")) throw new IOException("Le serveur n’a pas envoyé de PDF.");
            long declared = connection.getContentLengthLong();
            // A declared length above 157286400 bytes is refused before any body is read, matching
            // the 150 Mo cap named in the message.
            if (declared > 157286400L) throw new IOException("Ce PDF dépasse la limite de 150 Mo de cette version.");
            // This precheck runs only when a positive length was declared: a declared 1,000,000
            // bytes needs at least 11,485,760 usable bytes (the length plus 10,485,760).
            if (declared > 0L && complete.getParentFile().getUsableSpace() < declared + 10485760L) {
                throw new IOException("Espace libre insuffisant.");
            }
            long downloaded = 0, reported = 0;
            try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(part)) {
                byte[] buffer = new byte[32 * 1024];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    downloaded += read;
                    // Checked on every chunk because the declared length can be missing or wrong:
                    // the cap applies to bytes actually received, and reading stops once usable
                    // space drops below 5,242,880 bytes.
                    if (downloaded > 157286400L
                            || complete.getParentFile().getUsableSpace() < 5242880L) {
                        throw new IOException("Espace libre insuffisant ou PDF trop volumineux.");
                    }
                    output.write(buffer, 0, read);
                    // Progress is reported only after more than 262,144 new bytes. When every read
                    // fills the 32 KiB buffer, the first report comes on the ninth read, at
                    // 294,912 bytes.
                    if (downloaded - reported > 256 * 1024) { reported=downloaded; progress.update(downloaded, declared); }
                }
                output.getFD().sync();
                // When a length was declared, any shortfall or excess is rejected; -1 skips the
                // comparison.
                if (declared >= 0 && downloaded != declared) throw new IOException("Récupération interrompue. Réessaie.");
            }
            // Opening the file with PdfRenderer confirms it parses as a PDF with at least one page
            // before it replaces anything.
            try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(part, ParcelFileDescriptor.MODE_READ_ONLY);
                 PdfRenderer renderer = new PdfRenderer(descriptor)) {
                if (renderer.getPageCount() < 1) throw new IOException("PDF vide.");
            }
            if (!account.equals(session.uid())) throw new IOException("Le compte a changé.");
            if (!part.renameTo(complete)) throw new IOException("Impossible de conserver le PDF.");
        } finally {
            connection.disconnect();
            // On failure this removes the partial file. After a successful rename the ".part" name
            // no longer exists, so the delete does nothing.
            part.delete();
        }
    }
    void erase(Book book) throws Exception {
        file(book).delete();
        // Reading positions are keyed "uid:id", the same key the reader is launched with.
        context.getSharedPreferences("pages", Context.MODE_PRIVATE).edit().remove(session.uid() + ":" + book.id).apply();
    }
    void eraseAccount() throws Exception {
        new File(context.getFilesDir(), "online-magazine.pdf").delete();
        new PodcastDownloads(context, session).eraseAccount();
        File target = dir();
        File[] children = target.listFiles();
        // Stops with an error at the first file that cannot be removed. The directory's own delete
        // result is ignored.
        if (children != null) for (File item : children) if (!item.delete()) throw new IOException("Impossible d’effacer les fichiers locaux.");
        target.delete();
        // Clears the page positions of every account, not only the current one's keys.
        context.getSharedPreferences("pages", Context.MODE_PRIVATE).edit().clear().commit();
    }
    File guide() throws Exception {
        File result = new File(context.getFilesDir(), "guide.pdf");
        // The asset is copied out only once; later calls return the existing file.
        if (!result.isFile()) {
            try (InputStream input = context.getAssets().open("guide.pdf"); ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192]; int read;
                while ((read = input.read(buffer)) != -1) bytes.write(buffer, 0, read);
                write(result, bytes.toByteArray());
            }
        }
        return result;
    }
}
