package app.zalvitix.mobile;

import java.util.Calendar;
import java.util.EnumMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Calcul des horaires de prière — Java pur, en local, à partir des seules
 * coordonnées.
 *
 * Les angles de fajr/isha retenus sont ceux de l'UOIF (12° / 12°) par défaut ;
 * les autres conventions se choisissent par identifiant.
 */
public final class Prieres {

    /** Les prières quotidiennes, plus le lever, telles qu'affichées par le widget. */
    public enum Priere {
        FAJR("Fajr"),
        SHURUQ("Lever"),   // pas une prière, mais utile à savoir — affichage du lever
        DHUHR("Dhuhr"),
        ASR("Asr"),
        MAGHRIB("Maghrib"),
        ISHA("Icha");

        public final String nom;
        Priere(String nom) { this.nom = nom; }

        /** Les 5 prières effectives, sans le lever. */
        public static Priere[] cinq() {
            return new Priere[]{FAJR, DHUHR, ASR, MAGHRIB, ISHA};
        }
    }

    /** Les angles de fajr/isha par convention. */
    public static final class Convention {
        final double fajr;
        final double isha;
        final Double ishaApresMaghrib;   // si non null, l'isha est à « X min après Maghrib » (Oum al-Qura)

        Convention(double fajr, double isha, Double ishaApresMaghrib) {
            this.fajr = fajr;
            this.isha = isha;
            this.ishaApresMaghrib = ishaApresMaghrib;
        }

        /** Convention correspondant à un identifiant ; UOIF par défaut. */
        public static Convention parIdentifiant(String id) {
            if (id == null) id = "";
            switch (id) {
                case "mwl":          return new Convention(18.0, 17.0, null);
                case "isna":         return new Convention(15.0, 15.0, null);
                case "egypte":       return new Convention(19.5, 17.5, null);
                case "karachi":      return new Convention(18.0, 18.0, null);
                // The isha angle 0.0 is never used: a non-null ishaApresMaghrib takes precedence
                // in horaires.
                case "oumm-al-qura": return new Convention(18.5, 0.0,  90.0); // 90 min après Maghrib
                default:             return new Convention(12.0, 12.0, null); // UOIF, par défaut
            }
        }
    }

    // ══════════════════════════════════════════════════════════════
    //  Mathématiques en degrés — l'algorithme est plus lisible ainsi
    //  qu'enveloppé de Math.toRadians partout.
    // ══════════════════════════════════════════════════════════════

    private static double rad(double d) { return d * Math.PI / 180.0; }
    private static double deg(double r) { return r * 180.0 / Math.PI; }

    /** Jour julien à 0 h UTC pour une date grégorienne. */
    private static double jourJulien(int annee, int mois, int jour) {
        // January and February count as months 13 and 14 of the previous year. Example: 2000-01-01
        // gives 2451544.5.
        int y = annee, m = mois;
        if (m <= 2) { y -= 1; m += 12; }
        double a = Math.floor(y / 100.0);
        double b = 2 - a + Math.floor(a / 4.0);
        return Math.floor(365.25 * (y + 4716)) + Math.floor(30.6001 * (m + 1)) + jour + b - 1524.5;
    }

