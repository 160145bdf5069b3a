/*
 * Draws a home-screen widget as one bitmap showing the next prayer's name and time, a countdown
 * and, in the wide layout, a grid of the day's five times. Each redraw passes through dessiner,
 * which picks a square or wide layout from the size the host reports, then peindre, which paints
 * everything into a bitmap sized from that. Fractional positions and text sizes come from
 * Decors.points and are mapped onto the cover-scaled background. After every system update or
 * REDESSINER broadcast, planifier sets one alarm that sends REDESSINER again, so the redraws keep
 * themselves going.
 */
package app.zalvitix.mobile;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.RemoteViews;

import java.util.Locale;
import java.util.Map;

/**
 * Le widget d'accueil : il affiche la prochaine prière, son heure et le temps
 * restant, et, dans le format large, les horaires des cinq prières du jour.
 *
 * Tout est peint dans un seul bitmap posé dans la vue distante ; une alarme
 * relance le dessin, plus souvent à l'approche de la prochaine prière.
 */
public class WidgetPrieres extends AppWidgetProvider {

    /**
     * Custom action shared by redessiner, the alarm PendingIntent and onReceive; all three must
     * use this same string for the alarm to be matched and cancelled.
     */
    private static final String REDESSINER = "app.zalvitix.mobile.REDESSINER";

    private static final int VIOLET = Color.rgb(0x3d, 0x21, 0xb8);
    private static final int CREME = Color.rgb(0xfc, 0xf7, 0xe6);
    private static final int OR = Color.rgb(0xff, 0xb8, 0x17);

    /**
     * Redraws each requested instance, then re-arms the alarm that sends REDESSINER.
     */
    @Override
    public void onUpdate(Context contexte, AppWidgetManager gestionnaire, int[] identifiants) {
        for (int id : identifiants) dessiner(contexte, gestionnaire, id);
        planifier(contexte);
    }

    /**
     * A resize only redraws; it does not reschedule, so the existing alarm stays in place.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context contexte, AppWidgetManager gestionnaire,
                                          int identifiant, Bundle options) {
        dessiner(contexte, gestionnaire, identifiant);
    }

    @Override
    public void onReceive(Context contexte, Intent intention) {
        // The superclass call comes first so standard widget broadcasts still reach onUpdate,
        // onDisabled and the other callbacks; only the custom action is handled below.
        super.onReceive(contexte, intention);
        if (REDESSINER.equals(intention.getAction())) {
            AppWidgetManager gestionnaire = AppWidgetManager.getInstance(contexte);
            // The broadcast carries no widget ids, so every instance of this provider is looked up
            // and redrawn.
            int[] ids = gestionnaire.getAppWidgetIds(new ComponentName(contexte, WidgetPrieres.class));
            for (int id : ids) dessiner(contexte, gestionnaire, id);
            planifier(contexte);
        }
    }

    /**
     * Cancelling works because reveil rebuilds an equal PendingIntent: same class, action and
     * request code.
     */
    @Override
    public void onDisabled(Context contexte) {
        AlarmManager alarme = (AlarmManager) contexte.getSystemService(Context.ALARM_SERVICE);
        if (alarme != null) alarme.cancel(reveil(contexte));
    }

    /** Demande le redessin de tous les widgets. */
    public static void redessiner(Context contexte) {
        // The intent is explicit so the broadcast reaches only this provider, whose onReceive then
        // redraws all instances.
        Intent intention = new Intent(contexte, WidgetPrieres.class);
        intention.setAction(REDESSINER);
        contexte.sendBroadcast(intention);
    }

