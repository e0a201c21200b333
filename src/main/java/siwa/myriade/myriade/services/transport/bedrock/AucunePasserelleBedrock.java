package siwa.myriade.myriade.services.transport.bedrock;

import java.util.UUID;

/** Aucun hote Bedrock detecte : le serveur n'accueille pas de joueurs Bedrock. Null Object. */
public final class AucunePasserelleBedrock implements IPasserelleBedrock {

    @Override
    public String nom() {
        return "aucune";
    }

    @Override
    public boolean estDisponible() {
        // Reporting unavailable makes Transporteur treat every player as Java and never call
        // transferer.
        return false;
    }

    @Override
    public boolean estJoueurBedrock(UUID joueur) {
        return false;
    }

    @Override
    public boolean transferer(UUID joueur, String ip, int port) {
        return false;
    }
}
