/*
 * Robolectric tests of ReaderActivity and ReaderViewport on a 360×640 dp screen. The guide and an
 * online copy are opened through MainActivity's intents. Pages are turned with buttons and with
 * synthetic three-event swipes, and zoom is read from the view's private viewport field. The tests
 * check that the last page is remembered on reopening, that a temporary copy survives recreation
 * but is deleted once the reader finishes, and that a non-PDF is refused. The viewport's clamping
 * and swipe arithmetic are also tested directly.
 */
package org.belrivo.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ReaderTest {
    /**
     * Sends down, move to the midpoint and up at toX, all at y = 200 and spread over 800 ms, then
     * idles so any page change posted by the view runs.
     */
    static void swipe(View view, float fromX, float toX) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 400, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 800, MotionEvent.ACTION_UP, toX, 200, 0));
        Host.idle();
    }

    /**
     * Reads the private "viewport" field by reflection, so renaming that field breaks the tests
     * that call this.
     */
    static float zoom(PdfGestureView view) {
        return ReflectionHelpers.<ReaderViewport>getField(view, "viewport").zoom;
    }

    /** On a phone the page number shows and every button of the row lies inside the window. */
    static void assertFits(ReaderActivity reader) {
        // The pager row is the root's fourth child; each of its children must start at x ≥ 0 and
        // end within the window width.
        int window = reader.getWindow().getDecorView().getWidth();
        TextView position = Host.find(reader, "Page ");
        assertTrue(position.getWidth() > 0);
        ViewGroup pager = (ViewGroup) reader.root.getChildAt(3);
        for (int i = 0; i < pager.getChildCount(); i++) {
            int[] at = new int[2];
            pager.getChildAt(i).getLocationInWindow(at);
            assertTrue(at[0] >= 0 && at[0] + pager.getChildAt(i).getWidth() <= window);
        }
    }

    @Test public void theGuideOpensOnPageOneTurnsByButtonsAndSwipesKeepsZoomAndReopensWhereItWasLeft() throws Exception {
        Host.start(false);
        MainActivity library = Host.launch(MainActivity.class, MainActivityTest.launcher());
        Host.click(library, "Guide : essayer la lecture hors connexion");
        Intent intent = shadowOf(library).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), intent.getComponent().getClassName());
        // visible() makes the views lay out, so widths are non-zero for assertFits and for the
        // swipe distances.
        ActivityController<ReaderActivity> controller = Robolectric.buildActivity(ReaderActivity.class, intent).setup().visible();
        ReaderActivity reader = controller.get();
        assertTrue(Host.shows(reader, "Page 1 / 2"));
        assertFits(reader);
        PdfGestureView page = (PdfGestureView) reader.root.getChildAt(1);
        // A swipe from 90 % to 10 % of the width moves left, which turns to the next page.
        swipe(page, page.getWidth() * .9f, page.getWidth() * .1f);
        assertTrue(Host.shows(reader, "Page 2 / 2"));
        // ▶ on the last page leaves it there.
        Host.click(reader, "▶");
        assertTrue(Host.shows(reader, "Page 2 / 2"));
        // "+" raises zoom to 1.5, and turning back a page with ◀ keeps that zoom.
        Host.click(reader, "+");
        assertEquals(1.5f, zoom(page), 0.01f);
        Host.click(reader, "◀");
        assertTrue(Host.shows(reader, "Page 1 / 2"));
        assertEquals(1.5f, zoom(page), 0.01f);
        // While zoomed in, the same swipe does not turn the page.
        swipe(page, page.getWidth() * .9f, page.getWidth() * .1f);
        assertTrue("no page swipe while zoomed in", Host.shows(reader, "Page 1 / 2"));
        // "1:1" resets the zoom so the next swipe turns to page 2, which is the page expected when
        // the reader is reopened with the same intent.
        Host.click(reader, "1:1");
        swipe(page, page.getWidth() * .9f, page.getWidth() * .1f);
        controller.pause().stop().destroy();

        ReaderActivity again = Host.launch(ReaderActivity.class, intent);
        assertTrue(Host.shows(again, "Page 2 / 2"));
    }

    /**
     * Reading online gives a copy flagged "temporary". Recreating the activity keeps the copy and
     * the page, while finishing and then destroying deletes the file.
     */
    @Test public void readingOnlineOpensATemporaryCopyThatGoesWithTheReader() throws Exception {
        Host.start(true);
        Host.signIn(Host.BUYER);
        MainActivity library = Host.launch(MainActivity.class, MainActivityTest.launcher());
        Host.await(library, "Carnets de route");
        Host.click(library, "Lire en ligne");
        Host.until(() -> shadowOf(library).peekNextStartedActivity() != null);
        Intent intent = shadowOf(library).getNextStartedActivity();
        assertTrue(intent.getBooleanExtra("temporary", false));
        File copy = new File(intent.getStringExtra("path"));
        assertTrue(copy.isFile());
        ActivityController<ReaderActivity> controller = Robolectric.buildActivity(ReaderActivity.class, intent).setup();
        assertTrue(Host.shows(controller.get(), "Page 1 / 2"));
        assertTrue(Host.shows(controller.get(), "Lecture en ligne"));
        Host.click(controller.get(), "▶");
        // recreate destroys and re-creates without finishing, so the copy must survive it;
        // deletion is tied to finishing.
        controller.recreate();
        assertTrue("turning the phone keeps the copy and the page", copy.isFile() && Host.shows(controller.get(), "Page 2 / 2"));
        controller.get().finish();
        controller.pause().stop().destroy();
        assertFalse(copy.exists());
    }

    @Test public void aFileThatIsNotAPdfIsRefused() throws Exception {
        // The file has a .pdf name, so the refusal must come from its content rather than its
        // extension.
        File text = new File(Host.context().getFilesDir(), "notes.pdf");
        Files.write(text.toPath(), "pas un PDF".getBytes());
        ReaderActivity reader = Host.launch(ReaderActivity.class, new Intent(Host.context(), ReaderActivity.class)
            .putExtra("path", text.getPath()).putExtra("id", "x:notes").putExtra("title", "Notes"));
        assertTrue(Host.shows(reader, "Ce document PDF ne peut pas être ouvert."));
        assertFalse(Host.shows(reader, "Page"));
    }

    /**
     * Traced numbers: a 100×200 view with 50×50 content fitted gives scale 100/50 = 2, so the page
     * is 100×100 at x = 0 and y = (200 − 100) / 2 = 50. zoomTo 10 is clamped to MAX_ZOOM. At zoom
     * 2 the page is 200×200: panning +1000 clamps to (0, 0), and −1000 clamps x to 100 − 200 =
     * −100 and y to 0. zoomBy 0.1 clamps back to zoom 1 and re-centres y at 50.
     */
    @Test public void theViewportKeepsZoomAndPanInBoundsAndTellsSwipes() {
        ReaderViewport viewport = new ReaderViewport();
        viewport.resize(100, 200);
        viewport.content(50, 50, true);
        assertEquals(2f, viewport.scale(), 0.001f);
        assertEquals(0f, viewport.x, 0.001f);
        assertEquals(50f, viewport.y, 0.001f);
        viewport.zoomTo(10f, 50, 100);
        assertEquals(ReaderViewport.MAX_ZOOM, viewport.zoom, 0.001f);
        viewport.zoomTo(2f, 0, 0);
        viewport.pan(1000, 1000);
        assertEquals(0f, viewport.x, 0.001f);
        assertEquals(0f, viewport.y, 0.001f);
        viewport.pan(-1000, -1000);
        assertEquals(-100f, viewport.x, 0.001f);
        assertEquals(0f, viewport.y, 0.001f);
        viewport.zoomBy(0.1f, 50, 100);
        assertEquals(1f, viewport.zoom, 0.001f);
        assertEquals(50f, viewport.y, 0.001f);

        // With 100 as the last argument, −200 horizontally gives 1 (next) and +200 gives −1, while
        // −90 is too short. A vertical move of 160 cancels it, as does zoom 1.2 or a true fourth
        // argument.
        assertEquals(1, ReaderViewport.swipeDirection(-200, 10, 1f, false, 100));
        assertEquals(-1, ReaderViewport.swipeDirection(200, 10, 1f, false, 100));
        assertEquals(0, ReaderViewport.swipeDirection(-90, 0, 1f, false, 100));
        assertEquals(0, ReaderViewport.swipeDirection(-200, 160, 1f, false, 100));
        assertEquals(0, ReaderViewport.swipeDirection(-200, 10, 1.2f, false, 100));
        assertEquals(0, ReaderViewport.swipeDirection(-200, 10, 1f, true, 100));
    }
}