    /**
     * With a fixed request code of 0 and FLAG_UPDATE_CURRENT, every call returns the same
     * PendingIntent, so each new alarm replaces the previous one and never adds a second.
     */
    private static PendingIntent reveil(Context contexte) {
        Intent intention = new Intent(contexte, WidgetPrieres.class).setAction(REDESSINER);
        return PendingIntent.getBroadcast(contexte, 0, intention,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Prochain réveil : toutes les 15 min au loin, toutes les 5 min dans l'heure
     * qui précède la prière, chaque minute dans les 10 dernières minutes, et juste
     * après l'heure de la prière si elle tombe avant.
     */
    private void planifier(Context contexte) {
        // Worked steps: 40 min before the prayer the step is 5 min; 8 min before it is 1 min; 30 s
        // before, 30 s is below the 1 min step, so the step becomes 32 s and the redraw lands just
        // after the time. If no position is known, it stays 15 min.
        long maintenant = System.currentTimeMillis();
        long pas = 15 * 60_000L;
        if (Position.connue(contexte)) {
            Object[] suivante = Prieres.prochaine(Position.lat(contexte), Position.lon(contexte),
                    Prieres.Convention.parIdentifiant(Position.methode(contexte)), Position.hanafite(contexte),
                    maintenant);
            if (suivante != null) {
                // A zero or negative restant falls into the 1 min case, and the restant > 0 check
                // then leaves that step unchanged.
                long restant = (long) suivante[1] - maintenant;
                if (restant <= 10 * 60_000L) pas = 60_000L;
                else if (restant <= 60 * 60_000L) pas = 5 * 60_000L;
                if (restant > 0 && restant < pas) pas = restant + 2_000L;
            }
        }
        AlarmManager alarme = (AlarmManager) contexte.getSystemService(Context.ALARM_SERVICE);
        if (alarme != null) {
            // RTC does not wake a sleeping device, and set() may be deferred by the system, so
            // redraws happen at approximate times.
            alarme.set(AlarmManager.RTC, maintenant + pas, reveil(contexte));
        }
    }

    private void dessiner(Context contexte, AppWidgetManager gestionnaire, int identifiant) {
        Bundle options = gestionnaire.getAppWidgetOptions(identifiant);
        float densite = contexte.getResources().getDisplayMetrics().density;

        // Carré ou large selon la fenêtre réellement offerte au widget.
        int largeur = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250);
        int hauteur = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 120);
        if (largeur <= 0) largeur = 250;
        if (hauteur <= 0) hauteur = 120;
        String format = largeur > hauteur * 1.4 ? "large" : "carre";

        Decors.rafraichir(contexte, format);

        // Density is capped at 2, so on a density-3 screen 250 dp becomes 500 px, not 750, which
        // keeps the bitmap small.
        float echelle = Math.min(densite, 2f);
        Bitmap image = peindre(contexte, format,
                Math.round(largeur * echelle), Math.round(hauteur * echelle));

        RemoteViews vues = new RemoteViews(contexte.getPackageName(), R.layout.widget_prieres);
        vues.setImageViewBitmap(R.id.widget_image, image);

        // Tapping anywhere on the image opens MainActivity.
        Intent ouvrir = new Intent(contexte, MainActivity.class);
        vues.setOnClickPendingIntent(R.id.widget_image, PendingIntent.getActivity(
                contexte, 0, ouvrir,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        gestionnaire.updateAppWidget(identifiant, vues);
    }

    private static Typeface massif(Context contexte) {
        return Typeface.createFromAsset(contexte.getAssets(), "fonts/GintoNord-Black.ttf");
    }

    private static Typeface demi(Context contexte) {
        return Typeface.createFromAsset(contexte.getAssets(), "fonts/GintoNord-Bold.ttf");
    }

    private static String heureCourte(long t) {
        return new java.text.SimpleDateFormat("HH:mm", Locale.FRANCE).format(new java.util.Date(t));
    }

    // Arrondi à la minute supérieure (au-delà de la première seconde entamée).
    private static String dureeCourte(long de, long a) {
        final int minute = 60_000;
        long minutes = Math.max(0, (a - de + (minute - 1_000)) / minute);
        if (minutes < 60) return minutes + " MIN";
        long heures = minutes / 60, reste = minutes % 60;
        return reste == 0 ? heures + " H" : heures + " H " + reste;
    }

    /** Dessine le widget dans un bitmap de la taille donnée. */
    static Bitmap peindre(Context contexte, String format, int largeurPx, int hauteurPx) {
        // RGB_565 has no alpha channel, so the canvas is filled with the background color before
        // anything else is drawn.
        Bitmap sortie = Bitmap.createBitmap(largeurPx, hauteurPx, Bitmap.Config.RGB_565);
        Canvas toile = new Canvas(sortie);

        // Fond violet, puis l'image de décor ; la ressource figée sert de secours.
        toile.drawColor(VIOLET);
        // If no background image is found, the plain fill remains, lImage and hImage equal the
        // bitmap size, and ox and oy become zero.
        Bitmap fond = Decors.image(contexte, format,
                "carre".equals(format) ? R.drawable.fond_carre : R.drawable.fond_large);
        Decors.Points pts = Decors.points(contexte, format);
        float lImage = largeurPx, hImage = hauteurPx;
        if (fond != null && fond.getWidth() > 0 && fond.getHeight() > 0) {
            // Cover scaling takes the larger ratio so the image fills both sides and the overflow
            // is cropped. For a 500×240 bitmap and a 1000×400 image, s = 0.6, giving 600×240
            // centered at ox = −50; a fraction of 0.5 then maps to −50 + 300 = 250.
            float s = Math.max((float) largeurPx / fond.getWidth(), (float) hauteurPx / fond.getHeight());
            lImage = fond.getWidth() * s; hImage = fond.getHeight() * s;
            RectF ou = new RectF((largeurPx - lImage) / 2f, (hauteurPx - hImage) / 2f,
                    (largeurPx + lImage) / 2f, (hauteurPx + hImage) / 2f);
            Paint lisse = new Paint(Paint.FILTER_BITMAP_FLAG);
            toile.drawBitmap(fond, null, ou, lisse);
        }
        // Repère de la géométrie : l'image couvre le widget, centrée et rognée ;
        // une position fractionnaire du décor se mappe par (origine + fraction × dimension de l'image).
        float unite = hImage, ox = (largeurPx - lImage) / 2f, oy = (hauteurPx - hImage) / 2f;

        // Without a stored position no times can be computed, so only a centered prompt is drawn
        // on the background.
        if (!Position.connue(contexte)) {
            Paint p = texte(contexte, false, unite * .09f, Color.WHITE);
            p.setTextAlign(Paint.Align.CENTER);
            ecrire(toile, "Ouvre ZalviTix", p, largeurPx / 2f, hauteurPx / 2f);
            return sortie;
        }

        Prieres.Convention conv = Prieres.Convention.parIdentifiant(Position.methode(contexte));
        boolean hanafite = Position.hanafite(contexte);
        long maintenant = System.currentTimeMillis();
        Object[] suivante = Prieres.prochaine(Position.lat(contexte), Position.lon(contexte), conv,
                hanafite, maintenant);
        Map<Prieres.Priere, Long> jour = Prieres.horaires(Position.lat(contexte), Position.lon(contexte), conv,
                hanafite, maintenant);

        // When no next prayer is found, the bitmap keeps just the background.
        if (suivante == null) return sortie;
        String nom = ((Prieres.Priere) suivante[0]).nom;
        long heure = (long) suivante[1];

        // Le nom de la prière et son heure, centrés dans la carte.
        String titre = nom.toUpperCase(Locale.FRANCE);
        String quand = heureCourte(heure);
        // Widths are fractions of the scaled image width, and text sizes are fractions of its
        // height (unite), not of the widget's own size.
        float largeurCarte = (float) (lImage * pts.carteLargeur);
        Paint pn = texte(contexte, true, (float) (pts.nomTaille * unite), VIOLET);
        Paint ph = texte(contexte, true, (float) (pts.heureTaille * unite), VIOLET);
        pn.setTextAlign(Paint.Align.CENTER);
        ph.setTextAlign(Paint.Align.CENTER);
        ajuster(pn, titre, largeurCarte);
        ajuster(ph, quand, largeurCarte);
        float cx = ox + (float) (pts.carteX * lImage), cy = oy + (float) (pts.carteY * hImage);
        // Both lines are stacked by their real glyph heights plus a small gap, and the whole stack
        // is centered on cy.
        float hn = glyphes(pn, titre), hh = glyphes(ph, quand), ecart = unite * .020f;
        float haut = cy - (hn + hh + ecart) / 2f;
        poser(toile, titre, pn, cx, haut + hn);
        poser(toile, quand, ph, cx, haut + hn + ecart + hh);

        // Lockup posé à sa propre position quand le décor en donne une.
        Bitmap lockup = BitmapFactory.decodeResource(contexte.getResources(), R.drawable.lockup);
        // A negative logoX means the background gives no spot for the lockup, which is then drawn
        // at the top of the countdown column instead.
        if (pts.logoX >= 0 && lockup != null) {
            float hl = (float) (pts.logoTaille * unite), ll = lockup.getWidth() * hl / lockup.getHeight();
            float x = ox + (float) (pts.logoX * lImage), y = oy + (float) (pts.logoY * hImage);
            toile.drawBitmap(lockup, null, new RectF(x - ll / 2, y - hl / 2, x + ll / 2, y + hl / 2),
                    new Paint(Paint.FILTER_BITMAP_FLAG));
        }

        // Le compte à rebours : aligné à droite dans le large, centré dans le carré.
        Paint pl = texte(contexte, false, (float) (pts.libelleTaille * unite), Color.argb(0xdc, 0xff, 0xff, 0xff));
        Paint pt = texte(contexte, true, (float) (pts.timerTaille * unite), Color.WHITE);
        boolean droite = "large".equals(format);
        pl.setTextAlign(droite ? Paint.Align.RIGHT : Paint.Align.CENTER);
        pt.setTextAlign(droite ? Paint.Align.RIGHT : Paint.Align.CENTER);
        float colX = ox + (float) (pts.colonneX * lImage);
        // colonneX is the column center; right-aligned text needs its anchor on the right edge, so
        // half the column width is added.
        if (droite) colX += (float) (pts.colonneLargeur * lImage) / 2f;
        float colY = oy + (float) (pts.colonneY * hImage);

        String reste = dureeCourte(maintenant, heure);
        float largeurColonne = (float) (lImage * pts.colonneLargeur);
        ajuster(pl, "DANS", largeurColonne);
        ajuster(pt, reste, largeurColonne);

        // Pile centrée sur la colonne : sans position propre, le lockup se place en tête.
        float hLogo = (pts.logoX < 0 && lockup != null) ? (float) (unite * pts.logoTaille) : 0f;
        float total = hauteur(pl) + hLogo + hauteur(pt);
        float y = colY - total / 2f;
        if (hLogo > 0) {
            float ll = lockup.getWidth() * hLogo / lockup.getHeight();
            // Wide layout: the lockup's right edge sits on colX, matching the right-aligned text.
            // Square layout: xd = colX + ll/2, so the lockup is centered.
            float xd = droite ? colX : colX + ll / 2f;
            toile.drawBitmap(lockup, null, new RectF(xd - ll, y, xd, y + hLogo), new Paint(Paint.FILTER_BITMAP_FLAG));
            y += hLogo;
        }
        ecrire(toile, "DANS", pl, colX, y + hauteur(pl) / 2f);
        y += hauteur(pl);
        ecrire(toile, reste, pt, colX, y + hauteur(pt) / 2f);

        // La grille des cinq, dans le large seulement.
        if ("large".equals(format)) {
            Paint pcn = texte(contexte, false, (float) (unite * pts.casesNomTaille), VIOLET);
            Paint pch = texte(contexte, true, (float) (pts.casesHeureTaille * unite), VIOLET);
            pcn.setTextAlign(Paint.Align.CENTER);
            pch.setTextAlign(Paint.Align.CENTER);
            float marge = largeurPx * .045f, ecartH = largeurPx * .012f;
            // Five equal boxes between two 4.5% margins with four 1.2% gaps. At 500 px wide: (500
            // − 45 − 24) / 5 ≈ 86.2 px each.
            float largeurCase = (largeurPx - 2 * marge - 4 * ecartH) / 5f;
            float hauteurCase = hauteur(pcn) + hauteur(pch) + hauteurPx * .044f;
            float ccy = oy + (float) (pts.casesY * hImage);
            Paint fondCase = new Paint(Paint.ANTI_ALIAS_FLAG), bord = new Paint(Paint.ANTI_ALIAS_FLAG);
            bord.setStyle(Paint.Style.STROKE);
            bord.setStrokeWidth(Math.max(1.5f, hauteurPx * .016f));
            bord.setColor(Color.WHITE);
            Prieres.Priere[] cinq = Prieres.Priere.cinq();
            for (int i = 0; i < cinq.length; i++) {
                Long instant = jour.get(cinq[i]);
                // A prayer missing from the day's map leaves an empty slot, and the rest keep
                // their positions.
                if (instant == null) continue;
                // The box whose prayer has the same name as the next prayer is filled with the
                // highlight color.
                boolean courante = cinq[i].nom.equals(nom);
                float x = marge + i * (largeurCase + ecartH);
                RectF boite = new RectF(x, ccy - hauteurCase / 2f, x + largeurCase, ccy + hauteurCase / 2f);
                fondCase.setColor(courante ? OR : CREME);
                float rayon = hauteurPx * .09f;
                toile.drawRoundRect(boite, rayon, rayon, fondCase);
                toile.drawRoundRect(boite, rayon, rayon, bord);
                String nomCase = cinq[i].nom.toUpperCase(Locale.FRANCE);
                String heureCase = heureCourte(instant);
                float dedans = largeurCase * .88f;
                // Each box shrinks its own copies of the paints, so a long name in one box does
                // not reduce text size in the boxes after it.
                Paint pcni = new Paint(pcn), pchi = new Paint(pch);
                ajuster(pcni, nomCase, dedans);
                ajuster(pchi, heureCase, dedans);
                // Nom au-dessus du centre de la case, heure en dessous.
                ecrire(toile, nomCase, pcni, boite.centerX(), ccy - hauteurCase * .22f);
                ecrire(toile, heureCase, pchi, boite.centerX(), ccy + hauteurCase * .22f);
            }
        }
        return sortie;
    }

    private static Paint texte(Context c, boolean gras, float taille, int couleur) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setTypeface(gras ? massif(c) : demi(c));
        p.setTextSize(taille);
        p.setColor(couleur);
        return p;
    }

    /**
     * The full line height (ascent is negative), used to stack lines regardless of which glyphs
     * they contain.
     */
    private static float hauteur(Paint p) {
        Paint.FontMetrics fm = p.getFontMetrics();
        return fm.descent - fm.ascent;
    }

    private static void ecrire(Canvas toile, String s, Paint p, float x, float milieu) {
        Paint.FontMetrics fm = p.getFontMetrics();
        // This centers the font's line box on milieu. With ascent −40 and descent 10, the baseline
        // is milieu + 15, so the box spans milieu − 25 to milieu + 25.
        toile.drawText(s, x, milieu - (fm.ascent + fm.descent) / 2f, p);
    }

    /** Hauteur des glyphes réellement dessinés (getTextBounds). */
    private static float glyphes(Paint p, String s) {
        android.graphics.Rect r = new android.graphics.Rect();
        p.getTextBounds(s, 0, s.length(), r);
        return r.height();
    }

    /** Pose un texte de sorte que le bas de ses glyphes tombe sur la ligne donnée. */
    private static void poser(Canvas toile, String s, Paint p, float x, float bas) {
        android.graphics.Rect r = new android.graphics.Rect();
        p.getTextBounds(s, 0, s.length(), r);
        // r.bottom is the glyphs' extent below the baseline, so subtracting it puts their lowest
        // pixel on the line bas.
        toile.drawText(s, x, bas - r.bottom, p);
    }

    /** Réduit la taille jusqu'à ce que le texte tienne dans la largeur demandée. */
    private static void ajuster(Paint p, String s, float largeur) {
        // A non-positive target width leaves the size untouched and does not shrink it to the
        // floor.
        if (largeur <= 0) return;
        android.graphics.Rect r = new android.graphics.Rect();
        // Each pass cuts the size by 5%. The loop stops at 40 passes (about 13% of the start size)
        // or once the size is 6 px or less, so very long text can still overflow.
        for (int i = 0; i < 40 && p.getTextSize() > 6; i++) {
            p.getTextBounds(s, 0, s.length(), r);
            if (r.width() <= largeur) return;
            p.setTextSize(p.getTextSize() * .95f);
        }
    }
}
