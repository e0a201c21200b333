package siwa.myriade.myriade.services.transport;

import org.bukkit.entity.Player;

import siwa.myriade.myriade.dtos.transfert.transferts.OrdreDeTransfertDTO;
import siwa.myriade.myriade.modeles.transferts.ResultatTransfert;

/** Le translateur : amene un joueur vers un autre serveur Minecraft. */
public interface ITransporteur {

    /** Envoie le joueur vers la destination demandee. Aucun effet si l'ordre est refuse (Bedrock non accueilli). */
    ResultatTransfert transferer(Player joueur, OrdreDeTransfertDTO ordre);

    /**
     * True only when a Bedrock gateway is available and recognises this player; this decides which
     * transfer path is used.
     */
    boolean estJoueurBedrock(Player joueur);
}
