package siwa.myriade.myriade.services.montures;

import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;

import siwa.myriade.myriade.modeles.courrier.Enveloppe;

/**
 * Destination side of the mount transfer, counterpart of IExpeditionMonturesService.
 */
public interface IReceptionMonturesService {

    /** Types d'entités que ce serveur accepte. */
    List<String> typesAcceptes();

    boolean surMontureEnVoyage(Enveloppe enveloppe);

    void surArrivee(Player joueur);

    void surDepart(UUID joueur);

    void verifierEcheances();

    /** Nombre de montures en attente. */
    int nombreEnAttente();
}
