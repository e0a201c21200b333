package siwa.myriade.myriade.modeles.portails;

import java.time.Instant;

import org.bukkit.block.structure.StructureRotation;

import siwa.myriade.myriade.modeles.zaaps.Point;
import siwa.myriade.myriade.modeles.zaaps.ZoneDeDetection;

/**
 * Un portail posé dans un monde.
 *
 * @param monde   le monde où le portail a été posé
 * @param origine le coin d'origine du cube posé, en coordonnées du monde
 * @param modele  le nom du modèle dont il porte la forme
 * @param zone    sa zone de détection
 * @param posePar qui l'a posé
 */
public record PortailPose(
        String monde,
        Point origine,
        StructureRotation rotation,
        String modele,
        ZoneDeDetection zone,
        String posePar,
        Instant le
) {

    /** Vrai si le monde (sans tenir compte de la casse) et la zone de détection correspondent. */
    public boolean correspondA(String autreMonde, ZoneDeDetection autreZone) {
        // Only the world (case ignored) and the zone count. Origin, rotation, model, author and
        // date are ignored, and a null autreMonde gives false.
        return monde.equalsIgnoreCase(autreMonde) && zone.equals(autreZone);
    }
}