    /**
     * Position apparente du Soleil (déclinaison + équation du temps) pour un jour julien.
     *
     * @return [déclinaison en °, équation du temps en min]
     */
    private static double[] soleil(double jj) {
        double t = (jj - 2451545.0) / 36525.0;             // siècles juliens depuis J2000
        double l0 = 280.46646 + 36000.76983*t + 0.0003032*t*t;  // longitude moyenne du soleil
        double m  = 357.52911 + 35999.05029*t - 0.0001537*t*t;  // anomalie moyenne
        double c  = (1.914602 - 0.004817*t - 0.000014*t*t) * Math.sin(rad(m))
                  + (0.019993 - 0.000101*t) * Math.sin(rad(2*m))
                  + 0.000289 * Math.sin(rad(3*m));          // équation du centre
        double l  = l0 + c;                                 // longitude vraie
        double om = 125.04 - 1934.136*t;                    // longitude du nœud ascendant
        double lApp = l - 0.00569 - 0.00478 * Math.sin(rad(om)); // longitude apparente
        double ob0  = 23.439291 - 0.0130042*t - 0.00000016*t*t;  // obliquité moyenne
        double ob   = ob0 + 0.00256 * Math.cos(rad(om));    // obliquité corrigée
        double decl = deg(Math.asin(Math.sin(rad(ob)) * Math.sin(rad(lApp))));
        double alpha = deg(Math.atan2(Math.cos(rad(ob)) * Math.sin(rad(lApp)), Math.cos(rad(lApp))));
        // Équation du temps (en min) : E = (L0 - 0.0057183 - α) × 4
        double eqt = 4 * ((((l0 - 0.0057183 - alpha) % 360) + 360) % 360);
        // Java's % keeps the sign, hence the double modulo to reach 0–1440 min. Values past 720
        // then wrap to negative, leaving the range (-720, 720].
        eqt = (eqt > 720) ? eqt - 1440 : eqt;
        return new double[]{decl, eqt};
    }

    /**
     * Angle horaire en h pour que le soleil atteigne une hauteur donnée :
     *   cos(H0) = (sin(h) - sin(lat)·sin(decl)) / (cos(lat)·cos(decl))
     * Renvoie null si le soleil n'atteint pas cette hauteur à cette latitude.
     */
    private static Double angleHoraire(double hauteur, double latitude, double declinaison) {
        double c = (Math.sin(rad(hauteur)) - Math.sin(rad(latitude)) * Math.sin(rad(declinaison)))
                 / (Math.cos(rad(latitude)) * Math.cos(rad(declinaison)));
        if (c > 1.0 || c < -1.0) return null;    // soleil ne monte/descend pas à cette altitude
        return deg(Math.acos(c)) / 15.0;         // degrés → heures
    }

