package app.zalvitix.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Décors du widget : l'IMAGE de fond et les RÉGLAGES qui la positionnent
 * (où placer la carte, le nom et les tuiles dessus). Les deux se téléchargent
 * et sont gardés en cache.
 *
 * L'image est renouvelée une fois par jour, en arrière-plan, et le widget garde
 * la dernière qui a marché. Sans réseau, il se sert de la dernière reçue, voire,
 * au tout premier montage, du visuel livré avec l'application.
 */
public final class Decors {

    static final String BASE = "https://decors.example/widget";

    /** Au-delà de 24 h, l'image est jugée périmée et renouvelée. */
    private static final long PEREMPTION_IMAGE = 24L * 60 * 60 * 1000;
    /** Les réglages sont revérifiés toutes les heures. */
    private static final long PEREMPTION_REPERES = 60L * 60 * 1000;

    /** Où se posent la carte, le nom et les tuiles, en proportions (0→1). */
    public static final class Points {
        /**
         * Every field is a fraction of the widget's size. A fresh instance holds the large-format
         * values, and defauts() adjusts them for the square format.
         */
        public double carteX = 0.315;
        public double carteY = 0.365;
        /** Largeur de la carte, comme part de la largeur du widget. */
        public double carteLargeur = 0.50;
        public double nomTaille = 0.155;
        public double heureTaille = 0.300;
        public double colonneX = 0.79;
        public double colonneY = 0.34;
        public double colonneLargeur = 0.34;
        /** Taille de l'emblème. */
        public double logoTaille = 0.11;
        public double libelleTaille = 0.075;
        public double timerTaille = 0.16;

        public double casesY = 0.82;
        public double casesNomTaille = 0.068;
        public double casesHeureTaille = 0.115;

        /** Afficher l'heure du lever. */
        public boolean montrerLever = true;

        /** Placement de l'emblème, en proportions du widget ; -1 par défaut. */
        public double logoX = -1;
        public double logoY = -1;
    }

    private Decors() {}

    /** Les réglages de repli, selon le format. */
    private static Points defauts(String format) {
        Points p = new Points();
        // Any format other than "carre", null included, keeps the large-format values. casesY and
        // the two cases sizes are shared by both formats.
        if ("carre".equals(format)) {
            p.carteX = 0.400; p.carteY = 0.345;
            p.nomTaille = 0.092; p.heureTaille = 0.172;
            p.colonneX = 0.500; p.colonneY = 0.750;
            p.carteLargeur = 0.60; p.colonneLargeur = 0.80;
            p.logoTaille = 0.082; p.libelleTaille = 0.055; p.timerTaille = 0.135;
            p.logoX = 0.5; p.logoY = 0.062;
            p.montrerLever = false;
        }
        return p;
    }

    // ══════════════════════════════════════════════════════════════
    // Cache disque : ce qu'il faut pour dessiner hors ligne
    // ══════════════════════════════════════════════════════════════

    private static File fichier(Context c, String format) {
        return new File(c.getFilesDir(), "decor-" + format + ".png");
    }

    private static File reglages(Context c, String format) {
        return new File(c.getFilesDir(), "decor-" + format + ".json");
    }

    /** L'image du moment. À défaut : le visuel livré avec l'application. */
    public static Bitmap image(Context c, String format, int secours) {
        File f = fichier(c, format);
        if (f.exists()) {
            BitmapFactory.Options o = new BitmapFactory.Options();
            // RGB_565 drops the alpha channel and stores 2 bytes per pixel instead of the 4 of
            // ARGB_8888.
            o.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap b = BitmapFactory.decodeFile(f.getAbsolutePath(), o);
            // A cached file that fails to decode falls through to the bundled image. It stays on
            // disk until a later download replaces it.
            if (b != null) return b;
        }
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeResource(c.getResources(), secours, o);
    }

