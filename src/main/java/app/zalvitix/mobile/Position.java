package app.zalvitix.mobile;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Locale;

/**
 * Position de l'utilisateur, gardée dans les préférences Android, avec la
 * méthode de calcul et l'école choisies.
 */
public final class Position {

    private static final String FICHIER = "zalvitix_widget";

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(FICHIER, Context.MODE_PRIVATE);
    }

    public static boolean connue(Context c) {
        SharedPreferences p = prefs(c);
        // A stored latitude of exactly 0 counts as unknown, so a fix on the equator is treated as
        // no position.
        return p.contains("lat") && p.getFloat("lat", 0) != 0;
    }

    /**
     * Coordinates are stored as float, so the values read back differ slightly from the fix's
     * doubles.
     */
    public static double lat(Context c)  { return prefs(c).getFloat("lat", 0); }
    public static double lon(Context c)  { return prefs(c).getFloat("lon", 0); }

    public static String ville(Context c) {
        return prefs(c).getString("ville", "");
    }

    /** Méthode de calcul choisie par l'utilisateur. */
    public static String methode(Context c) {
        // "uoif" is not a case in Convention.parIdentifiant, so it reaches that method's UOIF
        // default.
        return prefs(c).getString("methode", "uoif");
    }

    /** Rite hanafite (ombre x 2 pour Asr) ou standard (x 1). */
    public static boolean hanafite(Context c) {
        return "hanafite".equals(prefs(c).getString("ecole", "standard"));
    }

    /**
     * Relève la position de manière passive (sans bloquer l'UI, sans bouton).
     * Quand elle arrive, on l'écrit dans les prefs et on redessine le widget.
     * Sans permission de localisation, on ne fait rien.
     */
    public static void relever(Context c) {
        if (!autorisee(c)) return;
        LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return;

        // On tente d'abord le fix le plus récent mis en cache par le système.
        Location meilleure = null;
        try {
            // The newest cached fix from any enabled provider wins, whatever its age or accuracy.
            // When one exists, no fresh fix is requested.
            for (String f : lm.getProviders(true)) {
                Location l = lm.getLastKnownLocation(f);
                if (l != null && (meilleure == null || l.getTime() > meilleure.getTime())) {
                    meilleure = l;
                }
            }
        } catch (SecurityException e) {
            return;  // permission révoquée entre-temps : on n'insiste pas
        }
        if (meilleure != null) {
            ecrire(c, meilleure);
            return;
        }

        // Pas de cache : on demande une écoute unique (le temps d'un fix).
        demanderUne(c, lm);
    }

    /** Retire l'écoute encore en attente d'un fix, pour n'en garder qu'une. */
    private static Runnable retirer;

    private static void demanderUne(Context c, LocationManager lm) {
        try {
            if (retirer != null) retirer.run();
            // A one-element array lets the listener refer to itself and unregister after the first
            // update.
            final LocationListener[] ecoute = new LocationListener[1];
            ecoute[0] = new LocationListener() {
                public void onLocationChanged(Location l) {
                    lm.removeUpdates(ecoute[0]);
                    ecrire(c, l);
                }
                public void onProviderEnabled(String p) {}
                public void onProviderDisabled(String p) {}
                public void onStatusChanged(String p, int s, Bundle e) {}
            };
            String fournisseur = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    ? LocationManager.GPS_PROVIDER
                    : LocationManager.NETWORK_PROVIDER;
            // Zero time and distance deliver the first available fix. Callbacks go to the main
            // looper, so the calling thread does not need one.
            lm.requestLocationUpdates(fournisseur, 0, 0, ecoute[0], Looper.getMainLooper());
            retirer = new Runnable() {
                public void run() { lm.removeUpdates(ecoute[0]); }
            };
            // Sans fix au bout de deux minutes, on cesse d'écouter ; la prochaine ouverture relance.
            new Handler(Looper.getMainLooper()).postDelayed(retirer, 120_000);
        } catch (SecurityException | IllegalArgumentException ignore) {}
    }

    private static void ecrire(Context c, Location l) {
        SharedPreferences.Editor e = prefs(c).edit();
        e.putFloat("lat", (float) l.getLatitude());
        e.putFloat("lon", (float) l.getLongitude());
        e.putLong("maj", System.currentTimeMillis());
        e.apply();
        // The widget is redrawn at once with the previous city name, then again by nommer once the
        // new name is known.
        nommer(c, l.getLatitude(), l.getLongitude());
        WidgetPrieres.redessiner(c);
    }

    /**
     * Traduit les coordonnées en nom de ville via le Geocoder d'Android,
     * dans un fil à part. En cas d'échec, le nom n'est simplement pas mis à jour.
     */
    private static void nommer(final Context c, final double lat, final double lon) {
        if (!Geocoder.isPresent()) return;
        new Thread(new Runnable() {
            public void run() {
                try {
                    Geocoder g = new Geocoder(c, Locale.FRANCE);
                    // getFromLocation can block on network I/O, hence the separate thread.
                    // Locale.FRANCE asks for French place names.
                    List<Address> lieux = g.getFromLocation(lat, lon, 1);
                    if (lieux == null || lieux.isEmpty()) return;
                    Address a = lieux.get(0);
                    String nom = a.getLocality() != null ? a.getLocality() : a.getSubAdminArea();
                    if (nom == null) return;
                    prefs(c).edit().putString("ville", nom).apply();
                    WidgetPrieres.redessiner(c);
                } catch (Exception ignore) { /* service absent ou réseau coupé : tant pis */ }
            }
        }).start();
    }

    private static boolean autorisee(Context c) {
        // Either coarse or fine permission is enough.
        return c.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
            || c.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private Position() {}
}
