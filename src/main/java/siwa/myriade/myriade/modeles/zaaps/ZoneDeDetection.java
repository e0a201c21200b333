package siwa.myriade.myriade.modeles.zaaps;

/**
 * Une boîte de blocs entiers, alignée sur les axes. Les bornes sont incluses : la face lointaine
 * de la boîte est en {@code max + 1}.
 *
 * <p>Les coins sont rangés axe par axe : {@code min} porte les plus petites coordonnées et
 * {@code max} les plus grandes, dans quelque ordre qu'ils soient donnés.</p>
 *
 * @param min le coin aux plus petites coordonnées
 * @param max le coin aux plus grandes coordonnées
 */
public record ZoneDeDetection(Point min, Point max) {

    /**
     * The corners are sorted axis by axis, so corners given as (11,66,10) and (10,64,10) become
     * min (10,64,10) and max (11,66,10).
     */
    public ZoneDeDetection {
        // The incoming corners are kept here because min is overwritten first, and max must still
        // be built from the original pair.
        Point un = min;
        Point autre = max;
        min = new Point(Math.min(un.x(), autre.x()), Math.min(un.y(), autre.y()), Math.min(un.z(), autre.z()));
        max = new Point(Math.max(un.x(), autre.x()), Math.max(un.y(), autre.y()), Math.max(un.z(), autre.z()));
    }

    /**
     * La zone entre deux coins opposés, donnés dans n'importe quel ordre.
     *
     * @param un    un coin
     * @param autre le coin opposé
     * @return la zone qui les contient tous les deux
     */
    public static ZoneDeDetection entre(Point un, Point autre) {
        return new ZoneDeDetection(un, autre);
    }

    /**
     * Est-ce que le bloc est dans la zone, bornes incluses.
     * @return vrai si le bloc est dans la zone
     */
    public boolean contient(int x, int y, int z) {
        return x >= min.x() && x <= max.x()
                && y >= min.y() && y <= max.y()
                && z >= min.z() && z <= max.z();
    }

    /**
     * Est-ce que la position est à moins de {@code distance} blocs de la zone, mesurée jusqu'à
     * son bord (une position dans la zone est à distance nulle).
     *
     * @param distance la distance en blocs
     * @return vrai si la position est assez proche
     */
    public boolean estProcheDe(double x, double y, double z, int distance) {
        double dx = ecart(x, min.x(), max.x());
        double dy = ecart(y, min.y(), max.y());
        double dz = ecart(z, min.z(), max.z());
        // Squared distances are compared, so no square root is needed. distance is widened to
        // double before it is squared so a large int cannot overflow.
        return dx * dx + dy * dy + dz * dz <= (double) distance * distance;
    }

    /**
     * @return le nombre de blocs de la zone
     */
    public long volume() {
        // The first factor is widened to long, so the whole product is a long. Corners (10,64,10)
        // and (11,66,10) give 2 × 3 × 1 = 6 blocks.
        return (long) (max.x() - min.x() + 1) * (max.y() - min.y() + 1) * (max.z() - min.z() + 1);
    }

    // l'écart entre une coordonnée et l'intervalle [bas, haut + 1]
    private static double ecart(double v, int bas, int haut) {
        // The result is zero inside [bas, haut + 1] and otherwise the gap to the nearer face. With
        // bas 10 and haut 11, v 11.9 gives 0 and v 12.5 gives 0.5.
        return Math.max(bas - v, Math.max(0, v - (haut + 1)));
    }
}
