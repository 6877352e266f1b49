/*
 * Robolectric tests that drive the library screen through the texts it shows. They launch it from
 * the package's launcher intent, fill the sign-in fields by their hints, and check which titles
 * and buttons appear. They also follow the intents the screen starts for reading and for the
 * account page, and the dialogs it opens for the about box and for errors. Each test calls
 * Host.start with a boolean before launching anything; false comes before every offline assertion.
 * Tests that need an account sign in through Host before the activity is created, so the screen
 * opens already signed in. ReaderTest and SiteTest reuse launcher and dialogMessage.
 */
package org.belrivo.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.ExecutorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Resolves the launcher intent from the package manager, so the tests open the library the way
     * the home screen would. The package manager returns null when the package declares no
     * launcher activity, and callers use the result without checking.
     */
    static Intent launcher() {
        return Host.context().getPackageManager().getLaunchIntentForPackage("org.belrivo.offline");
    }

    static MainActivity library() { return Host.launch(MainActivity.class, launcher()); }

    /**
     * Reads the message of the most recently shown AlertDialog, or an empty string when none has
     * been shown. Host.until predicates can therefore poll it before any dialog exists;
     * String.valueOf turns a null message into "null".
     */
    static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
    }

    /**
     * Sets the value on every EditText under the decor view whose hint matches exactly. Other
     * views are skipped, and if several fields share a hint all of them receive the value.
     */
    static void type(Activity activity, String hint, String value) {
        for (TextView view : Host.texts(activity.getWindow().getDecorView())) {
            if (view instanceof EditText && hint.equals(String.valueOf(view.getHint()))) view.setText(value);
        }
    }

    /**
     * The component is checked against MainActivity first, then instantiated from the class name
     * in the intent, so the test fails if the manifest's launcher entry points elsewhere.
     */
    @Test public void launcherShowsTheEmptyLibraryToSomeoneSignedOutAndOffline() throws Exception {
        Host.start(false);
        Intent launch = launcher();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        Activity activity = Host.launch(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);
        assertTrue(Host.shows(activity, "Mes magazines"));
        assertTrue(Host.shows(activity, "Connecte-toi pour conserver les titres de ton compte."));
        assertTrue(Host.shows(activity, "Aucun titre conservé. Avec Internet, télécharge un titre pour le lire hors ligne."));
    }

    /**
     * Covers three sign-in outcomes in order. Empty fields give a toast at once. A wrong password
     * gives a dialog only after the asynchronous check answers, hence Host.until. The right
     * password lists the account's issues, and Host.await waits for that list.
     */
    @Test public void signInRefusesEmptyFieldsAndWrongPasswordsThenListsAndSearchesTheAccountsIssues() throws Exception {
        Host.start(true);
        MainActivity activity = library();
        Host.click(activity, "Se connecter");
        Host.click(activity, "Connexion");
        assertEquals("Renseigne ton adresse et ton mot de passe", ShadowToast.getTextOfLatestToast());
        type(activity, "Adresse e-mail", Host.BUYER);
        type(activity, "Mot de passe", "faux");
        Host.click(activity, "Connexion");
        Host.until(() -> dialogMessage().equals("Adresse e-mail ou mot de passe incorrect."));
        Host.click(activity, "Se connecter");
        type(activity, "Adresse e-mail", Host.BUYER);
        type(activity, "Mot de passe", Host.password(Host.BUYER));
        Host.click(activity, "Connexion");
        Host.await(activity, "Archives vivantes");
        assertTrue(Host.shows(activity, "Compte : " + Host.BUYER));
        // The buyer sees one issue marked as already bought and another offered at 1 €.
        assertTrue(Host.shows(activity, "Télécharger hors ligne · déjà acheté"));
        assertTrue(Host.shows(activity, "Télécharger hors ligne · 1 €"));
        // Search is case-insensitive: "solstice" keeps "Solstice d’hiver" only. "SOLARIS · 15"
        // keeps the other title, so the query matches text beyond the title itself.
        type(activity, "Chercher un titre ou un auteur", "solstice");
        assertTrue(Host.shows(activity, "Solstice d’hiver"));
        assertFalse(Host.shows(activity, "Archives vivantes"));
        type(activity, "Chercher un titre ou un auteur", "SOLARIS · 15");
        assertTrue(Host.shows(activity, "Archives vivantes"));
        assertFalse(Host.shows(activity, "Solstice d’hiver"));
    }

    @Test public void createAccountOpensTheSitesAccountPage() throws Exception {
        Host.start(true);
        MainActivity activity = library();
        Host.click(activity, "Se connecter");
        // The account link leaves the app: the next started activity is a VIEW intent on the
        // site's account URL.
        Host.click(activity, "Créer un compte / aide à la connexion");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://magazine.example/mon-compte", view.getDataString());
    }

    /**
     * The title is downloaded through Library directly, with a progress callback that ignores its
     * values, so the screen opens with the file already on the phone. The test then checks, in
     * order: the about dialog, the reader intent, the offline-only filter, the offline screen,
     * removal, and the title's return to its downloadable state once back online.
     */
    @Test public void aSavedTitleReadsRemovesAndStaysAloneOffline() throws Exception {
        Host.start(true);
        Session session = Host.signIn(Host.INCLUDED);
        Library library = new Library(Host.context(), session);
        Book saved = library.refresh().get(0);
        library.download(saved, (done, total) -> {});
        MainActivity activity = library();
        Host.await(activity, "Lire · reprendre");
        Host.click(activity, "À propos");
        assertTrue(dialogMessage().contains("SOLARIS — crédits conservés dans le magazine."));
        assertTrue(dialogMessage().contains("Réservé à ton usage personnel dans l’application."));
        Host.click(activity, "Lire · reprendre");
        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        // The reader must get the path Library.file gives for the saved book, so it opens the
        // downloaded copy.
        assertEquals(library.file(saved).getPath(), reader.getStringExtra("path"));
        assertEquals("member-ines:" + saved.id, reader.getStringExtra("id"));
        ((android.widget.CheckBox) Host.find(activity, "Titres disponibles hors connexion uniquement")).setChecked(true);
        // After the offline-only box is ticked, the downloaded title stays and the one never
        // downloaded is hidden.
        assertTrue(Host.shows(activity, saved.title));
        assertFalse(Host.shows(activity, "Carnets de route"));

        // Restarting Host with false and launching a fresh activity shows only what is on the
        // phone, without any online-reading button.
        Host.start(false);
        MainActivity offline = library();
        assertTrue(Host.shows(offline, saved.title));
        assertTrue(Host.shows(offline, "Disponible hors connexion"));
        assertFalse(Host.shows(offline, "Carnets de route"));
        assertFalse(Host.shows(offline, "Lire en ligne"));

        // Removal asks for confirmation first. The positive button performs it, and Host.idle lets
        // the deletion and the list refresh finish before the file is checked.
        Host.click(offline, "Retirer du téléphone");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertFalse(library.file(saved).exists());
        assertTrue(Host.shows(offline, "Aucun titre conservé. Avec Internet, télécharge un titre pour le lire hors ligne."));
        // Once back online, the removed title is offered again as an included download, and the
        // resume button is gone.
        Host.start(true);
        MainActivity online = library();
        Host.await(online, "Carnets de route");
        assertFalse(Host.shows(online, "Lire · reprendre"));
        assertTrue(Host.shows(online, "Télécharger hors ligne · inclus"));
    }

    /**
     * Issues 3 and 12 end up with cover drawables, and issue 12's image is also written to the
     * files directory as "mag-cover-12". Issue 15 gets no image and keeps its text backdrop, while
     * issue 3's backdrop text is gone.
     */
    @Test public void coversComeFromTheAppOrTheServerAndOtherwiseKeepTheirBackdrop() throws Exception {
        Host.start(true);
        Host.signIn(Host.INCLUDED);
        MainActivity activity = library();
        Host.await(activity, "Archives vivantes");
        // The activity's private executor is read by reflection. Submitting an empty task and
        // waiting on get blocks until that task has run, after cover jobs submitted before it.
        ExecutorService jobs = ReflectionHelpers.getField(activity, "jobs");
        Host.until(() -> !Host.shows(activity, "LE MAG · N° 12"));
        jobs.submit(() -> {}).get();
        // Idling afterwards delivers anything those jobs posted back to the main thread before the
        // views are inspected.
        Host.idle();
        assertNotNull(cover(activity, "Les voix du quartier · numéro 3").getDrawable());
        assertNotNull(cover(activity, "Solstice d’hiver · numéro 12").getDrawable());
        assertTrue(new File(activity.getFilesDir(), "mag-cover-12").isFile());
        assertNull(cover(activity, "Archives vivantes · numéro 15").getDrawable());
        assertTrue(Host.shows(activity, "LE MAG · N° 15"));
        assertFalse(Host.shows(activity, "LE MAG · N° 3"));
    }

    /**
     * Finds the cover by its content description, "Couverture de " plus the name. found.get(0)
     * throws, and so fails the test, when no view matches.
     */
    static ImageView cover(Activity activity, String name) {
        java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, "Couverture de " + name, android.view.View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return (ImageView) found.get(0);
    }

    /**
     * An account with no issues is told so in a dialog after refreshing; startsWith allows further
     * text after that sentence.
     */
    @Test public void anAccountWithoutIssuesIsToldAfterRefreshing() throws Exception {
        Host.start(true);
        Host.signIn(Host.EMPTY);
        MainActivity activity = library();
        Host.click(activity, "Actualiser");
        Host.until(() -> dialogMessage().startsWith("Aucun magazine accessible avec ce compte pour le moment."));
    }
}
