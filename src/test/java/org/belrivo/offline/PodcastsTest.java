/*
 * Robolectric tests of the podcasts list and of the player it starts. They cover rubrics and
 * episodes, online video and audio, store-gated offline downloads, and playing and removing
 * downloads offline. Store steps reuse MagazineDownloadTest.storeRequest and returnResult. A
 * confirmation dialog follows each store result, and confirm accepts it. finishDownload completes
 * the single queued DownloadManager request so the screen sees a finished file. PodcastDownloads
 * records for the session show what is queued and what has been removed.
 */
package org.belrivo.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.widget.VideoView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.belrivo.stubs.AssociationServer;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PodcastsTest {
    static PodcastsActivity podcasts() { return Host.launch(PodcastsActivity.class, new Intent(Host.context(), PodcastsActivity.class)); }

    /** The refreshed podcasts screen, in the rap rubric. */
    static PodcastsActivity rapRubric() {
        // Waiting for "3 vidéos" ensures the refreshed list is displayed before the rubric is
        // clicked.
        PodcastsActivity activity = podcasts();
        Host.await(activity, "3 vidéos");
        Host.click(activity, "Le Rap pour les Nuls");
        return activity;
    }

    static PodcastPlayerActivity player(Intent intent) { return Host.launch(PodcastPlayerActivity.class, intent); }

    /**
     * Waits until a dialog is showing, presses its positive button, then runs pending main-looper
     * work, so the confirmed action's follow-up is visible when this returns.
     */
    static void confirm() {
        Host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    /** Plays DownloadManager's part for its only request: fetches the file and reports success. */
    static File finishDownload() throws Exception {
        DownloadManager manager = Host.context().getSystemService(DownloadManager.class);
        // The request is read only once exactly one is queued, so getRequest(0) is the app's
        // request.
        Host.until(() -> shadowOf(manager).getRequestCount() == 1);
        ShadowDownloadManager.ShadowRequest request = Shadow.extract(shadowOf(manager).getRequest(0));
        File destination = new File(request.getDestination().getPath());
        try (InputStream input = new URL(request.getUri().toString()).openStream()) {
            // The content at the request's own URI is copied to its destination, replacing any
            // earlier file.
            Files.copy(input, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // Status successful with total and received sizes both equal to the file length is how a
        // completed download reads when queried. Advancing the main looper by five seconds lets
        // any delayed status check of the app run.
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        request.setTotalSize(destination.length());
        request.setBytesSoFar(destination.length());
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        return destination;
    }

    /**
     * The test lists rubric counts and one rubric's episodes, only one of which has an online
     * video. The watch and listen intents must open in the player, and the player must refuse URLs
     * on other hosts or paths.
     */
    @Test public void rubricsListVideosAndAudioAndThePlayerTakesOnlyThePodcastHost() throws Exception {
        Host.start(true);
        Session session = Host.signIn(Host.INCLUDED);
        PodcastsActivity activity = podcasts();
        Host.await(activity, "3 vidéos");
        assertTrue(Host.shows(activity, "Le Rap pour les Nuls"));
        assertTrue(Host.shows(activity, "Histoires inspirantes"));
        assertTrue(Host.shows(activity, "1 vidéo"));
        Host.click(activity, "Le Rap pour les Nuls");
        assertTrue(Host.shows(activity, "Aux origines du rap"));
        assertTrue(Host.shows(activity, "Import en attente"));
        assertTrue(Host.shows(activity, "Les premiers micros"));
        assertFalse(Host.shows(activity, "Une vie d’atelier"));

        Host.click(activity, "Regarder en ligne");
        Host.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent watch = shadowOf(activity).getNextStartedActivity();
        // The video URL carries a signature query. The audio URL has none, and the session token
        // travels in the "token" extra instead.
        assertTrue(watch.getStringExtra("url").startsWith("https://podcasts.example/api/podcast-videos/rap-origines/file?signature="));
        PodcastPlayerActivity video = player(watch);
        assertFalse(video.isFinishing());
        // The player passes the URL from the intent unchanged to its VideoView.
        assertEquals(watch.getStringExtra("url"), shadowOf(video(video)).getVideoURIString());

        Host.click(activity, "Écouter en ligne");
        Host.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent listen = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://podcasts.example/api/podcasts/e0a1b2c3-0000-4000-8000-000000000001/file", listen.getStringExtra("url"));
        assertTrue(listen.getBooleanExtra("audio", false));
        assertEquals(session.token, listen.getStringExtra("token"));
        assertFalse(player(listen).isFinishing());

        // Copies of the watch intent differ only in URL. A shop host, or a path under /api/autre
        // on the podcast host, makes the player finish at once.
        assertTrue(player(new Intent(watch).putExtra("url", "https://shop.example/api/podcast-videos/rap-origines/file")).isFinishing());
        assertTrue(player(new Intent(watch).putExtra("url", "https://podcasts.example/api/autre/rap-origines/file")).isFinishing());
    }

    /** The player's VideoView, inside the frame that opens its body. */
    static VideoView video(PodcastPlayerActivity player) {
        // A ClassCastException here means the player's layout order changed.
        return (VideoView) ((android.view.ViewGroup) player.body.getChildAt(0)).getChildAt(0);
    }

    /**
     * In audio mode the VideoView is the body's direct first child, not wrapped in a frame as for
     * video.
     */
    @Test public void thePlayerRecreatedAfterStoppingResumesWhereItWas() {
        Intent listen = new Intent(Host.context(), PodcastPlayerActivity.class).putExtra("audio", true)
            .putExtra("url", "https://podcasts.example/api/podcasts/e0a1b2c3-0000-4000-8000-000000000001/file");
        ActivityController<PodcastPlayerActivity> first = Robolectric.buildActivity(PodcastPlayerActivity.class, listen).setup();
        VideoView audio = (VideoView) first.get().body.getChildAt(0);
        // The prepared listener is called by hand because no media is actually prepared under the
        // shadow. Seeking to 42000 ms sets the position to be restored.
        shadowOf(audio).getOnPreparedListener().onPrepared(null);
        audio.seekTo(42000);
        first.pause().stop();
        // The system's part: the surface goes with the stopped screen, and VideoView's released player reads 0.
        ReflectionHelpers.setField(Shadow.extract(audio), "currentPosition", 0);
        // The position was reset to 0 before saving. Getting 42000 back proves the activity
        // recorded it at pause or stop, not when the state was saved.
        Bundle saved = new Bundle();
        first.saveInstanceState(saved).destroy();
        PodcastPlayerActivity second = Robolectric.buildActivity(PodcastPlayerActivity.class, listen).setup(saved).get();
        VideoView again = (VideoView) second.body.getChildAt(0);
        // Preparing the new player's VideoView is what applies the restored position.
        shadowOf(again).getOnPreparedListener().onPrepared(null);
        assertEquals(42000, again.getCurrentPosition());
    }

    /**
     * An included video still goes through PlayPurchaseActivity, and its result returns to the
     * list before the confirmation dialog appears. Confirming queues exactly one DownloadManager
     * request and writes a record before any bytes arrive. After the download completes, the file
     * plays offline. Offline, the list hides rubrics without downloads, and removal deletes both
     * the file and the record.
     */
    @Test public void anIncludedVideoGoesThroughTheStoreDownloadsPlaysOfflineAndIsRemoved() throws Exception {
        Host.start(true);
        Session session = Host.signIn(Host.INCLUDED);
        PodcastsActivity activity = rapRubric();
        Host.click(activity, "Télécharger hors ligne · inclus");
        Intent request = MagazineDownloadTest.storeRequest(activity, 47);
        MagazineDownloadTest.returnResult(activity, request, Host.launch(PlayPurchaseActivity.class, request));
        confirm();
        DownloadManager manager = Host.context().getSystemService(DownloadManager.class);
        Host.until(() -> shadowOf(manager).getRequestCount() == 1);
        ShadowDownloadManager.ShadowRequest queued = Shadow.extract(shadowOf(manager).getRequest(0));
        File movies = Host.context().getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        // The destination folder is Library.hash of the account key, which gives each account its
        // own folder in the movies directory; the file name is the episode id plus ".mp4".
        assertEquals(new File(movies, Library.hash("member-ines") + "/rap-origines.mp4").getPath(), queued.getDestination().getPath());
        JSONArray records = new PodcastDownloads(Host.context(), session).records();
        assertEquals("rap-origines", records.getJSONObject(0).getString("id"));

        File file = finishDownload();
        assertTrue(Host.shows(activity, "Disponible hors ligne"));
        Host.click(activity, "Lire hors ligne");
        PodcastPlayerActivity offline = player(shadowOf(activity).getNextStartedActivity());
        assertFalse(offline.isFinishing());
        // Offline playback uses a file URI on the downloaded file rather than the signed URL.
        assertEquals(android.net.Uri.fromFile(file).toString(), shadowOf(video(offline)).getVideoURIString());

        Host.start(false);
        PodcastsActivity away = podcasts();
        assertTrue(Host.shows(away, "Hors ligne · uniquement les vidéos complètement téléchargées."));
        assertFalse(Host.shows(away, "Histoires inspirantes"));
        Host.click(away, "Le Rap pour les Nuls");
        assertTrue(Host.shows(away, "Aux origines du rap"));
        assertFalse(Host.shows(away, "Regarder en ligne"));
        // Removal confirmed while offline deletes the file and empties the session's records.
        Host.click(away, "Retirer du téléphone");
        confirm();
        assertFalse(file.exists());
        assertEquals(0, new PodcastDownloads(Host.context(), session).records().length());
    }

    /**
     * Opening the store for an unbought video shows the price but starts nothing: there is no
     * dialog and no record. Only after a purchase for this account is restored and the store's
     * result is returned does confirming create the "rap-freestyle" record.
     */
    @Test public void aVideoNotBoughtDownloadsOnlyAfterTheStoresOkResult() throws Exception {
        Host.start(true);
        Session session = Host.signIn(Host.INCLUDED);
        PodcastsActivity activity = rapRubric();
        Host.click(activity, "Téléchargement personnel · 1 €");
        Intent request = MagazineDownloadTest.storeRequest(activity, 47);
        PlayPurchaseActivity store = Host.launch(PlayPurchaseActivity.class, request);
        Host.await(store, "Acheter · 1,00 €");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, new PodcastDownloads(Host.context(), session).records().length());

        // The server learns the purchase token, and the billing client's owned list gains a
        // purchased "podcast_offline_rap_freestyle" tied to the account's Play identity, so
        // restoring finds it.
        AssociationServer.playPurchase("token-freestyle");
        BillingClient.OWNED.add(new Purchase("podcast_offline_rap_freestyle", "token-freestyle",
            Purchase.PurchaseState.PURCHASED, AssociationServer.playAccount("member-ines")));
        Host.click(store, "Restaurer mes achats Google Play");
        MagazineDownloadTest.returnResult(activity, request, store);
        confirm();
        // Exceptions from find count as not ready, so the wait keeps polling instead of failing.
        Host.until(() -> { try { return new PodcastDownloads(Host.context(), session).find("rap-freestyle") != null; } catch (Exception e) { return false; } });
    }

    /**
     * Offline with no downloads, the screen says so and lists no rubric.
     */
    @Test public void offlineWithoutDownloadsSaysSo() throws Exception {
        Host.start(false);
        Host.signIn(Host.INCLUDED);
        PodcastsActivity activity = podcasts();
        assertTrue(Host.shows(activity, "Aucun podcast téléchargé sur ce téléphone. Connecte-toi à Internet pour en télécharger un."));
        assertFalse(Host.shows(activity, "Le Rap pour les Nuls"));
    }
}
