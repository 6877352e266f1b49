package org.belrivo.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test public void launcherShowsTheEmptyLibraryToSomeoneSignedOutAndOffline() throws Exception {
        Host.start(false);
        Intent launch = Host.context().getPackageManager().getLaunchIntentForPackage("org.belrivo.offline");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        Activity activity = Host.launch(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);
        assertTrue(Host.shows(activity, "Mes magazines"));
        assertTrue(Host.shows(activity, "Connecte-toi pour conserver les titres de ton compte."));
        assertTrue(Host.shows(activity, "Aucun titre conservé. Avec Internet, télécharge un titre pour le lire hors ligne."));
    }
}
