// Bouchon de l'API Floodgate : joueurs Bedrock passés par Floodgate.
package org.geysermc.floodgate.api;

import java.util.UUID;

import org.geysermc.floodgate.api.player.FloodgatePlayer;

public interface FloodgateApi {

    /** L'instance posée par le plugin Floodgate (ici, l'hôte) ; IllegalStateException s'il n'y en a pas. */
    static FloodgateApi getInstance() {
        FloodgateApi api = Instance.api;
        // Throws when unset, unlike Floodgate, which returns null.
        if (api == null) {
            throw new IllegalStateException("Floodgate n'est pas charge");
        }
        return api;
    }

    /** Pose (ou retire, avec null) l'instance. */
    static void setInstance(FloodgateApi api) {
        Instance.api = api;
    }

    boolean isFloodgatePlayer(UUID joueur);

    /** Le joueur Bedrock, ou null. */
    FloodgatePlayer getPlayer(UUID joueur);

    final class Instance {
        private static volatile FloodgateApi api;

        private Instance() {
        }
    }
}
