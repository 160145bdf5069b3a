/*
 * Checks the home-screen widget that WidgetPrieres paints as one bitmap, and the RTC alarm it
 * schedules to redraw itself. Helpers write the position, convention and school straight into
 * Position's preferences, place a widget through the shadow AppWidgetManager and read back its
 * ImageView's bitmap. The large format is told apart by scanning for a bright row of cells near
 * the bottom. The alarm tests shift the longitude so that a chosen prayer falls a chosen time
 * ahead, redraw, and measure how far off the next alarm is.
 */
package app.zalvitix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ImageView;

import app.zalvitix.mobile.Prieres.Convention;
import app.zalvitix.mobile.Prieres.Priere;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetPrieresTest {

    private static final long MIN = 60_000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager awm = AppWidgetManager.getInstance(app);
    private final ShadowAlarmManager alarmes = shadowOf(app.getSystemService(AlarmManager.class));

    private void positionner(double lat, double lon, String methode, String ecole) {
        // commit writes synchronously, so the values are stored before the widget reads them.
        Position.prefs(app).edit().putFloat("lat", (float) lat).putFloat("lon", (float) lon)
                .putString("methode", methode).putString("ecole", ecole).commit();
    }

    private int placer() {
        return shadowOf(awm).createWidgets(WidgetPrieres.class, R.layout.widget_prieres, 1)[0];
    }

    private ImageView vue(int id) {
        return shadowOf(awm).getViewFor(id).findViewById(R.id.widget_image);
    }

    private Bitmap image(int id) {
        return ((BitmapDrawable) vue(id).getDrawable()).getBitmap();
    }

    /** Le format large se reconnaît à sa rangée de cases claires, dans le bas du widget. */
    private static boolean rangeeDeCases(Bitmap b) {
        // Only the bottom 30% of rows are scanned; a row counts when more than 60% of its pixels
        // have red, green and blue summing above 300 out of 765.
        for (int y = b.getHeight() * 7 / 10; y < b.getHeight(); y++) {
            int clairs = 0;
            for (int x = 0; x < b.getWidth(); x++) {
                int c = b.getPixel(x, y);
                if (Color.red(c) + Color.green(c) + Color.blue(c) > 300) clairs++;
            }
            if (clairs > b.getWidth() * 0.6) return true;
        }
        return false;
    }

    @Test
    public void poserUnWidgetPeintSonImageEtLeToucherOuvreLAppli() {
        positionner(48.8566, 2.3522, "uoif", "standard");
        int id = placer();
        Bitmap b = image(id);
        // With no size options, the widget is expected to be 250 by 120 and in the large format.
        assertEquals(250, b.getWidth());
        assertEquals(120, b.getHeight());
        assertTrue(rangeeDeCases(b));
        // RTC rather than RTC_WAKEUP, so the alarm does not wake a sleeping device.
        assertEquals(AlarmManager.RTC, alarmes.peekNextScheduledAlarm().type);

        vue(id).performClick();
        Intent ouverte = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), ouverte.getComponent().getClassName());
    }

    @Test
    public void leFormatSuitLaTailleOfferteEtSansPositionLeWidgetSeDessineQuandMeme() {
        positionner(48.8566, 2.3522, "uoif", "standard");
        int id = placer();
        // A minimum width of 281 gives the large format and 280 does not, so the switch sits
        // between them; 0 by 0, no known size, falls back to the 250-wide default, which is large.
        int[][] tailles = {{281, 200}, {280, 200}, {150, 220}, {0, 0}};
        boolean[] large = {true, false, false, true};
        for (int i = 0; i < tailles.length; i++) {
            Bundle options = new Bundle();
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, tailles[i][0]);
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, tailles[i][1]);
            awm.updateAppWidgetOptions(id, options);
            Bitmap b = image(id);
            // The bitmap width follows the offered minimum width, except 0, which gives 250.
            assertEquals(tailles[i][0] == 0 ? 250 : tailles[i][0], b.getWidth());
            assertEquals(large[i], rangeeDeCases(b));
        }

        // With the preferences cleared there is no position; the widget must still draw, in the
        // non-large form.
        Position.prefs(app).edit().clear().commit();
        WidgetPrieres.redessiner(app);
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap b = image(id);
        assertFalse(rangeeDeCases(b));
        // Alpha is forced to opaque before comparing, so only the colour of the centre pixel
        // counts.
        assertEquals(Color.WHITE, b.getPixel(b.getWidth() / 2, b.getHeight() / 2) | 0xff000000);
    }

    /**
     * Place la position (10° N) de sorte que la prière donnée tombe dans {@code dans} ms,
     * et renvoie son instant.
     */
    private long prochaineDans(Priere priere, String methode, String ecole, long dans) {
        Convention c = Convention.parIdentifiant(methode);
        boolean hanafite = "hanafite".equals(ecole);
        long maintenant = System.currentTimeMillis();
        long aLonZero = Prieres.horaires(10, 0, c, hanafite, maintenant).get(priere);
        // Un degré vers l'est avance toutes les heures de 4 min.
        float lon = (float) ((aLonZero - maintenant - dans) / (4.0 * MIN));
        positionner(10, lon, methode, ecole);
        // Recomputed at the float longitude actually stored, so the returned instant matches what
        // the widget computes from the preferences.
        return Prieres.horaires(10, lon, c, hanafite, maintenant).get(priere);
    }

    /** Le pas de l'alarme posée par un redessin. */
    private long pas() {
        // Taken before the redraw, so the measured step includes the redraw's own time; assertPas
        // allows up to 5 s on top of the expected step.
        long avant = System.currentTimeMillis();
        WidgetPrieres.redessiner(app);
        shadowOf(Looper.getMainLooper()).idle();
        ScheduledAlarm alarme = alarmes.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarme.type);
        return alarme.triggerAtTime - avant;
    }

    private void assertPas(long attendu) {
        long p = pas();
        assertTrue("pas de " + p + " ms, " + attendu + " attendu", p >= attendu && p < attendu + 5_000);
    }

    @Test
    public void lAlarmeSuitLeTempsRestantAvantLaPriere() {
        // The step shrinks as Dhuhr nears: 15 min when two hours remain, 5 min at thirty minutes,
        // 1 min at five.
        prochaineDans(Priere.DHUHR, "uoif", "standard", 120 * MIN);
        assertPas(15 * MIN);
        prochaineDans(Priere.DHUHR, "uoif", "standard", 30 * MIN);
        assertPas(5 * MIN);
        prochaineDans(Priere.DHUHR, "uoif", "standard", 5 * MIN);
        assertPas(MIN);
        // Under a minute ahead, the alarm is expected 2 s after the prayer instant instead of a
        // fixed step later.
        long dhuhr = prochaineDans(Priere.DHUHR, "uoif", "standard", 45_000);
        pas();
        assertEquals(dhuhr + 2_000, alarmes.peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void leWidgetLitLaMethodeEtLEcoleDesPreferences() {
        // Asr hanafite dans 5 min : l'Asr standard est passé, Maghrib est loin.
        prochaineDans(Priere.ASR, "uoif", "hanafite", 5 * MIN);
        assertPas(MIN);
        // Only the school changes between the two redraws, so the different step shows that ecole
        // is read again at each redraw.
        Position.prefs(app).edit().putString("ecole", "standard").commit();
        assertPas(15 * MIN);
        // Isha d'Oumm al-Qura dans 5 min : celle de l'UOIF (12°) est passée, Fajr est loin.
        prochaineDans(Priere.ISHA, "oumm-al-qura", "standard", 5 * MIN);
        assertPas(MIN);
        // As with the school, only methode changes here, so the longer step shows that the
        // convention is reread too.
        Position.prefs(app).edit().putString("methode", "uoif").commit();
        assertPas(15 * MIN);
    }

    @Test
    public void desactiverLeDernierWidgetAnnuleLAlarme() {
        placer();
        // Placing a widget is expected to schedule its alarm, so the cancellation below has
        // something to remove.
        assertTrue(alarmes.peekNextScheduledAlarm() != null);
        // The system sends ACTION_APPWIDGET_DISABLED when the last instance of a provider is
        // removed; here it is sent directly to the provider, and idle() lets the receiver run
        // before the check.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED)
                .setComponent(new ComponentName(app, WidgetPrieres.class)));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(alarmes.peekNextScheduledAlarm());
    }
}
