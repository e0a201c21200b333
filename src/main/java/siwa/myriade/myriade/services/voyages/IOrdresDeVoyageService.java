package siwa.myriade.myriade.services.voyages;

import java.util.concurrent.CompletableFuture;

import org.bukkit.entity.Player;

import siwa.myriade.myriade.modeles.commun.Resultat;
import siwa.myriade.myriade.modeles.courrier.Enveloppe;
import siwa.myriade.myriade.modeles.voyages.DestinationDeVoyage;

/**
 * Cross-server travel orders carried by the mail service; each executed or refused order is
 * answered by a report carrying its id.
 */
public interface IOrdresDeVoyageService {

    /**
     * Dit a un autre serveur d'envoyer {@code pseudoVoyageur} vers {@code destination}.
     * Ne bouge rien ici-meme.
     */
    CompletableFuture<Resultat<String>> ordonner(Player demandeur, String pseudoVoyageur,
            int idServeurDuVoyageur, String nomServeurDuVoyageur, DestinationDeVoyage destination);

    /** Traite un ordre venu d'un autre serveur (callback d'ecoute du courrier). */
    boolean surOrdre(Enveloppe enveloppe);

    /** Traite le compte rendu d'un ordre et en previent le demandeur. */
    boolean surCompteRendu(Enveloppe enveloppe);

    /** Prune les ordres partis depuis trop longtemps dont aucun compte rendu n'est revenu. */
    void verifierEcheances();

    /**
     * True if this player's UUID is among the local server's panel administrators; false when the
     * local server is not known.
     */
    boolean estAdministrateurIci(Player joueur);
}
