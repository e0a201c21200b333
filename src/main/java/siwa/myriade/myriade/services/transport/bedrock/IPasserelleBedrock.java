package siwa.myriade.myriade.services.transport.bedrock;

import java.util.UUID;

/**
 * Transferts Bedrock, par Geyser ou Floodgate selon ce qui est installe sur le noeud.
 */
public interface IPasserelleBedrock {

    /**
     * Shown in the warning logged when a Bedrock transfer is refused.
     */
    String nom();

    /** Vrai si cette passerelle sait reconnaitre et transferer les joueurs Bedrock du noeud. */
    boolean estDisponible();

    /**
     * Looked up by UUID; Transporteur asks estDisponible first.
     */
    boolean estJoueurBedrock(UUID joueur);

    /** Demande l'envoi du joueur Bedrock. Vrai si la requete a ete emise. */
    boolean transferer(UUID joueur, String ip, int port);
}
