/*
 * Presents a podcast catalog split into two rubrics, with online video and audio lists, paid
 * offline downloads and playback of finished local files. The catalog is read from a cached JSON
 * file at startup, then replaced by two API calls whose results also overwrite that cache. Every
 * state change ends in render(), which rebuilds the whole screen from the video and audio objects,
 * the download records and the connected flag. selectedSeries switches render between the rubric
 * list and one rubric's detail. A connectivity observer, a five-second poll while resumed and
 * onResume keep the screen current, and a purchase parks the item in pendingDownload so the store
 * result can start its download.
 */
package org.belrivo.offline;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import java.io.File;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PodcastsActivity extends AppActivity {
    // Network observer: re-renders and refreshes when connectivity changes.
    private ConnectionState connection;
    /**
     * PAYMENT_REQUEST tags the store activity so onActivityResult can recognise its result;
     * POLL_MS is the delay between re-renders while resumed, which lets download progress advance
     * on screen.
     */
    private static final int PAYMENT_REQUEST = 47, POLL_MS = 5000;
    /**
     * connected starts true but onCreate overwrites it from online() before the first render.
     */
    private PodcastDownloads downloads; private boolean connected = true;
    /**
     * After onCreate video and audio are never null, so render can call optBoolean and
     * optJSONArray on them directly; pendingDownload holds the item awaiting payment and is kept
     * across recreation through the saved state.
     */
    private JSONObject video = new JSONObject(), audio = new JSONObject(), pendingDownload;
    // Empty when the rubric list is shown, otherwise "rap" or "histoires".
    private String selectedSeries = "";

    /**
     * loaded becomes true only after a refresh completes, so onResume re-refreshes only once a
     * first load has happened; resumed gates the poll loop.
     */
    private boolean loaded = false, resumed = false;
    private final Handler poll = new Handler(Looper.getMainLooper());
    /**
     * The runnable reschedules itself only while resumed, so the loop ends after onPause; while
     * busy is set the render is skipped but the loop keeps ticking.
     */
    private final Runnable update = new Runnable() { public void run() {
        if (resumed) { if (!busy) render(); poll.postDelayed(this, POLL_MS); }
    } };

    @Override public void onCreate(Bundle state) {
        super.onCreate(state); current = "podcasts";
        // Any restored value other than the two rubric keys falls back to the rubric list, so
        // seriesTitle never receives an unknown value.
        if (state != null) { selectedSeries = state.getString("selectedSeries", ""); if (!selectedSeries.equals("rap") && !selectedSeries.equals("histoires")) selectedSeries = ""; }
        downloads = new PodcastDownloads(this,session);
        if (state != null) {
            // A missing or unparsable saved item is ignored and leaves pendingDownload null.
            try { pendingDownload = new JSONObject(state.getString("pendingDownload")); }
            catch (Exception ignored) {}
        }
        // Show the cached catalog until the next refresh.
        try {
            // This is the same file refresh writes, so an offline launch shows the last
            // successfully fetched catalog.
            File f = new File(new Library(this, session).dir(), "podcasts-catalog.json");
            // optJSONObject yields null when the cached file lacks a key; the next line replaces
            // that with an empty object.
            if (f.isFile()) { JSONObject c = new JSONObject(Session.read(new java.io.FileInputStream(f))); video = c.optJSONObject("video"); audio = c.optJSONObject("audio"); }
        } catch (Exception ignored) {}
        if (video == null) video = new JSONObject(); if (audio == null) audio = new JSONObject();
        // connected is set before the first render so an offline launch immediately shows only
        // local files.
        connected = online(); render();
        // On every connectivity change the screen is redrawn, and a refresh starts when the
        // network is back and no task is busy.
        connection = new ConnectionState(this, () -> {
            connected = online(); render();
            if (connected && !busy) refresh();
        });
        if (online()) refresh();
    }
    /**
     * Without a validated network no request is made; the screen just switches to offline mode.
     */
    private void refresh() { if (!online()) { connected=false; render(); return; }
        // A failing video request aborts the whole task and keeps the previous catalog, while an
        // audio failure is replaced by an object marked unavailable, which has no hasAccess, so
        // renderAudio draws nothing. The cache is written before the fields are assigned, so a
        // write failure also leaves the in-memory catalog unchanged.
        async("Actualisation des podcasts…", () -> { JSONObject v = api("/api/podcast-videos","GET",null); JSONObject a; try { a = api("/api/podcasts","GET",null); } catch (Exception e) { a = new JSONObject().put("unavailable",true); } File f = new File(new Library(this, session).dir(), "podcasts-catalog.json"); Library.write(f, new JSONObject().put("video", v).put("audio", a).toString().getBytes("UTF-8")); video = v; audio = a; }, () -> { loaded = true; render(); }); }
    // Without a known series field, a few ids go to "histoires" and everything else to "rap".
    private String series(JSONObject item) { if (item.optString("id").equals("doudou-masta")) return "histoires"; String value = item.optString("series"); if (value.equals("rap") || value.equals("histoires")) return value; String id = item.optString("id"); return id.equals("marc-donnadieu") || id.equals("pierre-chabert") ? "histoires" : "rap"; }
    /**
     * Any value other than "rap" gets the stories title.
     */
    private String seriesTitle(String value) { return value.equals("rap") ? "Le Rap pour les Nuls" : "Histoires inspirantes"; }
    /**
     * Counts items whose derived series matches; a null array or non-object entries add nothing.
     * For example, an item with series "rap" plus one with id "marc-donnadieu" and no series gives
     * 1 for each rubric.
     */
    private int count(JSONArray array, String value) { int count = 0; if (array != null) for (int index = 0; index < array.length(); index++) { JSONObject item = array.optJSONObject(index); if (item != null && value.equals(series(item))) count++; } return count; }
    private void choose(String value) { selectedSeries = value; render(); body.post(() -> { if (body.getParent() instanceof ScrollView) ((ScrollView) body.getParent()).scrollTo(0, 0); }); }

    private void render() {
        // The offset is read before screen() rebuilds the content, so a periodic re-render does
        // not jump back to the top; it is 0 when body is not yet inside a ScrollView.
        int scrollY = (body == null || !(body.getParent() instanceof ScrollView)) ? 0 : ((ScrollView) body.getParent()).getScrollY();
        screen(selectedSeries.isEmpty() ? "Mes podcasts" : seriesTitle(selectedSeries));
        body.addView(paragraph(selectedSeries.isEmpty() ? "Choisis une rubrique pour retrouver ses podcasts vidéo." : "Actualiser affiche les nouveaux épisodes. Les vidéos complètement téléchargées se lisent ici sans Internet."));
        if (connected) body.addView(button("Actualiser les podcasts", this::refresh));
        if (selectedSeries.isEmpty()) {
            if (!connected) body.addView(paragraph("Hors ligne · uniquement les vidéos complètement téléchargées."));
            // Shown only offline with no complete file in either rubric; the loop below then adds
            // no cards.
            if (!connected && readyCount("rap") + readyCount("histoires") == 0) body.addView(paragraph("Aucun podcast téléchargé sur ce téléphone. Connecte-toi à Internet pour en télécharger un."));
            // Online every rubric card appears, offline only rubrics with a complete file. Online
            // the download count covers all records of the rubric, finished or not, offline only
            // complete ones; the video count appears only with hasAccess. With 3 videos and 1
            // record the card reads "3 vidéos" then "1 téléchargement sur ce téléphone", plural
            // only above 1.
            for (String value : new String[]{"rap", "histoires"}) { String description = value.equals("rap") ? "Les artistes, les voix et les histoires du rap." : "Des parcours et des rencontres à découvrir."; int videos = count(video.optJSONArray("videos"), value); if (connected || readyCount(value) != 0) { if (connected && video.optBoolean("hasAccess")) description += "\n" + videos + " vidéo" + (videos > 1 ? "s" : ""); try { int downloaded = connected ? count(downloads.records(), value) : readyCount(value); if (downloaded > 0) description += "\n" + downloaded + " téléchargement" + (downloaded > 1 ? "s" : "") + " sur ce téléphone"; } catch (Exception ignored) {} card(seriesTitle(value), description, () -> choose(value)); } }
        } else {
            // A catalog without hasAccess, such as the empty one before any refresh, reads as
            // false here.
            if (connected && !video.optBoolean("hasAccess")) body.addView(paragraph("Actualise avec Internet pour vérifier tes droits et afficher les vidéos du site."));
            if (connected) renderVideos(selectedSeries);
            renderLocal(selectedSeries);
            // The audio section appears only online and only when at least one episode belongs to
            // this rubric.
            if (connected && count(audio.optJSONArray("episodes"), selectedSeries) > 0) renderAudio(selectedSeries);
        }

        // Restore the scroll position once the new content has been laid out.
        body.post(() -> {
            if (body.getParent() instanceof ScrollView) ((ScrollView) body.getParent()).scrollTo(0, scrollY);
        });
    }
    /**
     * Counts records of the rubric whose file is complete; a failure while reading records returns
     * the count reached so far.
     */
    private int readyCount(String value) { int count = 0; try { JSONArray records = downloads.records(); for (int index = 0; index < records.length(); index++) { JSONObject item = records.getJSONObject(index); if (value.equals(series(item)) && downloads.ready(item)) count++; } } catch (Exception ignored) {} return count; }

    /**
     * Checks the network at call time rather than reading the connected field.
     */
    @Override protected boolean offlineNavigation() { return !ConnectionState.online(this); }

    @Override protected void error(Exception exception) {
        // Host, timeout and refused-connection errors while no validated network exists switch the
        // screen to offline mode; any other exception, or these while online, goes to the base
        // handler.
        if (!online() && (exception instanceof UnknownHostException || exception instanceof SocketTimeoutException || exception instanceof ConnectException)) { connected = false; render(); return; }
        super.error(exception);
    }

    /**
     * Closing the observer and removing the poll stops both from calling render after destruction.
     */
    @Override protected void onDestroy() { if (connection != null) connection.close(); poll.removeCallbacks(update); super.onDestroy(); }

    private void renderLocal(String selectedSeries) {
        try {
            // started makes the section heading appear once, and only if at least one record is
            // shown.
            JSONArray records = downloads.records(); boolean started = false;
            for (int index = 0; index < records.length(); index++) {
                JSONObject record = records.getJSONObject(index);
                if (!selectedSeries.equals(series(record))) continue;
                boolean ready = downloads.ready(record);
                // Without Internet, only complete local files are shown.
                if (!connected && !ready) continue;
                if (!started) { body.addView(text("Mes vidéos hors ligne", 20)); started=true; }
                // Status precedence: ready first; a failed or successful manager status without a
                // ready file counts as incomplete; paused waits; otherwise a percentage of
                // downloaded bytes over the record size, with the size floored at 1 to avoid
                // dividing by zero. 750 000 000 of 1 500 000 000 bytes gives "50 % téléchargés".
                int state = downloads.status(record);
                String status = ready ? "Disponible hors ligne"
                    : state==DownloadManager.STATUS_FAILED || state==DownloadManager.STATUS_SUCCESSFUL ? "Téléchargement incomplet · réessaie sans repayer"
                    : state==DownloadManager.STATUS_PAUSED ? "En attente de Wi-Fi ou de reprise"
                    : String.format(Locale.FRANCE, "%.0f %% téléchargés", downloads.bytes(record)*100.0/Math.max(1,record.optLong("size")));
                LinearLayout row = card(record.optString("title"), status, null);
                // Retry is offered only in the failed or successful-but-not-ready states; running
                // or paused downloads get only the remove button.
                if (ready) row.addView(button("Lire hors ligne", () -> offline(record)));
                else if (state==DownloadManager.STATUS_FAILED || state==DownloadManager.STATUS_SUCCESSFUL)
                    row.addView(button("Réessayer le téléchargement", () -> download(record)));
                // Removal asks for confirmation, removes by id and redraws; failures go through
                // error().
                row.addView(button(ready ? "Retirer du téléphone" : "Annuler et retirer", () -> new AlertDialog.Builder(this).setMessage("Retirer cette vidéo du téléphone ? Ton achat reste associé à ton compte.").setNegativeButton("Annuler",null).setPositiveButton("Retirer",(d,w)->{ try { downloads.remove(record.optString("id")); render(); } catch (Exception exception) { error(exception); } }).show()));
            }
        } catch (Exception exception) { body.addView(paragraph("Impossible d’afficher les téléchargements locaux.")); }
    }

    private void renderVideos(String selectedSeries) {
        // Without hasAccess the whole video section, including its empty message, is left out.
        if (!video.optBoolean("hasAccess")) return; body.addView(text("Vidéos", 20)); JSONArray videos = video.optJSONArray("videos"); int shown=0;
        if (videos != null) for (int index=0; index<videos.length(); index++) {
            JSONObject item = videos.optJSONObject(index);
            // Items whose id is not 1 to 80 lowercase letters, digits or dashes are skipped,
            // because the id is placed into API paths.
            if (item == null || !item.optString("id").matches("[a-z0-9-]{1,80}") || !selectedSeries.equals(series(item))) continue;
            shown++; String status = item.optBoolean("ready") ? "Vidéo disponible" : "Import en attente";
            // Sizes are shown in decimal gigabytes with one decimal in the French format, so 1 500
            // 000 000 bytes reads "1,5 Go".
            LinearLayout row = card(item.optString("title"), status + " · " + String.format(Locale.FRANCE,"%.1f Go", item.optLong("size")/1_000_000_000.0), null);
            if (item.optBoolean("ready")) {
                row.addView(button("Regarder en ligne", () -> watch(item)));
                // The label distinguishes included, purchased and paid items, but the tap action
                // depends only on purchased: download when set, the store flow otherwise.
                row.addView(button(item.optBoolean("downloadIncluded") ? "Télécharger hors ligne · inclus" : item.optBoolean("purchased") ? "Télécharger pour lire hors ligne" : "Téléchargement personnel · 1 €", () -> { if (item.optBoolean("purchased")) download(item); else purchase(item); }));
                // Unpurchased items also get a button that runs the same store flow as purchase.
                if (!item.optBoolean("purchased")) row.addView(button("Vérifier un paiement déjà effectué", () -> verify(item)));
            }
        }
        if (shown==0) body.addView(paragraph("Aucune vidéo publiée dans cette rubrique pour le moment."));
    }

    private void renderAudio(String selectedSeries) {
        if (!audio.optBoolean("hasAccess")) return; body.addView(text("Audio",20)); JSONArray episodes = audio.optJSONArray("episodes"); int shown=0;
        if (episodes != null) for (int index=0; index<episodes.length(); index++) {
            JSONObject episode = episodes.optJSONObject(index);
            // Audio ids must be 36 characters of lowercase hex digits and dashes, the length of
            // textual UUIDs.
            if (episode == null || !episode.optString("id").matches("[a-f0-9-]{36}") || !selectedSeries.equals(series(episode))) continue;
            shown++; card(episode.optString("title"), episode.optString("description"), null).addView(button("Écouter en ligne", () -> listen(episode)));
        }
        if (shown==0) body.addView(paragraph("Aucun épisode audio publié dans cette rubrique pour le moment."));
    }
    private void offline(JSONObject item) {
        // A record that is not complete raises an IOException carrying a user message, routed to
        // error(); the player receives only the id.
        try { if (!downloads.ready(item)) throw new java.io.IOException("Le téléchargement doit être terminé avant la lecture hors ligne."); startActivity(new Intent(this, PodcastPlayerActivity.class).putExtra("title", item.optString("title")).putExtra("offlineId", item.optString("id"))); }
        catch (Exception exception) { error(exception); }
    }
    private String videoPath(JSONObject item) { return "/api/podcast-videos/" + item.optString("id"); }
    /**
     * Relative paths are resolved against the fixed podcast host; the result must use https, that
     * host, a path under /api/podcast-videos/ and no user info, or an IOException is thrown. A
     * leading "//" is excluded from relative handling because it would parse as a host.
     */
    private String signedUrl(String raw) throws java.io.IOException { Uri uri=Uri.parse(raw); if (raw.startsWith("/") && !raw.startsWith("//")) uri=Uri.parse("https://podcasts.example"+raw); if (!"https".equals(uri.getScheme()) || !Uri.parse("https://podcasts.example").getHost().equals(uri.getHost()) || !uri.getPath().startsWith("/api/podcast-videos/") || uri.getUserInfo()!=null) throw new java.io.IOException("Lien de lecture invalide."); return uri.toString(); }
    /**
     * One-element arrays carry the URL from the task lambda to the completion lambda, since
     * captured locals must be effectively final.
     */
    private void watch(JSONObject item) { String[] url=new String[]{""}; async("Préparation de la vidéo…",()->url[0]=signedUrl(api(videoPath(item)+"/session","POST",null).getString("url")),()->startActivity(new Intent(this,PodcastPlayerActivity.class).putExtra("title",item.optString("title")).putExtra("url",url[0]))); }
    /**
     * The token is read after session.ensure() inside the task and passed with the audio file URL
     * built from the episode id.
     */
    private void listen(JSONObject item) { String[] token=new String[]{""}; async("Préparation du podcast…",()->{session.ensure(); token[0]=session.token; },()->startActivity(new Intent(this,PodcastPlayerActivity.class).putExtra("title",item.optString("title")).putExtra("url","https://podcasts.example/api/podcasts/"+item.optString("id")+"/file").putExtra("audio",true).putExtra("token",token[0]))); }
    /**
     * The user confirms first; only then is a download session requested with download=1, its URL
     * checked and enqueued, and render shows the new record.
     */
    private void download(JSONObject item) { new AlertDialog.Builder(this).setTitle("Télécharger pour lire hors ligne ?").setMessage("Fichier de "+String.format(Locale.FRANCE,"%.1f Go",item.optLong("size")/1_000_000_000.0)+". Le téléchargement se poursuit en arrière-plan sur une connexion Wi-Fi non limitée. Une fois terminé, la vidéo sera automatiquement accessible dans Mes vidéos hors ligne.").setNegativeButton("Annuler",null).setPositiveButton("Télécharger",(dialog,which)->async("Préparation du téléchargement…",()->{ String url=signedUrl(api(videoPath(item)+"/session?download=1","POST",null).getString("url")); downloads.enqueue(item,url); },()->{ render(); Toast.makeText(this,"Téléchargement ajouté · suivi dans Mes vidéos hors ligne",Toast.LENGTH_LONG).show(); })).show(); }
    /**
     * pendingDownload must be set before the store starts, because the result arrives later in
     * onActivityResult, possibly after recreation.
     */
    private void purchase(JSONObject item) { pendingDownload=item; StorePayments.start(this,"podcast",item.optString("id"),item.optString("title"),PAYMENT_REQUEST); }
    private void verify(JSONObject item) { purchase(item); }
    /**
     * Both INTERNET and VALIDATED are required, so a network without working access counts as
     * offline; with no active network the capabilities are null and the result is false.
     */
    private boolean online() { ConnectivityManager manager=(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE); NetworkCapabilities caps=manager.getNetworkCapabilities(manager.getActiveNetwork()); return caps!=null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED); }
    /**
     * Marks only this item object, so the download path accepts it before the next refresh brings
     * the server's flag.
     */
    private void markPurchased(JSONObject item) { try { item.put("purchased",true); } catch (Exception ignored) {} }
    /**
     * Removing first prevents a second poll loop on repeated resumes; the refresh happens only
     * after a first load completed.
     */
    @Override protected void onResume() { super.onResume(); resumed=true; poll.removeCallbacks(update); poll.postDelayed(update,POLL_MS); if (loaded && !busy && online()) refresh(); }
    @Override protected void onPause() { resumed=false; poll.removeCallbacks(update); super.onPause(); }

    /**
     * Both values are read back in onCreate.
     */
    @Override protected void onSaveInstanceState(Bundle state) { super.onSaveInstanceState(state); state.putString("selectedSeries", selectedSeries); if (pendingDownload != null) state.putString("pendingDownload", pendingDownload.toString()); }
    /**
     * Only a successful result for this request with a pending item starts the download; clearing
     * pendingDownload first means a repeated result cannot start it twice.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) { super.onActivityResult(request,result,data); if (request == PAYMENT_REQUEST && result == RESULT_OK && pendingDownload != null) { JSONObject item=pendingDownload; pendingDownload=null; markPurchased(item); download(item); } }

    /**
     * Back first leaves a rubric for the list, and finishes the activity only from the list.
     */
    @Override protected void back() { if (!selectedSeries.isEmpty()) { selectedSeries = ""; render(); } else finish(); }
}
