/*
 * Shows one magazine issue with its purchase and offline state, sends the user to StorePayments
 * for it, and downloads the PDF once payment returns success. onCreate() builds the Book from the
 * "book" extra and closes at once if the user is signed out or the id is malformed. show() fills
 * the screen from the book's flags and from whether the file already exists. onActivityResult()
 * starts download() on request 48 with RESULT_OK, and a finished download calls show() again, so
 * the screen switches to the read button.
 */
package org.belrivo.offline;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import java.io.IOException;

import org.json.JSONObject;

public final class MagazineDownloadActivity extends AppActivity {
    private Book book;
    private Library library;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        current = "magazine-download";
        try {
            book = new Book(new JSONObject(getIntent().getStringExtra("book")));
            // The id must be exactly 36 characters of lowercase hex digits and hyphens; a parse
            // failure or mismatch ends the activity without a message.
            if (!session.signedIn() || !book.id.matches("[a-f0-9-]{36}")) throw new IOException();
            library = new Library(this, session);
            show();
        } catch (Exception ignored) { finish(); }
    }

    private String path() { return "/api/magazines/" + book.id + "/purchase"; }
    private void show() {
        screen(book.title);
        body.addView(paragraph(book.downloadIncluded
                ? "Téléchargement et lecture hors ligne inclus avec ton compte."
                : book.purchased
                ? "Ce téléchargement a déjà été acheté. Vérifie ton accès pour le retrouver sans repayer."
                : "Téléchargement personnel et lecture hors ligne · 1 € pour ce numéro. Un achat déjà effectué sur le site est reconnu sans nouveau paiement."));
        try {
            // file() resolves to the same "paid-" path that download() writes, so a finished
            // download shows only the read button.
            if (library.file(book).isFile()) {
                body.addView(paragraph("Ce magazine est disponible hors ligne."));
                body.addView(button("Lire hors ligne", this::read));
                return;
            }
        } catch (Exception ignored) {}
        if (book.downloadIncluded || book.purchased) {
            body.addView(button(book.downloadIncluded ? "Télécharger · inclus" : "Télécharger · déjà acheté", this::verify));
        } else {
            body.addView(button("Télécharger · 1 €", this::consent));
            body.addView(button("J’ai déjà payé · vérifier et télécharger", this::verify));
        }
    }
    private void consent() {
        // Request code 48 is the value onActivityResult waits for before it starts the download.
        StorePayments.start(this,"magazine",book.id,book.title,48);
    }

    private void verify() {
        StorePayments.start(this,"magazine",book.id,book.title,48);
    }
    private void download() {
        async("Téléchargement de « " + book.title + " »…",
                () -> library.download(book, (done, total) -> runOnUiThread(() -> {
                    // Long integer division: 5,242,880 of 10,485,760 bytes shows "50 %". With no
                    // declared total, 3,500,000 bytes shows "3 Mo". The isDestroyed test skips
                    // updates that arrive after the screen is gone.
                    if (!isDestroyed()) message.setText(total > 0 ? (done * 100 / total) + " % téléchargés" : (done / 1024 / 1024) + " Mo téléchargés");
                })),
                () -> { show(); Toast.makeText(this, "Magazine prêt pour la lecture hors ligne", Toast.LENGTH_LONG).show(); });
    }
    private void read() {
        try {
            startActivity(new Intent(this, ReaderActivity.class)
                    .putExtra("path", library.file(book).getPath())
                    .putExtra("id", session.uid() + ":" + book.id)
                    .putExtra("title", book.title));
        } catch (Exception error) { error(error); }
    }
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == 48 && result == RESULT_OK) {
            download();
        }
    }
    @Override protected void back() { finish(); }
}
