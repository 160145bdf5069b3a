/*
 * Exercises Decors, which fetches a background PNG and a JSON of layout points for each format
 * ("large" or "carre") into the files directory and broadcasts a redraw. A local HttpServer on a
 * free port serves whatever is in servis and logs each requested path in demandes. Its base URL is
 * published through the decors.base system property before each test and removed after it. Tests
 * seed cache files with a chosen age, trigger a refresh directly or by placing a widget, and wait
 * on the request log or the broadcast list before asserting.
 */
package app.zalvitix.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DecorsTest {

    /**
     * One hour in milliseconds, used to back-date cache files: 25 hours must read as stale, while
     * 2 hours is fresh for the image but not for the JSON.
     */
    private static final long HEURE = 3_600_000L;

    private final Application app = RuntimeEnvironment.getApplication();
    /** Ce que sert le serveur, par chemin ; un chemin absent répond 404. */
    private final Map<String, byte[]> servis = new ConcurrentHashMap<>();
    /**
     * Synchronized because the server's handler thread appends while the test thread reads the
     * size and the contents.
     */
    private final List<String> demandes = Collections.synchronizedList(new ArrayList<>());
    private HttpServer serveur;

    @Before
    public void demarrerLeServeur() throws Exception {
        serveur = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serveur.createContext("/", echange -> {
            String chemin = echange.getRequestURI().getPath();
            demandes.add(chemin);
            byte[] corps = servis.get(chemin);
            // A length of -1 sends no body, which is how the 404 replies; a 200 reply declares the
            // exact byte count.
            echange.sendResponseHeaders(corps == null ? 404 : 200, corps == null ? -1 : corps.length);
            if (corps != null) echange.getResponseBody().write(corps);
            echange.close();
        });
        serveur.start();
        // The base ends in /decors, so format "large" maps to /decors/large.png and
        // /decors/large.json, the keys the tests put in servis.
        System.setProperty("decors.base", "http://127.0.0.1:" + serveur.getAddress().getPort() + "/decors");
    }

    @After
    public void arreterLeServeur() {
        System.clearProperty("decors.base");
        serveur.stop(0);
    }

    private static byte[] png(int largeur, int hauteur) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(largeur, hauteur, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private File cache(String nom, byte[] contenu, long age) throws Exception {
        File f = new File(app.getFilesDir(), nom);
        FileOutputStream out = new FileOutputStream(f);
        out.write(contenu);
        out.close();
        // Back-dating the modification time is how a test makes a copy look stale or fresh; an age
        // of 0 means just written.
        f.setLastModified(System.currentTimeMillis() - age);
        return f;
    }

    private boolean redessine() {
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("app.zalvitix.mobile.REDESSINER".equals(i.getAction())) return true;
        }
        return false;
    }

    /** Attend que le serveur ait reçu n demandes, puis que le fil de téléchargement ait fini. */
    private void attendreDemandes(int n) throws InterruptedException {
        // Polls up to 50 times at 100 ms, about 5 s, and stops early once n paths are logged; the
        // extra 300 ms gives the download thread time to write or discard its result.
        for (int i = 0; i < 50 && demandes.size() < n; i++) Thread.sleep(100);
        Thread.sleep(300);
    }

    @Test
    public void unDessinSansCacheTelechargeLesDeuxFichiersEtRedessine() throws Exception {
        servis.put("/decors/large.png", png(40, 20));
        servis.put("/decors/large.json", "{\"carteX\": 0.5, \"logoY\": \"haut\"}".getBytes("UTF-8"));
        // Placing the widget is the only trigger in this test; with nothing cached, both files are
        // expected to be fetched before the redraw broadcast.
        shadowOf(AppWidgetManager.getInstance(app)).createWidgets(WidgetPrieres.class, R.layout.widget_prieres, 1);
        for (int i = 0; i < 50 && !redessine(); i++) Thread.sleep(100);

        assertTrue(redessine());
        assertTrue(new File(app.getFilesDir(), "decor-large.png").exists());
        assertEquals(40, Decors.image(app, "large", R.drawable.fond_large).getWidth());
        Decors.Points p = Decors.points(app, "large");
        assertEquals(0.5, p.carteX, 0);
        // Keys missing from the JSON keep the large defaults, so carteY stays at 0.365, and the
        // text "haut" for logoY is expected to read as -1.
        assertEquals(0.365, p.carteY, 0);
        assertEquals(-1, p.logoY, 0);
    }

    @Test
    public void uneReponseRateeLaisseLaCopieEnCache() throws Exception {
        byte[] image = png(30, 30), reglages = "{\"carteX\": 0.2}".getBytes("UTF-8");
        File img = cache("decor-carre.png", image, 25 * HEURE);
        File rep = cache("decor-carre.json", reglages, 25 * HEURE);
        // Un 404 pour l'image, un JSON brisé ; puis une image illisible, un 404 pour le JSON.
        servis.put("/decors/carre.json", "{brisé".getBytes("UTF-8"));
        Decors.rafraichir(app, "carre");
        attendreDemandes(2);
        servis.clear();
        servis.put("/decors/carre.png", "pas une image".getBytes("UTF-8"));
        Decors.rafraichir(app, "carre");
        attendreDemandes(4);

        // Four requests show that both stale files were asked for on each refresh, yet no failure
        // touched the 25-hour-old bytes and none sent a redraw.
        assertEquals(4, demandes.size());
        assertArrayEquals(image, Files.readAllBytes(img.toPath()));
        assertArrayEquals(reglages, Files.readAllBytes(rep.toPath()));
        assertFalse(redessine());
    }

    @Test
    public void desFichiersFraisNeSontPasRedemandes() throws Exception {
        // Both copies are two hours old, yet only the JSON is requested, so at this age the image
        // counts as fresh and the JSON does not.
        cache("decor-large.png", png(30, 30), 2 * HEURE);
        cache("decor-large.json", "{}".getBytes("UTF-8"), 2 * HEURE);
        servis.put("/decors/large.json", "{\"casesY\": 0.7}".getBytes("UTF-8"));
        Decors.rafraichir(app, "large");
        attendreDemandes(1);
        assertEquals(List.of("/decors/large.json"), demandes);
        assertEquals(0.7, Decors.points(app, "large").casesY, 0);

        // The JSON was just rewritten, so this refresh sends nothing; the wait for a second
        // request runs its full 5.3 s and the count stays at 1.
        Decors.rafraichir(app, "large");
        attendreDemandes(2);
        assertEquals(1, demandes.size());
    }

    @Test
    public void lImageRetombeSurLeDessinLivreEtLeCarreASesDefauts() throws Exception {
        // A cached PNG that does not decode is expected to be bypassed in favour of the bundled
        // drawable passed in, which is 330 px wide for large.
        cache("decor-large.png", "abîmé".getBytes("UTF-8"), 0);
        Bitmap livree = Decors.image(app, "large", R.drawable.fond_large);
        assertEquals(330, livree.getWidth());
        assertEquals(155, Decors.image(app, "carre", R.drawable.fond_carre).getWidth());

        // With no JSON, the two formats differ in card and logo placement and in montrerLever but
        // share the same casesY.
        Decors.Points large = Decors.points(app, "large"), carre = Decors.points(app, "carre");
        assertEquals(0.315, large.carteX, 0);
        assertEquals(0.400, carre.carteX, 0);
        assertEquals(-1, large.logoX, 0);
        assertEquals(0.5, carre.logoX, 0);
        assertTrue(large.montrerLever);
        assertFalse(carre.montrerLever);
        assertEquals(large.casesY, carre.casesY, 0);
    }
}
