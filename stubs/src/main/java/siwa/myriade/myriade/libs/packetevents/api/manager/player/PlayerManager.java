// Stand-in of PacketEvents (relocated): sends packets to a player through a hook the stand-in server sets.
package siwa.myriade.myriade.libs.packetevents.api.manager.player;

import java.util.function.BiConsumer;

public final class PlayerManager {

    /** Receives (player, packet wrapper) for every sent packet; set by the stand-in server. Default: dropped. */
    public static volatile BiConsumer<Object, Object> livraison = (joueur, paquet) -> { };

    public void sendPacket(Object user, Object wrapper) {
        // Only hands the pair to the hook; the library writes the packet to the connection.
        livraison.accept(user, wrapper);
    }
}