    public static Points points(Context c, String format) {
        // Starts from the format defaults. A missing file or invalid JSON leaves them unchanged,
        // and each missing or non-numeric key keeps its own default.
        Points p = defauts(format);
        File f = reglages(c, format);
        if (!f.exists()) return p;
        try {
            JSONObject j = new JSONObject(lire(f));
            p.carteX = j.optDouble("carteX", p.carteX);
            p.carteY = j.optDouble("carteY", p.carteY);
            p.carteLargeur = j.optDouble("carteLargeur", p.carteLargeur);
            p.nomTaille = j.optDouble("nomTaille", p.nomTaille);
            p.heureTaille = j.optDouble("heureTaille", p.heureTaille);
            p.colonneX = j.optDouble("colonneX", p.colonneX);
            p.colonneY = j.optDouble("colonneY", p.colonneY);
            p.colonneLargeur = j.optDouble("colonneLargeur", p.colonneLargeur);
            p.logoTaille = j.optDouble("logoTaille", p.logoTaille);
            p.libelleTaille = j.optDouble("libelleTaille", p.libelleTaille);
            p.timerTaille = j.optDouble("timerTaille", p.timerTaille);
            p.casesY = j.optDouble("casesY", p.casesY);
            p.casesNomTaille = j.optDouble("casesNomTaille", p.casesNomTaille);
            p.casesHeureTaille = j.optDouble("casesHeureTaille", p.casesHeureTaille);
            p.montrerLever = j.optBoolean("montrerLever", p.montrerLever);
            p.logoX = j.optDouble("logoX", p.logoX);
            p.logoY = j.optDouble("logoY", p.logoY);
        } catch (Exception ignore) { }
        return p;
    }

    private static String lire(File f) throws Exception {
        FileInputStream in = new FileInputStream(f);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] tampon = new byte[4096];
        int n;
        while ((n = in.read(tampon)) > 0) out.write(tampon, 0, n);
        in.close();
        return out.toString("UTF-8");
    }

    // ══════════════════════════════════════════════════════════════
    // Téléchargement
    // ══════════════════════════════════════════════════════════════

    private static boolean aRecharger(File f, long delai) {
        // The file's modification time is the only record of the last successful download. A
        // failed attempt leaves it unchanged, so the next call retries.
        return !f.exists() || System.currentTimeMillis() - f.lastModified() >= delai;
    }

    /**
     * Va vérifier, en arrière-plan, qu'image et réglages sont à jour, puis
     * redessine le widget si quelque chose a changé.
     */
    public static void rafraichir(final Context c, final String format) {
        final File img = fichier(c, format);
        final File rep = reglages(c, format);
        // Checked here first so that no thread is started when both files are fresh. With a 24 h
        // image and 1 h settings, most refreshes fetch only the JSON.
        if (!aRecharger(img, PEREMPTION_IMAGE) && !aRecharger(rep, PEREMPTION_REPERES)) {
            return;
        }
        // Adresse du serveur de décors : la propriété système decors.base, sinon BASE.
        final String base = System.getProperty("decors.base", BASE);
        new Thread(new Runnable() {
            public void run() {
                boolean change = false;
                if (aRecharger(img, PEREMPTION_IMAGE)) {
                    // |= always evaluates the download call, so the settings are still fetched
                    // after a successful image download.
                    change |= telecharger(base + "/" + format + ".png", img, true);
                }
                if (aRecharger(rep, PEREMPTION_REPERES)) {
                    change |= telecharger(base + "/" + format + ".json", rep, false);
                }
                if (change) WidgetPrieres.redessiner(c);
            }
        }).start();
    }

    /**
     * Récupère l'adresse et l'écrit d'un coup, SEULEMENT si le code répond 200 et
     * que le contenu se laisse lire : on n'écrase jamais la copie qui fonctionne
     * par un 404, une page d'erreur ou un JSON brisé.
     */
    private static boolean telecharger(String adresse, File vers, boolean estImage) {
        HttpURLConnection co = null;
        try {
            co = (HttpURLConnection) new URL(adresse).openConnection();
            // A timeout ends in the catch and returns false, which bounds the background thread to
            // about 6 s to connect and 12 s per blocking read.
            co.setConnectTimeout(6000);
            co.setReadTimeout(12000);
            if (co.getResponseCode() != 200) return false;

            InputStream in = co.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] tampon = new byte[8192];
            int n;
            while ((n = in.read(tampon)) > 0) out.write(tampon, 0, n);
            in.close();
            // The whole body is held in memory before anything is written, so an interrupted
            // transfer never reaches the file.
            byte[] donnees = out.toByteArray();

            if (estImage) {
                if (BitmapFactory.decodeByteArray(donnees, 0, donnees.length) == null) return false;
            } else {
                // Parsed only to validate it: a JSONException lands in the catch and returns
                // false.
                new JSONObject(new String(donnees, "UTF-8"));
            }
            // Écrit à côté puis renommé : un échec d'écriture laisse l'ancienne copie intacte.
            File partiel = new File(vers.getPath() + ".part");
            FileOutputStream fo = new FileOutputStream(partiel);
            try { fo.write(donnees); } finally { fo.close(); }
            return partiel.renameTo(vers);
        } catch (Exception e) {
            return false;
        } finally {
            if (co != null) co.disconnect();
        }
    }
}
