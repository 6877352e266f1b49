/*
 * Keeps a per-account list of video downloads handed to Android's DownloadManager as a JSON array
 * in the Library directory. The MP4 files go in a hashed-uid folder under the app's external
 * Movies directory. enqueue checks any existing record and the free space, starts a Wi-Fi-only
 * download whose destination matches file(id), then rewrites the list. ready combines a record
 * with DownloadManager's status and the file on disk. remove and eraseAccount cancel downloads in
 * DownloadManager before deleting files and records.
 */
package org.belrivo.offline;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/** registre applicatif privé des vidéos téléchargées. */
final class PodcastDownloads {
    final Context context;
    final Session session;
    final DownloadManager manager;

    PodcastDownloads(Context context, Session session) {
        // Keeps the application context rather than the caller's.
        this.context = context.getApplicationContext();
        this.session = session;
        manager = (DownloadManager) this.context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    File metadata() throws Exception {
        return new File(new Library(context, session).dir(), "video-downloads.json");
    }

    /**
     * A missing metadata file reads as an empty list.
     */
    JSONArray records() throws Exception {
        File file = metadata();
        return file.isFile()
                ? new JSONArray(Session.read(new FileInputStream(file)))
                : new JSONArray();
    }

    void save(JSONArray records) throws Exception {
        Library.write(metadata(), records.toString().getBytes(StandardCharsets.UTF_8));
    }

    File directory() throws Exception {
        File base = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        if (base == null) {
            throw new IOException("Stockage vidéo indisponible.");
        }
        // The hashed uid gives each account its own folder. enqueue builds the same relative path
        // for DownloadManager, so the two must stay in step.
        File directory = new File(base, Library.hash(session.uid()));
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Stockage vidéo indisponible.");
        }
        return directory;
    }

    File file(String id) throws Exception {
        // Only lowercase letters, digits and hyphens, 1 to 80 characters. "ep-12" maps to
        // ep-12.mp4, while "../x" is rejected because it contains dots and a slash.
        if (!id.matches("[a-z0-9-]{1,80}")) {
            throw new IOException("Vidéo invalide.");
        }
        return new File(directory(), id + ".mp4");
    }

    /**
     * Returns the first record with this id, or null.
     */
    JSONObject find(String id) throws Exception {
        JSONArray records = records();
        for (int index = 0; index < records.length(); index++) {
            if (id.equals(records.getJSONObject(index).optString("id"))) {
                return records.getJSONObject(index);
            }
        }
        return null;
    }

    /**
     * A missing row, an absent downloadId or a query error all map to STATUS_FAILED, so a vanished
     * download looks failed and enqueue will restart it.
     */
    int status(JSONObject item) {
        try (Cursor cursor = manager.query(new DownloadManager.Query()
                .setFilterById(item.getLong("downloadId")))) {
            return cursor != null && cursor.moveToFirst()
                    ? cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                    : DownloadManager.STATUS_FAILED;
        } catch (Exception error) {
            return DownloadManager.STATUS_FAILED;
        }
    }

    /**
     * Progress in bytes, with 0 for the same failure cases as status.
     */
    long bytes(JSONObject item) {
        try (Cursor cursor = manager.query(new DownloadManager.Query()
                .setFilterById(item.getLong("downloadId")))) {
            return cursor != null && cursor.moveToFirst()
                    ? cursor.getLong(cursor.getColumnIndexOrThrow(
                            DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                    : 0;
        } catch (Exception error) {
            return 0;
        }
    }

    /**
     * The file length must equal the recorded size exactly. A record with no positive size is
     * never ready.
     */
    boolean ready(JSONObject item) throws Exception {
        File destination = file(item.optString("id"));
        return status(item) == DownloadManager.STATUS_SUCCESSFUL
                && item.optLong("size") > 0
                && destination.isFile()
                && destination.length() == item.optLong("size");
    }

    void enqueue(JSONObject metadata, String url) throws Exception {
        String id = metadata.getString("id");
        JSONObject existing = find(id);
        // A ready, pending, running or paused download is left alone. A failed one, or one with a
        // wrong file size, falls through and is restarted.
        if (existing != null && (ready(existing)
                || status(existing) == DownloadManager.STATUS_PENDING
                || status(existing) == DownloadManager.STATUS_RUNNING
                || status(existing) == DownloadManager.STATUS_PAUSED)) {
            return;
        }
        File destination = file(id);
        long size = metadata.optLong("size");
        // Needs the video size plus 100 MiB. A 500 MiB video needs 600 MiB free, and a missing or
        // zero size is rejected.
        if (size <= 0 || destination.getParentFile().getUsableSpace() < size + 100L * 1024L * 1024L) {
            throw new IOException("Espace libre insuffisant pour cette vidéo.");
        }
        if (existing != null) {
            // Cancels the old DownloadManager entry before replacing its record.
            manager.remove(existing.optLong("downloadId"));
        }
        // Clears any leftover file at the destination before the new download starts.
        if (destination.exists() && !destination.delete()) {
            throw new IOException("Impossible de préparer le fichier vidéo.");
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                .setTitle(metadata.optString("title"))
                .setDescription("ATELIER NORD · lecture hors ligne dans l’application")
                .setMimeType("video/mp4")
                .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_MOVIES,
                        Library.hash(session.uid()) + "/" + id + ".mp4")
                .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI)
                .setAllowedOverMetered(false)
                .setAllowedOverRoaming(false)
                .setNotificationVisibility(
                        DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        long downloadId = manager.enqueue(request);
        // Rebuilds the list without this id and then appends the new record, leaving one record
        // for the id.
        JSONArray records = records();
        JSONArray next = new JSONArray();
        for (int index = 0; index < records.length(); index++) {
            if (!id.equals(records.getJSONObject(index).optString("id"))) {
                next.put(records.getJSONObject(index));
            }
        }
        next.put(new JSONObject()
                .put("id", id)
                .put("title", metadata.optString("title"))
                .put("series", metadata.optString("series"))
                .put("size", size)
                .put("downloadId", downloadId));
        try {
            save(next);
        } catch (Exception error) {
            // If the list cannot be saved, the new download is cancelled so it does not run
            // without a record.
            manager.remove(downloadId);
            throw error;
        }
    }

    /**
     * Drops every record with this id and cancels each of their downloads.
     */
    void remove(String id) throws Exception {
        JSONArray records = records();
        JSONArray next = new JSONArray();
        for (int index = 0; index < records.length(); index++) {
            JSONObject item = records.getJSONObject(index);
            if (id.equals(item.optString("id"))) {
                manager.remove(item.optLong("downloadId"));
            } else {
                next.put(item);
            }
        }
        file(id).delete();
        save(next);
    }

    /**
     * Cancels downloads first, then deletes the files, the folder and the metadata. If a file
     * cannot be deleted, it throws before the metadata is touched.
     */
    void eraseAccount() throws Exception {
        JSONArray records = records();
        for (int index = 0; index < records.length(); index++) {
            manager.remove(records.getJSONObject(index).optLong("downloadId"));
        }
        File directory = directory();
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (!file.delete()) {
                    throw new IOException("Impossible d’effacer une vidéo locale.");
                }
            }
        }
        directory.delete();
        metadata().delete();
    }
}
