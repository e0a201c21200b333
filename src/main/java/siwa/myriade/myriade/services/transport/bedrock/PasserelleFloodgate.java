/*
 * Bedrock gateway backed by the Floodgate API. It always reports itself available, recognises
 * Bedrock players by UUID and transfers them through Floodgate's player object.
 */
package siwa.myriade.myriade.services.transport.bedrock;

import java.util.UUID;

import org.geysermc.floodgate.api.FloodgateApi;
import org.geysermc.floodgate.api.player.FloodgatePlayer;

/** Transferts Bedrock par l'API Floodgate. */
public final class PasserelleFloodgate implements IPasserelleBedrock {

    @Override
    public String nom() {
        return "Floodgate";
    }

    @Override
    public boolean estDisponible() {
        return true;
    }

    @Override
    public boolean estJoueurBedrock(UUID joueur) {
        return FloodgateApi.getInstance().isFloodgatePlayer(joueur);
    }

    @Override
    public boolean transferer(UUID joueur, String ip, int port) {
        FloodgatePlayer bedrock = FloodgateApi.getInstance().getPlayer(joueur);
        // When Floodgate returns no player for this UUID, the result is false and no transfer is
        // attempted.
        return bedrock != null && bedrock.transfer(ip, port);
    }
}
