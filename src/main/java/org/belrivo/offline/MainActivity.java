/*
 * Shows the user's magazine library, lets them search, filter, download, remove and open titles,
 * and switches between a library screen, a login screen and a waiting screen by rebuilding the
 * whole view tree each time. Network and file work runs one job at a time on a single background
 * executor, and results come back through runOnUiThread. The flags busy and showingLogin record
 * which screen is up, so connectivity callbacks, catalog refreshes and onResume leave the waiting
 * or login screen in place. The books list, search text and saved-only filter are shared by every
 * rebuild of the list.
 */
package org.belrivo.offline;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends Activity {
    /**
     * A background step that may throw; work() runs it off the UI thread and turns any exception
     * into an error dialog.
     */
    interface Work {
        void run() throws Exception;
    }

    private Session session;
    private Library library;
    private ConnectionState connection;
    private boolean connected = true;
    private boolean catalogRefreshing = false;
    /**
     * Incremented by every list() rebuild; a cover load only applies its bitmap if this value
     * still matches the one it started with.
     */
    private int coverGeneration = 0;
    /**
     * A single thread, so catalog refreshes, downloads, logins and cover loads run strictly one
     * after another in submission order.
     */
    private final ExecutorService jobs = Executors.newSingleThreadExecutor();
    private List<Book> books = new ArrayList<>();
    private String search = "";
    private boolean savedOnly = false;
    private boolean busy = false;
    private boolean showingLogin = false;
    private LinearLayout root;
    private LinearLayout rows;
    private TextView status;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        session = new Session(this);
        library = new Library(this, session);
        // Removes the temporary copy that readOnline() writes, so a file from an earlier run is
        // never shown as the current title.
        new File(getFilesDir(), "online-magazine.pdf").delete();
        if (saved != null) {
            search = saved.getString("search", "");
            savedOnly = saved.getBoolean("saved");
        }
        // Any failure while reading the catalog leaves books empty, and the list shows its
        // empty-state message.
        try {
            books = library.catalog();
        } catch (Exception ignored) {}
        connected = ConnectionState.online(this);
        home();
        // The callback re-reads connectivity but does not redraw while the waiting or login screen
        // is shown, so a network change can't discard a running operation's screen or half-typed
        // credentials.
        connection = new ConnectionState(this, () -> {
            connected = ConnectionState.online(this);
            if (busy || showingLogin) return;
            home();
            if (connected && session.signedIn()) refreshCatalog();
        });
        // The first background refresh only starts when online and signed in; otherwise the
        // catalog from library.catalog() is all that is shown.
        if (connected && session.signedIn()) refreshCatalog();
    }

    @Override protected void onSaveInstanceState(Bundle saved) {
        super.onSaveInstanceState(saved);
        saved.putString("search", search);
        saved.putBoolean("saved", savedOnly);
    }

    /**
     * Converts density-independent pixels to pixels, truncating; for example with density 2.75,
     * dp(20) is 55.
     */
    int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    void base() {
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(20), dp(12), dp(20), dp(12));
        root.setBackgroundColor(Color.parseColor("#0B1119"));
        // Each screen pads its root by the system bars and display cutout on top of the base
        // padding, so content stays clear of them; API 30 and later uses the typed Insets, and
        // older versions use the per-side getters.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= 30) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                view.setPadding(
                    dp(20) + bars.left,
                    dp(12) + bars.top,
                    dp(20) + bars.right,
                    dp(12) + bars.bottom
                );
            } else {
                view.setPadding(
                    dp(20) + insets.getSystemWindowInsetLeft(),
                    dp(12) + insets.getSystemWindowInsetTop(),
                    dp(20) + insets.getSystemWindowInsetRight(),
                    dp(12) + insets.getSystemWindowInsetBottom()
                );
            }
            return insets;
        });
        setContentView(root);
        // Requests a fresh inset pass, since the new root would otherwise wait for the next inset
        // change before getting its padding.
        root.requestApplyInsets();
    }

    TextView text(String value, int size) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(Color.parseColor("#FFC044"));
        view.setPadding(0, dp(5), 0, dp(7));
        return view;
    }

    Button button(String label, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    void online(String path) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://magazine.example" + path)));
    }

    /**
     * Returns quietly once the activity is destroyed, because background callbacks may still call
     * this afterwards.
     */
    void home() {
        if (isDestroyed()) return;
        showingLogin = false;
        base();
        root.addView(text("Mes magazines", 26));
        root.addView(text("Les titres conservés restent lisibles sans Internet", 17));
        status = text(session.signedIn()
            ? "Compte : " + session.email()
            : "Connecte-toi pour conserver les titres de ton compte.", 13);
        root.addView(status);
        LinearLayout actions = new LinearLayout(this);
        // Only added when connected: signed-in users get a full refresh, and others are sent to
        // the login screen.
        if (connected) actions.addView(button(session.signedIn() ? "Actualiser" : "Se connecter", () -> {
            if (session.signedIn()) refresh(); else loginScreen();
        }), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        actions.addView(button("← Mon espace", () -> finish()), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        root.addView(actions);
        EditText query = new EditText(this);
        query.setSingleLine(true);
        query.setTextColor(Color.parseColor("#FFC044"));
        query.setHintTextColor(Color.parseColor("#BDCFDD"));
        query.setHint("Chercher un titre ou un auteur");
        // The saved query is filled in before the listener is attached, so restoring it doesn't
        // trigger list() while rows still points to the previous screen's container.
        query.setText(search);
        root.addView(query);
        query.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                search = s.toString();
                list();
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        CheckBox onlyAvailable = new CheckBox(this);
        onlyAvailable.setTextColor(Color.parseColor("#FFC044"));
        onlyAvailable.setText("Titres disponibles hors connexion uniquement");
        onlyAvailable.setChecked(savedOnly);
        onlyAvailable.setOnCheckedChangeListener((view, checked) -> {
            savedOnly = checked;
            list();
        });
        // The checkbox is left out offline, where list() already keeps only saved titles whatever
        // savedOnly holds.
        if (connected) root.addView(onlyAvailable);
        root.addView(button("Guide : essayer la lecture hors connexion", () -> {
            try {
                open(library.guide().getPath(), "guide", "Guide de prise en main");
            } catch (Exception exception) {
                error(exception);
            }
        }));
        ScrollView scroll = new ScrollView(this);
        rows = new LinearLayout(this);
        rows.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(rows);
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        list();
    }

    /**
     * Rebuilds every card from books, the search text and the saved-only filter; it does nothing
     * before the first home() has created rows.
     */
    void list() {
        if (rows == null) return;
        final int generation = ++coverGeneration;
        rows.removeAllViews();
        int shown = 0;
        for (final Book book : books) {
            boolean saved;
            try {
                // A title only counts as saved when someone is signed in and its file exists; any
                // exception from library.file() counts as not saved.
                saved = session.signedIn() && library.file(book).isFile();
            } catch (Exception exception) {
                saved = false;
            }
            String filter = search.toLowerCase(Locale.ROOT);
            // Reads as (savedOnly || !connected) ? !saved : false. Unsaved titles are skipped when
            // the filter is on or the device is offline; when online without the filter, nothing
            // is skipped here.
            if (savedOnly || !connected ? !saved : false) continue;
            // A case-insensitive substring match on title and author joined by a space; for
            // example the search "dup" matches the author "Dupont", and an empty search matches
            // everything.
            if (!(book.title + " " + book.author).toLowerCase(Locale.ROOT).contains(filter)) continue;
            shown++;
            LinearLayout card = new LinearLayout(this);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(dp(14), dp(10), dp(14), dp(10));
            card.setBackgroundColor(Color.parseColor("#14283C"));
            LinearLayout.LayoutParams spacing = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            spacing.bottomMargin = dp(12);
            rows.addView(card, spacing);
            addCover(card, book, generation);
            card.addView(text(book.title, 18));
            card.addView(text(book.author + (saved ? "\nDisponible hors connexion" : ""), 13));
            boolean stored = saved;
            // The label follows the first matching case: a saved title offers reading, and
            // otherwise the book's downloadIncluded and purchased flags pick the wording before
            // the priced fallback.
            String download = saved
                ? "Lire · reprendre"
                : book.downloadIncluded ? "Télécharger hors ligne · inclus"
                : book.purchased ? "Télécharger hors ligne · déjà acheté"
                : "Télécharger hors ligne · 1 €";
            card.addView(button(download, () -> {
                // Reading a saved title works without an account, but starting a download while
                // signed out sends the user to the login screen instead.
                if (!stored && !session.signedIn()) {
                    loginScreen();
                    return;
                }
                try {
                    // A saved title opens straight in the reader; otherwise the book goes to
                    // MagazineDownloadActivity as a JSON string extra.
                    if (stored) open(library.file(book).getPath(), book.id, book.title);
                    else startActivity(new Intent(MainActivity.this, MagazineDownloadActivity.class)
                        .putExtra("book", book.json().toString()));
                } catch (Exception exception) {
                    error(exception);
                }
            }));
            if (connected) {
                card.addView(button("Lire en ligne", () -> readOnline(book)));
            }
            LinearLayout secondary = new LinearLayout(this);
            secondary.addView(button("À propos", () -> new AlertDialog.Builder(this)
                .setTitle(book.title)
                .setMessage(book.credit + "\n\n" + book.license + "\n\n" + book.note)
                .setPositiveButton("Fermer", null)
                .show()));
            // Removal is offered only for saved titles. After library.erase() the list is rebuilt,
            // so the card loses its offline label and falls back to a download label.
            if (saved) secondary.addView(button("Retirer du téléphone", () -> new AlertDialog.Builder(this)
                .setMessage("Retirer ce titre du téléphone ?")
                .setNegativeButton("Annuler", null)
                .setPositiveButton("Retirer", (dialog, ignored) -> {
                    try {
                        library.erase(book);
                        list();
                    } catch (Exception exception) {
                        error(exception);
                    }
                }).show()));
            card.addView(secondary);
        }
        // The hint depends on why nothing appears: the saved-only view or offline mode, or an
        // online list that is empty or filtered to nothing.
        if (shown == 0) rows.addView(text(savedOnly || !connected
            ? "Aucun titre conservé. Avec Internet, télécharge un titre pour le lire hors ligne."
            : "Connecte-toi puis actualise pour afficher les magazines accessibles avec ton compte.", 16));
    }

    /**
     * Lays out a fixed 260 dp frame with a text backdrop showing the issue number from
     * MagazineCovers.number(), then loads the bitmap in the background and places it over the
     * backdrop.
     */
    void addCover(LinearLayout card, Book book, int generation) {
        String number = MagazineCovers.number(book);
        FrameLayout frame = new FrameLayout(this);
        card.addView(frame, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(260)));
        TextView backdrop = text(number.isEmpty()
            ? "LE MAG" : "LE MAG · N° " + number, 22);
        backdrop.setGravity(Gravity.CENTER);
        frame.addView(backdrop, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setContentDescription("Couverture de " + book.title
            + (number.isEmpty() ? "" : " · numéro " + number));
        frame.addView(image, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        jobs.execute(() -> {
            final Bitmap cover = MagazineCovers.load(
                MainActivity.this, number, dp(260));
            // A null bitmap leaves the text backdrop as the cover.
            if (cover == null) return;
            runOnUiThread(() -> {
                // Skip covers loaded for a list that has since been rebuilt
                if (isDestroyed() || generation != coverGeneration) return;
                image.setImageBitmap(cover);
                backdrop.setVisibility(View.GONE);
            });
        });
    }

    /**
     * The id is prefixed with the account uid, so the same book id gets a separate reader id for
     * each account.
     */
    void open(String path, String id, String title) {
        startActivity(new Intent(this, ReaderActivity.class)
            .putExtra("path", path)
            .putExtra("id", session.uid() + ":" + id)
            .putExtra("title", title));
    }

    /**
     * Sets busy before building the screen. Connectivity callbacks, refreshCatalog(), onResume and
     * the back button all check busy and leave this screen alone until work() clears it.
     */
    void waiting(String message) {
        busy = true;
        base();
        root.addView(text(message, 22));
        root.addView(new ProgressBar(this));
        status = text("Merci de patienter…", 15);
        root.addView(status);
    }

    /**
     * Shows the waiting screen, runs step in the background, then clears busy on the UI thread in
     * either outcome. On success it calls done unless the activity is gone; on failure it returns
     * to the library before showing the error.
     */
    void work(String message, Work step, Runnable done) {
        waiting(message);
        jobs.execute(() -> {
            try {
                step.run();
                runOnUiThread(() -> {
                    busy = false;
                    if (!isDestroyed()) done.run();
                });
            } catch (Exception exception) {
                runOnUiThread(() -> {
                    busy = false;
                    if (isDestroyed()) return;
                    home();
                    error(exception);
                });
            }
        });
    }

    /**
     * A quiet background refresh that keeps the current screen. catalogRefreshing stops a second
     * refresh from starting, and the uid taken at the start lets a result fetched for an account
     * that has since changed be thrown away.
     */
    void refreshCatalog() {
        if (catalogRefreshing || busy || !session.signedIn() || !ConnectionState.online(this)) return;
        catalogRefreshing = true;
        String account = session.uid();
        jobs.execute(() -> {
            try {
                List<Book> fresh = library.refresh();
                runOnUiThread(() -> {
                    catalogRefreshing = false;
                    // Results that arrive while a waiting or login screen is up are dropped rather
                    // than drawn over that screen.
                    if (isDestroyed() || busy || showingLogin || !account.equals(session.uid())) return;
                    books = fresh;
                    list();
                });
            } catch (Exception ignored) {
                runOnUiThread(() -> {
                    catalogRefreshing = false;
                    if (!isDestroyed() && !busy && !showingLogin) {
                        status.setText("Les titres téléchargés restent disponibles. Actualise avec Internet pour les nouveautés.");
                    }
                });
            }
        });
    }

    /**
     * The visible, blocking refresh. When offline it redraws the library in offline mode instead
     * of trying the network.
     */
    void refresh() {
        if (!ConnectionState.online(this)) {
            connected = false;
            home();
            return;
        }
        work("Actualisation de la bibliothèque",
            () -> books = library.refresh(),
            () -> {
                home();
                if (books.isEmpty()) {
                    new AlertDialog.Builder(this)
                        .setMessage("Aucun magazine accessible avec ce compte pour le moment. Vérifie ton adhésion ou tes contributions sur le site.")
                        .setPositiveButton("OK", null)
                        .show();
                }
            });
    }

    /**
     * Fetches the title into the same temporary file that onCreate deletes, with progress ignored,
     * then opens the reader with the temporary flag set.
     */
    void readOnline(Book book) {
        work("Ouverture de « " + book.title + " »",
            () -> library.downloadTo(book, (done, total) -> {},
                false, new File(getFilesDir(), "online-magazine.pdf")),
            () -> {
                home();
                startActivity(new Intent(MainActivity.this, ReaderActivity.class)
                    .putExtra("path", new File(getFilesDir(), "online-magazine.pdf").getPath())
                    .putExtra("id", session.uid() + ":" + book.id)
                    .putExtra("title", book.title)
                    .putExtra("temporary", true));
            });
    }

    @Override protected void onResume() {
        super.onResume();
        // Rebuilds the list when returning from the reader or download screen, so newly saved or
        // removed files are reflected, unless a waiting or login screen is showing.
        if (rows != null && !busy && !showingLogin) {
            list();
        }
    }

    void download(Book book) {
        work("Récupération de « " + book.title + " »",
            () -> library.download(book, (done, total) -> runOnUiThread(() -> {
                if (!isDestroyed() && busy) {
                    // With a known total it shows a percentage, for example 512 of 2048 gives 25
                    // %; otherwise whole megabytes, so 3,145,728 gives 3 Mo.
                    status.setText(total > 0
                        ? (done * 100 / total) + " % — garde Internet jusqu’à la fin"
                        : (done / 1024 / 1024) + " Mo récupérés");
                }
            })),
            () -> {
                home();
                Toast.makeText(this, "Titre prêt pour la lecture hors connexion", Toast.LENGTH_LONG).show();
            });
    }

    void loginScreen() {
        showingLogin = true;
        base();
        root.addView(text("Se connecter", 26));
        root.addView(text("Utilise l’adresse e-mail et le mot de passe de ton compte existant. Internet est nécessaire pour cette étape.", 16));
        EditText email = new EditText(this);
        email.setHint("Adresse e-mail");
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        email.setSingleLine(true);
        root.addView(email);
        EditText password = new EditText(this);
        password.setHint("Mot de passe");
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.setSingleLine(true);
        root.addView(password);
        root.addView(button("Connexion", () -> {
            String address = email.getText().toString().trim();
            String secret = password.getText().toString();
            // Both fields must be filled in, and only the address is trimmed.
            if (address.isEmpty() || secret.isEmpty()) {
                Toast.makeText(this, "Renseigne ton adresse et ton mot de passe", Toast.LENGTH_SHORT).show();
                return;
            }
            // The password field is emptied before the login starts, so the typed password doesn't
            // stay in it.
            password.setText("");
            work("Connexion sécurisée",
                () -> session.login(address, secret),
                () -> {
                    home();
                    // After a successful login, the library is redrawn for the new account and
                    // then a full refresh starts.
                    refresh();
                });
        }));
        root.addView(button("Créer un compte / aide à la connexion", () -> online("/mon-compte")));
        root.addView(button("Retour à la bibliothèque", this::home));
    }

    void error(Exception exception) {
        // Name-resolution failures and timeouts get an offline-reading message; for other
        // exceptions the exception's own message is used.
        String message = exception instanceof UnknownHostException
            || exception instanceof SocketTimeoutException
            ? "Connexion indisponible. Les titres déjà conservés restent lisibles hors connexion."
            : exception.getMessage();
        // Messages that are missing, longer than 300 characters, or mention JSONObject, SSL or
        // "java." are replaced with a generic retry message.
        if (message == null || message.length() > 300 || message.contains("JSONObject")
            || message.contains("SSL") || message.contains("java.")) {
            message = "Cette opération n’a pas abouti. Vérifie Internet et réessaie.";
        }
        new AlertDialog.Builder(this)
            .setTitle("Impossible de terminer")
            .setMessage(message)
            .setPositiveButton("OK", null)
            .show();
    }

    @Override public void onBackPressed() {
        // Back is blocked while a job runs, since busy is only cleared when the job's callback
        // arrives.
        if (busy) {
            Toast.makeText(this, "Patiente jusqu’à la fin de l’opération", Toast.LENGTH_SHORT).show();
            return;
        }
        // On the login screen, back returns to the library rather than closing the activity.
        if (showingLogin) home();
        else super.onBackPressed();
    }

    @Override protected void onDestroy() {
        if (connection != null) connection.close();
        // shutdown() doesn't cancel jobs already queued; their UI callbacks check isDestroyed()
        // before touching views.
        jobs.shutdown();
        super.onDestroy();
    }
}
