package siwa.myriade.myriade.modeles.portails;

import org.bukkit.block.structure.StructureRotation;

import siwa.myriade.myriade.modeles.zaaps.Point;
import siwa.myriade.myriade.modeles.zaaps.ZoneDeDetection;

/**
 * Un emplacement concret pour un modèle de portail : le monde, l'origine en coordonnées du monde et
 * l'orientation.
 *
 * @param monde     le nom du monde de pose
 * @param origine   le bloc du monde qui reçoit le coin (0, 0, 0) du cube englobant du modèle
 * @param rotation  l'orientation du portail dans le monde (tournée sur l'axe vertical)
 * @param modele    le modèle de portail à poser
 */
public record Placement(
        String monde,
        Point origine,
        StructureRotation rotation,
        ModelePortail modele
) {

    /**
     * Place le portail devant le voyageur : à {@code distance} blocs droit devant lui, un bloc sous
     * ses pieds.
     *
     * @param yaw l'orientation du voyageur en degrés
     */
    public static Placement devant(String monde, Point pieds, float yaw,
                                   ModelePortail modele, int distance) {
        // The yaw is snapped to the nearest quarter turn, so the portal always sits on a block
        // axis.
        StructureRotation rotation = rotationVers(yaw);
        // La direction « devant » après rotation, à plat.
        int[] avant = tourner(0, 1, rotation);
        // Le centre de la face avant s'avance de distance blocs dans le monde.
        Point faceAvant = new Point(
                pieds.x() + avant[0] * distance,
                pieds.y() - 1,
                pieds.z() + avant[1] * distance
        );
        // L'origine se déduit en retirant le décalage du centre, une fois tourné.
        int[] decalage = tourner(
                (int) Math.floor(modele.centre()[0]), 0, rotation);
        // Shifting back by the rotated centre puts the front face's centre column straight ahead.
        // With NONE, centre x 2.5, feet (10, 64, 10) and distance 5, faceAvant is (10, 63, 15) and
        // origine is (8, 63, 15).
        Point origine = new Point(
                faceAvant.x() - decalage[0],
                faceAvant.y(),
                faceAvant.z() - decalage[1]
        );
        return new Placement(monde, origine, rotation, modele);
    }

    /**
     * La rotation correspondant à une orientation horizontale.
     *
     * @param yaw L'orientation horizontale en degrés.
     * @return La rotation correspondant au quart de tour le plus proche.
     */
    static StructureRotation rotationVers(float yaw) {
        // floorMod keeps negative yaws within 0 to 3: -100 gives round(-1.11) = -1, then 3,
        // COUNTERCLOCKWISE_90. Halves round up, so 225 gives 3 as well.
        int quart = Math.floorMod(Math.round(yaw / 90f), 4);
        return switch (quart) {
            case 0 -> StructureRotation.NONE;
            case 1 -> StructureRotation.CLOCKWISE_90;
            case 2 -> StructureRotation.CLOCKWISE_180;
            default -> StructureRotation.COUNTERCLOCKWISE_90;
        };
    }

    /** Le bloc du monde qu'occupe une position locale du modèle, après rotation. */
    public Point versMonde(int x, int y, int z) {
        // The rotation turns about the origin block, so local (0, 0, 0) always lands on origine.
        int[] xz = tourner(x, z, rotation);
        return new Point(origine.x() + xz[0], origine.y() + y, origine.z() + xz[1]);
    }

    /** La boîte englobante du portail en coordonnées du monde. */
    public ZoneDeDetection boite() {
        // The corners go through entre because after rotation the far corner can have a smaller x
        // or z than the origin.
        return ZoneDeDetection.entre(
                versMonde(0, 0, 0),
                versMonde(modele.largeur() - 1, modele.hauteur() - 1, modele.profondeur() - 1)
        );
    }

    /** La zone de détection du portail placé, en coordonnées du monde. */
    public ZoneDeDetection zone() {
        ZoneDeDetection locale = modele.zoneLocale();
        return ZoneDeDetection.entre(
                versMonde(locale.min().x(), locale.min().y(), locale.min().z()),
                versMonde(locale.max().x(), locale.max().y(), locale.max().z())
        );
    }

    /** Le point d'arrivée du voyageur dans ce monde. */
    public Point arrivee() {
        Point locale = modele.arriveeLocale();
        return versMonde(locale.x(), locale.y(), locale.z());
    }

    /** Le centre du portail en coordonnées du monde. */
    public double[] centre() {
        double[] c = modele.centre();
        // Positions inside a block need the continuous rotation; the integer one would shift a
        // centre of 0.5 by a whole block.
        double[] xz = tournerContinu(c[0], c[2], rotation);
        return new double[]{origine.x() + xz[0], origine.y() + c[1], origine.z() + xz[1]};
    }

    /** L'orientation en degrés correspondant à la rotation du portail. */
    public float yaw() {
        // These angles mirror rotationVers: 90 gives CLOCKWISE_90 and -90 gives
        // COUNTERCLOCKWISE_90, so the round trip keeps the rotation.
        return switch (rotation) {
            case CLOCKWISE_90 -> 90f;
            case CLOCKWISE_180 -> 180f;
            case COUNTERCLOCKWISE_90 -> -90f;
            default -> 0f;
        };
    }

    /** Tourne une position entière de bloc sur l'axe vertical. */
    static int[] tourner(int x, int z, StructureRotation rotation) {
        return switch (rotation) {
            // A quarter turn clockwise maps local (1, 0) to (0, 1) and (0, 1) to (-1, 0).
            case CLOCKWISE_90 -> new int[]{-z, x};
            case CLOCKWISE_180 -> new int[]{-x, -z};
            case COUNTERCLOCKWISE_90 -> new int[]{z, -x};
            default -> new int[]{x, z};
        };
    }

    /** Tourne une position continue ; le décalage de 1 tient compte de l'étendue du bloc d'origine. */
    static double[] tournerContinu(double x, double z, StructureRotation rotation) {
        return switch (rotation) {
            // The 1.0 keeps a point inside the block its integer position maps to. Local (2.5,
            // 0.5) becomes (0.5, 2.5), within block (0, 2) = tourner(2, 0); a block centre such as
            // (0.5, 0.5) is left unchanged.
            case CLOCKWISE_90 -> new double[]{1.0 - z, x};
            case CLOCKWISE_180 -> new double[]{1.0 - x, 1.0 - z};
            case COUNTERCLOCKWISE_90 -> new double[]{z, 1.0 - x};
            default -> new double[]{x, z};
        };
    }

}
