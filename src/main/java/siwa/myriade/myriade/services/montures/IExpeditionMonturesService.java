package siwa.myriade.myriade.services.montures;

import java.util.List;

import org.bukkit.entity.Player;

import siwa.myriade.myriade.dtos.transfert.transferts.OrdreDeTransfertDTO;
import siwa.myriade.myriade.modeles.commun.Resultat;
import siwa.myriade.myriade.modeles.courrier.Enveloppe;
import siwa.myriade.myriade.modeles.montures.MontureConsignee;

public interface IExpeditionMonturesService {

    /**
     * Only checks and serialises. The mount itself is not touched until expedier.
     */
    DecisionMonture preparer(Player joueur, List<String> typesAcceptesParDestination);

    /** Consigne la monture, la retire du monde puis l'envoie au serveur de destination. */
    void expedier(Player joueur, DecisionMonture.Emmenee emmenee, OrdreDeTransfertDTO ordre);

    /** Vrai si la monture du joueur le suit dans une téléportation locale. */
    boolean suitLocalement(Player joueur);

    /**
     * Arrival receipt: clears the consignment without restoring anything.
     */
    boolean surRecue(Enveloppe enveloppe);

    /**
     * Refusal from the destination: the mount is restored where it was consigned.
     */
    boolean surRefusee(Enveloppe enveloppe);

    /** Restitue les consignes échues dont la boîte a été relevée après l'échéance. */
    void verifierEcheances();

    List<MontureConsignee> enConsigne();

    /** Restitution à la main par le staff, sans attendre l'échéance. */
    Resultat<String> restituer(String idMonture);
}
