/*
 * Checks that opening the preview screen with fine location granted and a simulated GPS fix stores
 * that fix and shows two images in one column. The permission and the fix are set on the
 * application before the activity is built, so they are in place when its lifecycle runs. The test
 * then reads the stored latitude through Position and walks the first child of the content view.
 */
package app.zalvitix.mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApercuWidgetTest {

    @Test
    public void lApercuMontreLeLargePuisLeCarreEtReleveLaPosition() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before buildActivity, so the position can be read when setup runs.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(33.57);
        fix.setLongitude(-7.59);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);

        ApercuWidget apercu = Robolectric.buildActivity(ApercuWidget.class).setup().get();
        assertEquals(33.57, Position.lat(app), 1e-4);
        ViewGroup colonne = (ViewGroup) ((ViewGroup) apercu.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, colonne.getChildCount());
        // Expected pixel sizes in child order: the wide image first at 330 by 155, then the square
        // at 155 by 155.
        int[][] tailles = {{330, 155}, {155, 155}};
        for (int i = 0; i < 2; i++) {
            Bitmap b = ((BitmapDrawable) ((ImageView) colonne.getChildAt(i)).getDrawable()).getBitmap();
            assertEquals(tailles[i][0], b.getWidth());
            assertEquals(tailles[i][1], b.getHeight());
        }
    }
}
