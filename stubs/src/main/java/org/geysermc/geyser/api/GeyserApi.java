// Bouchon de l'API Geyser : joueurs Bedrock passés par Geyser, et leur transfert.
package org.geysermc.geyser.api;

import java.util.UUID;

public interface GeyserApi {

    /** L'instance posée par le plugin Geyser (ici, l'hôte) ; IllegalStateException s'il n'y en a pas. */
    static GeyserApi api() {
        GeyserApi api = Instance.api;
        if (api == null) {
            throw new IllegalStateException("Geyser n'est pas charge");
        }
        return api;
    }

    /** Pose (ou retire, avec null) l'instance. */
    static void setApi(GeyserApi api) {
        Instance.api = api;
    }

    boolean isBedrockPlayer(UUID joueur);

    boolean transfer(UUID joueur, String adresse, int port);

    final class Instance {
        private static volatile GeyserApi api;

        private Instance() {
        }
    }
}
