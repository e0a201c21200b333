/*
 * Bedrock gateway backed by the Geyser API. Recognition and transfer are delegated by UUID, and
 * the transfer's boolean passes through unchanged.
 */
package siwa.myriade.myriade.services.transport.bedrock;

import java.util.UUID;

import org.geysermc.geyser.api.GeyserApi;

public final class PasserelleGeyser implements IPasserelleBedrock {

    @Override
    public String nom() {
        return "Geyser";
    }

    @Override
    public boolean estDisponible() {
        // Always true, because the detector only builds this gateway once the Geyser plugin is
        // enabled.
        return true;
    }

    @Override
    public boolean estJoueurBedrock(UUID joueur) {
        return GeyserApi.api().isBedrockPlayer(joueur);
    }

    @Override
    public boolean transferer(UUID joueur, String ip, int port) {
        return GeyserApi.api().transfer(joueur, ip, port);
    }
}
