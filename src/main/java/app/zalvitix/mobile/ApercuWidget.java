/*
 * Activity that previews the widget's wide and square formats, stacked in a dark vertical column.
 * onCreate first asks Position for a fresh location, then passes each format to ajouter, which
 * paints it through WidgetPrieres.peindre and adds it as an image.
 */
package app.zalvitix.mobile;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Aperçu du rendu du widget, dans une activité : on y voit le format large
 * et le format carré l'un sous l'autre.
 */
public class ApercuWidget extends Activity {

    @Override
    protected void onCreate(Bundle etat) {
        super.onCreate(etat);
        Position.relever(this);

        // At density 3, the scale is capped to 2, so the wide format is painted at 660×310 px but
        // shown in a 990×465 px view.
        float d = getResources().getDisplayMetrics().density;
        // On peint à la densité de l'écran, plafonnée au double.
        float echelle = Math.min(d, 2f);

        LinearLayout colonne = new LinearLayout(this);
        colonne.setOrientation(LinearLayout.VERTICAL);
        colonne.setBackgroundColor(Color.rgb(20, 20, 26));
        colonne.setPadding((int) (12 * d), (int) (24 * d), (int) (12 * d), (int) (12 * d));

        ajouter(colonne, "large", 330, 155, echelle, d);
        ajouter(colonne, "carre", 155, 155, echelle, d);

        setContentView(colonne);
    }

    /**
     * The bitmap's pixel size follows echelle, while the view's size follows densite.
     */
    private void ajouter(LinearLayout parent, String format, int largeurDp, int hauteurDp,
                         float echelle, float densite) {
        Bitmap b = WidgetPrieres.peindre(this, format,
                Math.round(largeurDp * echelle), Math.round(hauteurDp * echelle));
        ImageView v = new ImageView(this);
        v.setImageBitmap(b);
        v.setAdjustViewBounds(true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                (int) (largeurDp * densite), (int) (hauteurDp * densite));
        lp.bottomMargin = (int) (16 * densite);
        parent.addView(v, lp);
    }
}
