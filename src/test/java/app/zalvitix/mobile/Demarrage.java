/*
 * The fix coordinates come from the lat and lon system properties and the place name from ville,
 * with Paris as the default for all three. After the activity starts and a widget is placed, the
 * main looper is drained for about 3 s. The test then captures the widget's bitmap, renders the
 * preview activity's content view into a bitmap, and prints both file paths with the stored
 * position and city.
 */
package app.zalvitix.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Le démarrage de l'application sous Robolectric, son hôte ici : on joue la part de l'hôte
 * (permission, position, géocodage, pose d'un widget) et on écrit ce qu'il montre dans target/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocodeurFactice.class, qualifiers = "xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Demarrage {

    @Test
    public void demarrer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = app.getSystemService(LocationManager.class);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(Double.parseDouble(System.getProperty("lat", "48.8566")));
        fix.setLongitude(Double.parseDouble(System.getProperty("lon", "2.3522")));
        // The fix carries the current time, so its age is zero when the activity reads it.
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(fix);
        // A null sub-region leaves the locality as the only name the geocoder returns.
        GeocodeurFactice.repondre(System.getProperty("ville", "Paris"), null);

        Robolectric.buildActivity(MainActivity.class).setup();
        AppWidgetManager awm = AppWidgetManager.getInstance(app);
        int id = shadowOf(awm).createWidgets(WidgetPrieres.class, R.layout.widget_prieres, 1)[0];
        // Le temps que le géocodage et les décors arrivent, et que leurs redessins passent.
        for (int i = 0; i < 30; i++) {
            // The sleep lets work on other threads progress, and idle() then runs whatever it
            // posted to the main looper; 30 rounds give about 3 s.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ImageView image = shadowOf(awm).getViewFor(id).findViewById(R.id.widget_image);
        File widget = ecrire(((BitmapDrawable) image.getDrawable()).getBitmap(), "widget.png");

        View ecran = Robolectric.buildActivity(ApercuWidget.class).setup().get()
                .findViewById(android.R.id.content);
        // Measuring with UNSPECIFIED gives the content view its natural size, and layout must
        // follow before draw; a zero measured size would make createBitmap throw.
        ecran.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        ecran.layout(0, 0, ecran.getMeasuredWidth(), ecran.getMeasuredHeight());
        Bitmap apercu = Bitmap.createBitmap(ecran.getMeasuredWidth(), ecran.getMeasuredHeight(),
                Bitmap.Config.ARGB_8888);
        ecran.draw(new Canvas(apercu));
        File ecranApercu = ecrire(apercu, "apercu.png");

        System.out.println("Widget : " + widget.getAbsolutePath());
        System.out.println("Aperçu : " + ecranApercu.getAbsolutePath());
        System.out.println("Position : " + Position.lat(app) + ", " + Position.lon(app)
                + ", ville : " + Position.ville(app));
    }

    /**
     * The path is relative to the working directory of the test run, and the target directory must
     * already exist or FileOutputStream throws.
     */
    private static File ecrire(Bitmap b, String nom) throws Exception {
        File f = new File("target", nom);
        FileOutputStream out = new FileOutputStream(f);
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return f;
    }
}
