/*
 * Replaces Geocoder in tests that list it as a shadow. isPresent reports a geocoder, and
 * getFromLocation ignores its coordinates and limit, returning the address from the last repondre
 * call or an empty list before the first one.
 */
package app.zalvitix.mobile;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Joue le service de géocodage : toute instance de Geocoder répond l'adresse donnée ici. */
@Implements(Geocoder.class)
public class GeocodeurFactice {

    static Address adresse;

    /**
     * Either part may be null; MainActivityTest passes a null locality to check that the
     * sub-region then names the place.
     */
    static void repondre(String localite, String sousRegion) {
        adresse = new Address(Locale.FRANCE);
        adresse.setLocality(localite);
        adresse.setSubAdminArea(sousRegion);
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double lat, double lon, int max) {
        List<Address> lieux = new ArrayList<Address>();
        if (adresse != null) lieux.add(adresse);
        return lieux;
    }
}
