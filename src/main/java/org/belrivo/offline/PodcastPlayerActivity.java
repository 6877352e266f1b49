/*
 * Plays one podcast either from a downloaded file or from an online audio or video endpoint, using
 * a VideoView with the platform media controls. onCreate first validates the source and closes the
 * screen on any problem. It then lays out the player, registers the prepared and error listeners,
 * and only after that sets the URI. The playback position is kept across pause and recreation and
 * applied in the prepared callback.
 */
package org.belrivo.offline;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import java.io.IOException;

import org.json.JSONObject;

public final class PodcastPlayerActivity extends AppActivity {
    private VideoView player;
    private int position = 0;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        current = "podcast-player";
        screen(getIntent().getStringExtra("title"));
        // The presence of offlineId, not its value, selects offline playback.
        boolean offline = getIntent().hasExtra("offlineId");
        boolean audio = getIntent().getBooleanExtra("audio", false);
        Uri uri;
        try {
            if (offline) {
                PodcastDownloads downloads = new PodcastDownloads(this, session);
                String locator = getIntent().getStringExtra("offlineId");
                JSONObject item = downloads.find(locator);
                // A download plays only when signed in and the stored item is found and ready;
                // otherwise the IOException closes the screen.
                if (!session.signedIn() || item == null || !downloads.ready(item)) throw new IOException();
                uri = Uri.fromFile(downloads.file(locator));
            } else {
                uri = Uri.parse(getIntent().getStringExtra("url"));
                String path = uri.getPath();
                // Online URLs must be https on the podcast host that serves the files, with no user info
                // and a path of the expected form: audio needs 36 characters of lowercase hex or
                // hyphens, video a slug of 1 to 80 characters.
                if (!"https".equals(uri.getScheme()) || !Uri.parse("https://podcasts.example").getHost().equals(uri.getHost())
                    || uri.getUserInfo() != null || path == null
                    || (audio ? !path.matches("/api/podcasts/[a-f0-9-]{36}/file")
                    : !path.matches("/api/podcast-videos/[a-z0-9-]{1,80}/file"))) throw new IOException();
            }
        } catch (Exception exception) {
            finish(); return;
        }

        player = new VideoView(this);
        MediaController controller = new MediaController(this);
        controller.setAnchorView(player);
        player.setMediaController(controller);
        PodcastVideoFrame videoFrame = audio ? null : new PodcastVideoFrame(this);
        // Audio gets a fixed 160 dp strip at full width; video sits in a frame that sets its own
        // height from the aspect ratio.
        if (audio) body.addView(player, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(160)));
        else {
            videoFrame.setBackgroundColor(Color.BLACK);
            videoFrame.addView(player, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
            body.addView(videoFrame, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        body.addView(paragraph(offline ? "Lecture hors ligne · aucun accès Internet nécessaire." : "Lecture en ligne · utilise les commandes pour mettre en pause ou avancer."));
        body.addView(button("Reprendre la lecture", () -> player.start()));
        body.addView(button("Mettre en pause", () -> player.pause()));

        player.setOnPreparedListener(mediaPlayer -> {
            // Only video has a frame, and its ratio comes from the decoded size.
            if (videoFrame != null) videoFrame.setVideoSize(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
            message.setText("");
            // Resumes from a saved position; 0 means start from the beginning.
            if (position > 0) player.seekTo(position);
            player.start();
        });
        player.setOnErrorListener((mediaPlayer, what, extra) -> {
            message.setText(offline
                ? "Lecture impossible. Vérifie que le fichier est complet et compatible avec ton téléphone."
                : "Lecture indisponible. Vérifie Internet puis reviens à la liste pour réessayer.");
            // Returning true marks the error as handled, so VideoView shows no dialog of its own.
            return true;
        });
        message.setText("Chargement du podcast…");
        // Read before setting the URI so the prepared callback sees the restored position.
        if (state != null) position = state.getInt("position", 0);
        if (audio) {
            java.util.Map<String, String> headers = new java.util.HashMap<>();
            // Only audio requests carry the bearer token from the intent; video streams and local
            // files are opened without headers.
            headers.put("Authorization", "Bearer " + getIntent().getStringExtra("token"));
            player.setVideoURI(uri, headers);
        } else {
            player.setVideoURI(uri);
        }
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        if (player != null) state.putInt("position", position);
        super.onSaveInstanceState(state);
    }
    /**
     * Keeps the position so a later prepare seeks back to it.
     */
    @Override protected void onPause() { if (player != null) { position = player.getCurrentPosition(); player.pause(); } super.onPause(); }
    @Override protected void onDestroy() { if (player != null) player.stopPlayback(); super.onDestroy(); }
    @Override protected void back() { finish(); }
}
