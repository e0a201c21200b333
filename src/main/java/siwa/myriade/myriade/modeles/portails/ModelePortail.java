package siwa.myriade.myriade.modeles.portails;

import java.util.List;
import java.util.Locale;

import siwa.myriade.myriade.modeles.zaaps.Point;
import siwa.myriade.myriade.modeles.zaaps.ZoneDeDetection;

/**
 * Un modèle de portail : ses dimensions, son centre, ses réglages de spirales et ses blocs.
 *
 * @param blocs           les blocs du portail, chacun avec sa position et son état
 * @param centre          le centre du portail, en coordonnées du modèle
 * @param echelleSpirale  l'échelle des spirales de particules
 * @param decalageSpirales le décalage appliqué aux spirales
 */
public record ModelePortail(
        String taille,
        String materiau,
        int largeur,
        int hauteur,
        int profondeur,
        double[] centre,
        double echelleSpirale,
        double decalageSpirales,
        List<ModelePortail.BlocDeModele> blocs
) {

    public static final int ENFONCEMENT = 1;
    /** La hauteur de la zone de détection. */
    public static final int HAUTEUR_ZONE = 4;
    /** Le recul, devant le portail, où le voyageur débarque. */
    public static final int RECUL_ARRIVEE = 3;

    /** Le nom du portail : la taille suivie de la matière. */
    public String nom() {
        return taille + "_" + materiau;
    }

    /**
     * La zone de détection : l'étendue en largeur des vitraux (les panneaux de verre) de la première
     * rangée, de {@code y = 1} jusqu'au plus à {@code y = 4}, sur toute la profondeur.
     */
    public ZoneDeDetection zoneLocale() {
        // Starts as an empty range that only glass panes of the front row (z = 0) widen.
        int xMin = Integer.MAX_VALUE;
        int xMax = Integer.MIN_VALUE;
        for (BlocDeModele bloc : blocs) {
            if (bloc.z() != 0 || !bloc.estUneVitre()) continue;
            xMin = Math.min(xMin, bloc.x());
            xMax = Math.max(xMax, bloc.x());
        }
        // True only when the front row holds no glass pane.
        if (xMin > xMax) {
            // Le modèle ne livre aucun panneau de verre : on retombe sur le corps du portail.
            xMin = 0;
            xMax = largeur - 1;
        }
        // The top is capped at y = 4. A model 3 high gives y from 1 to 2, and the depth spans
        // every row from 0 to profondeur - 1.
        return new ZoneDeDetection(
                new Point(xMin, 1, 0),
                new Point(xMax, Math.min(hauteur, 5) - 1, profondeur - 1)
        );
    }

    /**
     * Le point d'arrivée du modèle : devant la porte, face au centre, en {@code y = 1}.
     */
    public Point arriveeLocale() {
        // The centre x is floored, so 2.5 gives 2; z = -3 lies three blocks in front of the front
        // row, z = 0.
        return new Point((int) Math.floor(centre[0]), 1, -RECUL_ARRIVEE);
    }

    /**
     * Un bloc du modèle : son état complet ({@code cherry_stairs[facing=north]}) et sa position dans
     * le cube englobant du portail.
     */
    public record BlocDeModele(int x, int y, int z, String etat) {

        /** Le type seul, sans ses particularités. */
        public String type() {
            // "cherry_stairs[facing=north]" gives "cherry_stairs"; a state without brackets is
            // taken whole.
            int crochet = etat.indexOf('[');
            return (crochet < 0 ? etat : etat.substring(0, crochet)).toLowerCase(Locale.ROOT);
        }

        boolean estUneVitre() {
            // Les panneaux colorés s'appellent light_blue_stained_glass_pane, etc.
            return type().endsWith("glass_pane");
        }
    }
}
