package siwa.myriade.myriade.outils.geometrie;

import java.util.ArrayList;
import java.util.List;

import siwa.myriade.myriade.modeles.zaaps.ZoneDeDetection;

/**
 * Les points des douze arêtes d'une zone, pour la dessiner en particules.
 */
public final class Aretes {

    /** L'écart entre deux points d'une arête, en blocs. */
    private static final double PAS = 0.5;

    private Aretes() {
    }

    /**
     * Les points des arêtes de la zone, de {@code min} à {@code max + 1} : une zone d'un seul bloc
     * dessine encore un cube. Chaque coin n'y figure qu'une fois.
     *
     * @param zone la zone
     * @return des points {@code {x, y, z}}
     */
    public static List<double[]> de(ZoneDeDetection zone) {
        double[] bas = {zone.min().x(), zone.min().y(), zone.min().z()};
        double[] haut = {zone.max().x() + 1, zone.max().y() + 1, zone.max().z() + 1};
        List<double[]> points = new ArrayList<>();
        // Pour chaque axe, les quatre arêtes qui lui sont parallèles ; les coins ne sont
        // posés que par les arêtes de l'axe x.
        for (int axe = 0; axe < 3; axe++) {
            int u = (axe + 1) % 3;
            int v = (axe + 2) % 3;
            for (double cu : new double[] {bas[u], haut[u]}) {
                for (double cv : new double[] {bas[v], haut[v]}) {
                    int nombre = (int) Math.round((haut[axe] - bas[axe]) / PAS);
                    for (int i = 0; i <= nombre; i++) {
                        if (axe != 0 && (i == 0 || i == nombre)) continue;
                        double[] p = new double[3];
                        p[axe] = bas[axe] + i * PAS;
                        p[u] = cu;
                        p[v] = cv;
                        points.add(p);
                    }
                }
            }
        }
        return points;
    }
}
