/*
 * Checks how MainActivity writes the device position into Position's preferences and asks for a
 * redraw. Each test starts with the fake geocoder answering Paris and GPS enabled, then varies the
 * granted permission and the last known fixes. The activity is driven through setup and
 * pause/resume, and the test reads back Position, the broadcast list and the registered location
 * listeners. The city lookup finishes off the test thread, so attendreVille polls for it.
 */
package app.zalvitix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocodeurFactice.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowLocationManager lm = shadowOf(app.getSystemService(LocationManager.class));

    @Before
    public void preparer() {
        GeocodeurFactice.repondre("Paris", "Paris");
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private static Location fix(String fournisseur, double lat, double lon, long quand) {
        Location l = new Location(fournisseur);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(quand);
        return l;
    }

    private void attendreVille(String ville) throws InterruptedException {
        // Polls up to 50 times at 100 ms, then asserts, so a missing name fails after about 5 s
        // and shows the last value seen.
        for (int i = 0; i < 50 && !ville.equals(Position.ville(app)); i++) Thread.sleep(100);
        assertEquals(ville, Position.ville(app));
    }

    @Test
    public void ouvrirGardeLeFixLePlusRecentNommeLaVilleEtRedessine() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        long t = System.currentTimeMillis();
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The GPS fix is one minute older than the network fix, so the expected 48.85, 2.35 shows
        // that the newest fix wins.
        lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix("gps", 43.3, 5.4, t - 60_000));
        lm.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix("network", 48.85, 2.35, t));

        ActivityController<MainActivity> activite = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(48.85, Position.lat(app), 1e-4);
        assertEquals(2.35, Position.lon(app), 1e-4);
        // maj holds a wall-clock time written during setup, so it is checked against the test's
        // start time t rather than a fixed value.
        assertTrue(Position.prefs(app).getLong("maj", 0) >= t);
        attendreVille("Paris");
        boolean redessin = false;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            redessin |= "app.zalvitix.mobile.REDESSINER".equals(i.getAction());
        }
        assertTrue(redessin);

        // Au retour au premier plan, la position est relevée de nouveau ; sans localité, la
        // sous-région nomme le lieu.
        GeocodeurFactice.repondre(null, "Hauts-de-Seine");
        // This GPS fix is 1 s newer than the network fix at t, so it is the one expected after
        // resume.
        lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix("gps", 48.89, 2.2, t + 1_000));
        activite.pause().resume();
        assertEquals(48.89, Position.lat(app), 1e-4);
        attendreVille("Hauts-de-Seine");
    }

    @Test
    public void sansCacheUnFixFraisEstDemandePuisLEcouteRetiree() {
        // Only coarse permission and no last known fix, so nothing can be stored at once and a
        // live request is expected.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<MainActivity> activite = Robolectric.buildActivity(MainActivity.class).setup();
        activite.pause().resume();
        assertFalse(Position.connue(app));
        // Une seule écoute à la fois, retirée si aucun fix ne vient ; le retour la relance.
        assertEquals(1, lm.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        // idleFor moves the main looper clock forward two minutes, so the listener's removal has
        // to be a delayed task on that looper to take effect here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertTrue(lm.getLocationUpdateListeners().isEmpty());
        activite.pause().resume();
        assertEquals(1, lm.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());

        lm.simulateLocation(fix(LocationManager.GPS_PROVIDER, 36.8, 10.18, System.currentTimeMillis()));
        // idle() runs the pending main-thread work; after this single fix the listener is expected
        // to be gone as well.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(36.8, Position.lat(app), 1e-4);
        assertTrue(lm.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void sansPermissionRienNEstRelevé() {
        lm.setLastKnownLocation(LocationManager.GPS_PROVIDER,
                fix("gps", 48.85, 2.35, System.currentTimeMillis()));
        Robolectric.buildActivity(MainActivity.class).setup();
        // With no permission, the last known fix is ignored: no lat key is written and no listener
        // is registered.
        assertFalse(Position.prefs(app).contains("lat"));
        assertTrue(lm.getLocationUpdateListeners().isEmpty());
    }
}