    public static Map<Priere, Long> horaires(double lat, double lon, Convention conv,
                                                    boolean hanafite, long depuis) {
        // La date locale de l'instant demandé.
        Calendar local = Calendar.getInstance();
        // The date is taken from the device's default time zone, but every result is built from
        // midnight UTC of that date.
        local.setTimeInMillis(depuis);
        int annee = local.get(Calendar.YEAR);
        int mois  = local.get(Calendar.MONTH) + 1;
        int jour  = local.get(Calendar.DAY_OF_MONTH);

        double jj = jourJulien(annee, mois, jour);
        double[] s = soleil(jj + 0.5);  // à midi UTC
        // eqt is in minutes and enters noon as eqt/60. Example: lon 2.35° and eqt -3 min give 12 -
        // 0.157 + 0.05 ≈ 11.893 h, about 11:54 UTC.
        double decl = s[0], eqt = s[1];

        // Midi solaire, en heures UTC, à la longitude donnée.
        double midi = 12.0 - lon / 15.0 - eqt / 60.0;

        // Lever / coucher du soleil juste au bord (réfraction comprise = -0.833°).
        Double angleLeverCoucher = angleHoraire(-0.833, lat, decl);
        // Where the sun never crosses the horizon, sunrise and sunset fall back to 6 h either side
        // of noon, a 12 h day.
        double lever  = angleLeverCoucher != null ? midi - angleLeverCoucher : midi - 6;
        double coucher = angleLeverCoucher != null ? midi + angleLeverCoucher : midi + 6;

        // Asr — hauteur du soleil quand l'ombre = facteur × longueur de l'objet (+ ombre de midi).
        double facteurOmbre = hanafite ? 2.0 : 1.0;        // rite hanafite = 2, shafiite = 1
        // Example: lat 48.85°, decl 0°, factor 1 give tan 48.85° ≈ 1.144, so the altitude is
        // atan(1 / 2.144) ≈ 25.0°.
        double hauteurAsr  = deg(Math.atan(1.0 / (facteurOmbre + Math.tan(rad(Math.abs(lat - decl))))));
        Double angleAsr    = angleHoraire(hauteurAsr, lat, decl);
        // Falls back to 3 h after noon when that altitude is never reached.
        double asr         = midi + (angleAsr != null ? angleAsr : 3);

        // Fajr / Isha — l'angle sous l'horizon dépend de la convention.
        double fajr, isha;
        // Repli pour latitudes extrêmes : on prend la moitié de la nuit.
        double nuitHeures = 24 - (coucher - lever);
        // nuitHeures derives from lever and coucher. Under their fallback it is 12 h, so fajr
        // falls 6 h before sunrise.
        Double angleFajr = angleHoraire(-conv.fajr, lat, decl);
        fajr = angleFajr != null ? midi - angleFajr : lever - nuitHeures / 2.0;

        if (conv.ishaApresMaghrib != null) {
            isha = coucher + conv.ishaApresMaghrib / 60.0;    // Oum al-Qura
        } else {
            Double angleIsha = angleHoraire(-conv.isha, lat, decl);
            isha = angleIsha != null ? midi + angleIsha : coucher + nuitHeures / 2.0;
        }

        // On reconstruit des instants Unix (ms) pour chaque prière, en partant
        // de minuit UTC le jour demandé puis en ajoutant les heures décimales UTC.
        Calendar minuitUtc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Clears every field, milliseconds included, so base is exactly midnight UTC.
        minuitUtc.clear();
        minuitUtc.set(annee, mois - 1, jour, 0, 0, 0);
        long base = minuitUtc.getTimeInMillis();

        Map<Priere, Double> heures = new EnumMap<Priere, Double>(Priere.class);
        heures.put(Priere.FAJR,    fajr);
        heures.put(Priere.SHURUQ,  lever);
        heures.put(Priere.DHUHR,   midi + 1.0 / 30.0);   // midi solaire + 2 min
        heures.put(Priere.ASR,     asr);
        heures.put(Priere.MAGHRIB, coucher);
        heures.put(Priere.ISHA,    isha);

        Map<Priere, Long> out = new EnumMap<Priere, Long>(Priere.class);
        for (Map.Entry<Priere, Double> e : heures.entrySet()) {
            // Hours may be negative or past 24 for large longitudes, and added to UTC midnight
            // they still give the right instant. Example: 11.893 h adds 42,814,800 ms.
            long epoch = base + Math.round(e.getValue() * 3600000.0);
            out.put(e.getKey(), epoch);
        }
        return out;
    }

    /**
     * Prochaine prière à partir d'un instant — y compris le Fajr du lendemain
     * si toutes celles du jour sont passées.
     *
     * @return [Priere, Long epoch] ou null si rien
     */
    public static Object[] prochaine(double lat, double lon, Convention conv,
                                          boolean hanafite, long maintenant) {
        Map<Priere, Long> aujourdhui = horaires(lat, lon, conv, hanafite, maintenant);
        // cinq() leaves out SHURUQ, so sunrise is never returned. Strictly greater means a prayer
        // at exactly maintenant already counts as past.
        for (Priere p : Priere.cinq()) {
            Long t = aujourdhui.get(p);
            // Element 0 is a Priere, element 1 its Long instant in ms.
            if (t != null && t > maintenant) return new Object[]{p, t};
        }
        // Toutes passées → Fajr de demain.
        Map<Priere, Long> demain = horaires(lat, lon, conv, hanafite, maintenant + 86400000L);
        Long t = demain.get(Priere.FAJR);
        // horaires always fills FAJR, so this never returns null.
        return (t != null) ? new Object[]{Priere.FAJR, t} : null;
    }

    private Prieres() {}
}
