package siwa.myriade.myriade.services.portails;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.entity.Player;

import siwa.myriade.myriade.modeles.commun.Resultat;
import siwa.myriade.myriade.modeles.portails.ModelePortail;
import siwa.myriade.myriade.modeles.portails.Placement;
import siwa.myriade.myriade.modeles.portails.PortailPose;
import siwa.myriade.myriade.modeles.zaaps.ZoneDeDetection;

/**
 * Places portals from catalogue models, first as a per-player preview, then for real.
 */
public interface IPosePortailsService {
    /** Catalogue des modeles de portails. */
    CataloguePortails catalogue();

    /** Prepare l'apercu d'un modele pour le joueur. */
    Placement apercevoir(Player joueur, ModelePortail modele, Cible cible);

    /**
     * Empty when the player has no current preview.
     */
    Optional<Apercu> apercuDe(UUID joueur);

    Map<UUID, Apercu> apercus();

    /** Abandonne l'apercu du joueur. */
    void abandonner(UUID joueur);

    /** Pose le portail de l'apercu du joueur. */
    Resultat<Apercu> poser(Player joueur);

    Resultat<PortailPose> defaire(Player joueur);

    Optional<PortailPose> portailDeZone(String monde, ZoneDeDetection zone);

    List<PortailPose> portailsPoses();

    Optional<Placement> placementDe(PortailPose portail);

    Resultat<Integer> repeindre(PortailPose portail);

    /** Ce a quoi un apercu aboutit. */
    sealed interface Cible {

        /**
         * A target with no data, tied to no existing zaap.
         */
        record Brouillon() implements Cible {
        }

        /** Zaap deja existant, designe par son identifiant et son nom. */
        record ZaapExistant(int idZaap, String nom) implements Cible {
        }
    }

    /**
     * A preview's placement together with what posing it leads to.
     */
    record Apercu(Placement placement, Cible cible) {
    }
}
