/*
 * Checks the prayer-time calculation in Prieres: UTC times for one day in Paris, the order each
 * convention's angles imply, the next-prayer lookup and the fallbacks at high latitude. Every case
 * is a direct call to Prieres.horaires or Prieres.prochaine with fixed coordinates and a fixed
 * instant, so no Android runtime is needed. Times are compared to references within two minutes
 * through proche.
 */
package app.zalvitix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.zalvitix.mobile.Prieres.Convention;
import app.zalvitix.mobile.Prieres.Priere;

import java.time.Instant;
import java.util.Map;

import org.junit.Test;

public class PrieresTest {

    private static final long MIN = 60_000L;
    /** Paris, le 21 juin 2026 à midi UTC. */
    private static final double LAT = 48.8566, LON = 2.3522;
    private static final long JOUR = Instant.parse("2026-06-21T12:00:00Z").toEpochMilli();

    private static Map<Priere, Long> paris(String methode, boolean hanafite) {
        return Prieres.horaires(LAT, LON, Convention.parIdentifiant(methode), hanafite, JOUR);
    }

    private static void proche(String attendu, long t) {
        // The expected hour and minute are read as UTC on the same day as JOUR, and the failure
        // message shows the instant obtained.
        long ref = Instant.parse("2026-06-21T" + attendu + ":00Z").toEpochMilli();
        assertTrue(attendu + " attendu, " + Instant.ofEpochMilli(t) + " obtenu",
                Math.abs(t - ref) <= 2 * MIN);
    }

    @Test
    public void horairesDeParisDansLOrdreEtProchesDeLaReference() {
        Map<Priere, Long> h = paris("uoif", false);
        long avant = 0;
        for (Priere p : Priere.values()) {
            // Strictly increasing over Priere.values(), so the enum order must be the order of the
            // day.
            assertTrue(p + " dans l'ordre", h.get(p) > avant);
            avant = h.get(p);
        }
        proche("02:04", h.get(Priere.FAJR));
        proche("03:47", h.get(Priere.SHURUQ));
        // Dhuhr is expected 2 minutes after the midday the other times are built around, so 2
        // minutes are removed before comparing; the 70° N test relies on the same offset.
        proche("11:52", h.get(Priere.DHUHR) - 2 * MIN);
        proche("16:10", h.get(Priere.ASR));
        // The hanafite school moves Asr later, here from 16:10 to 17:24, 74 minutes.
        proche("17:24", paris("uoif", true).get(Priere.ASR));
        proche("19:58", h.get(Priere.MAGHRIB));
        proche("21:41", h.get(Priere.ISHA));
    }

    @Test
    public void chaqueConventionDeplaceFajrEtIshaSelonSesAngles() {
        // À l'équinoxe, au Caire : tous les angles sont atteints.
        long equinoxe = Instant.parse("2026-03-20T12:00:00Z").toEpochMilli();
        // Each list is ordered so that the assertion messages hold: the Fajr list runs from larger
        // to smaller angle, the Isha list from smaller to larger.
        String[] parFajr = {"egypte", "oumm-al-qura", "mwl", "isna", "uoif"};
        String[] parIsha = {"isna", "mwl", "egypte", "karachi"};
        long avant = 0;
        for (String m : parFajr) {
            long fajr = Prieres.horaires(30.04, 31.24, Convention.parIdentifiant(m), false, equinoxe)
                    .get(Priere.FAJR);
            assertTrue(m + " : un angle plus petit, un Fajr plus tard", fajr > avant);
            avant = fajr;
        }
        avant = 0;
        for (String m : parIsha) {
            long isha = Prieres.horaires(30.04, 31.24, Convention.parIdentifiant(m), false, equinoxe)
                    .get(Priere.ISHA);
            assertTrue(m + " : un angle plus grand, une Isha plus tard", isha > avant);
            avant = isha;
        }
        Map<Priere, Long> oumm = paris("oumm-al-qura", false);
        // Oumm al-Qura is expected to put Isha exactly 90 minutes after Maghrib, within 1 ms, at a
        // date when an angle would give another value.
        assertEquals(90 * MIN, oumm.get(Priere.ISHA) - oumm.get(Priere.MAGHRIB), 1);
        // A null or unknown identifier falls back to uoif; whole maps are compared, so every
        // prayer must match.
        assertEquals(paris("uoif", false), paris(null, false));
        assertEquals(paris("uoif", false), paris("inconnue", false));
        // mwl and karachi give the same Fajr, so their difference shows at Isha, where the parIsha
        // order above puts karachi after mwl.
        assertEquals(paris("mwl", false).get(Priere.FAJR),
                paris("karachi", false).get(Priere.FAJR));
    }

    @Test
    public void prochaineDonneLaSuivanteDesCinqEtLeFajrDuLendemain() {
        Convention uoif = Convention.parIdentifiant("uoif");
        Map<Priere, Long> h = paris("uoif", false);
        // Entre Fajr et le lever : Dhuhr, jamais le lever.
        Object[] p = Prieres.prochaine(LAT, LON, uoif, false, h.get(Priere.FAJR) + MIN);
        assertEquals(Priere.DHUHR, p[0]);
        assertEquals(h.get(Priere.DHUHR), p[1]);
        // Une prière à l'instant même est passée.
        assertEquals(Priere.MAGHRIB, Prieres.prochaine(LAT, LON, uoif, false, h.get(Priere.ASR))[0]);
        // Après Isha : le Fajr du lendemain.
        p = Prieres.prochaine(LAT, LON, uoif, false, h.get(Priere.ISHA) + MIN);
        assertEquals(Priere.FAJR, p[0]);
        // The next-day Fajr is computed from JOUR plus exactly 24 hours and must equal what
        // prochaine returns.
        assertEquals(Prieres.horaires(LAT, LON, uoif, false, JOUR + 86_400_000L).get(Priere.FAJR), p[1]);
    }

    @Test
    public void replisQuandLeSoleilNAtteintPasLAngle() {
        Convention uoif = Convention.parIdentifiant("uoif");
        // À 60° N en juin, le soleil se couche mais ne descend pas à 12° : demi-nuit.
        Map<Priere, Long> h = Prieres.horaires(60, 25, uoif, false, JOUR);
        // The night is the day minus the span from sunrise to sunset; Fajr is expected half a
        // night before sunrise and Isha half a night after sunset.
        long nuit = 86_400_000L - (h.get(Priere.MAGHRIB) - h.get(Priere.SHURUQ));
        assertEquals(h.get(Priere.SHURUQ) - nuit / 2, h.get(Priere.FAJR), 1);
        assertEquals(h.get(Priere.MAGHRIB) + nuit / 2, h.get(Priere.ISHA), 1);
        // À 70° N en juin, le soleil ne se couche pas : lever et coucher à 6 h de midi.
        h = Prieres.horaires(70, 25, uoif, false, JOUR);
        // Midday is recovered by removing the 2-minute Dhuhr offset; Fajr and Isha then sit 12 h
        // either side of it, a full day apart.
        long midi = h.get(Priere.DHUHR) - 2 * MIN;
        assertEquals(midi - 6 * 60 * MIN, h.get(Priere.SHURUQ), 1);
        assertEquals(midi + 6 * 60 * MIN, h.get(Priere.MAGHRIB), 1);
        assertEquals(midi - 12 * 60 * MIN, h.get(Priere.FAJR), 1);
        assertEquals(midi + 12 * 60 * MIN, h.get(Priere.ISHA), 1);
    }
}
