/*
 * Base of the member screens, built like MainActivity's library screen: screen() lays out a root
 * with the title at index 0, body inside a ScrollView at index 1 and the message line below it.
 * async runs one step at a time on a single background thread while busy is set, then calls done
 * on the UI thread, or error with the failure. The back key goes to back().
 */
package org.belrivo.offline;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public abstract class AppActivity extends Activity {
    private final ExecutorService jobs = Executors.newSingleThreadExecutor();
    Session session;
    LinearLayout root;
    LinearLayout body;
    TextView message;
    // Names the screen that is shown.
    String current = "";
    boolean busy = false;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        session = new Session(this);
    }

    int dp(int value) { return (int) (value * getResources().getDisplayMetrics().density); }
    int bg() { return Color.parseColor("#0B1119"); }
    int fg() { return Color.parseColor("#FFC044"); }
    int accent() { return Color.parseColor("#BDCFDD"); }

    void screen(String title) {
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(20), dp(12), dp(20), dp(12));
        root.setBackgroundColor(bg());
        // Pads by the system bars and display cutout on top of the base padding, as MainActivity.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= 30) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                view.setPadding(dp(20) + bars.left, dp(12) + bars.top, dp(20) + bars.right, dp(12) + bars.bottom);
            } else {
                view.setPadding(dp(20) + insets.getSystemWindowInsetLeft(), dp(12) + insets.getSystemWindowInsetTop(),
                    dp(20) + insets.getSystemWindowInsetRight(), dp(12) + insets.getSystemWindowInsetBottom());
            }
            return insets;
        });
        root.addView(text(title, 24));
        ScrollView scroll = new ScrollView(this);
        body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(body);
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        message = text("", 15);
        root.addView(message);
        setContentView(root);
        root.requestApplyInsets();
    }

    TextView text(String value, int size) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(fg());
        view.setPadding(0, dp(5), 0, dp(7));
        return view;
    }

    TextView paragraph(String value) { return text(value, 16); }

    Button button(String label, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * Adds a card to body and returns it so callers can add buttons; a null action leaves the card
     * itself inert.
     */
    LinearLayout card(String title, String description, Runnable action) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(14), dp(10), dp(14), dp(10));
        card.setBackgroundColor(Color.parseColor("#14283C"));
        card.addView(text(title, 18));
        card.addView(text(description, 13));
        if (action != null) card.setOnClickListener(view -> action.run());
        LinearLayout.LayoutParams spacing = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        spacing.bottomMargin = dp(12);
        body.addView(card, spacing);
        return card;
    }

    void async(String waiting, MainActivity.Work step, Runnable done) {
        busy = true;
        message.setText(waiting);
        jobs.execute(() -> {
            try {
                step.run();
                runOnUiThread(() -> {
                    busy = false;
                    if (isDestroyed()) return;
                    message.setText("");
                    done.run();
                });
            } catch (Exception exception) {
                runOnUiThread(() -> {
                    busy = false;
                    if (isDestroyed()) return;
                    message.setText("");
                    error(exception);
                });
            }
        });
    }

    JSONObject api(String route, String method, JSONObject body) throws Exception {
        session.ensure();
        return session.json("https://shop.example" + route, method, body == null ? null : body.toString(), true);
    }

    protected void error(Exception exception) {
        // The same wording rules as MainActivity.error.
        String text = exception instanceof UnknownHostException || exception instanceof SocketTimeoutException
            ? "Connexion indisponible. Réessaie avec Internet." : exception.getMessage();
        if (text == null || text.length() > 300 || text.contains("JSONObject") || text.contains("SSL") || text.contains("java.")) {
            text = "Cette opération n’a pas abouti. Vérifie Internet et réessaie.";
        }
        new AlertDialog.Builder(this).setTitle("Impossible de terminer").setMessage(text).setPositiveButton("OK", null).show();
    }

    protected void back() { finish(); }

    // Whether the screen reads as offline; the base screens need the network.
    protected boolean offlineNavigation() { return false; }

    void web(String title, String path) {
        startActivity(new Intent(this, WebContentActivity.class).putExtra("title", title).putExtra("path", path));
    }

    @Override public void onBackPressed() {
        if (busy) {
            Toast.makeText(this, "Patiente jusqu’à la fin de l’opération", Toast.LENGTH_SHORT).show();
            return;
        }
        back();
    }

    @Override protected void onDestroy() {
        jobs.shutdown();
        super.onDestroy();
    }
}
