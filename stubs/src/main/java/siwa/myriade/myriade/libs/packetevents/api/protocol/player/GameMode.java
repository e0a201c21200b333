// Stand-in of PacketEvents (relocated): game modes, only those used.
package siwa.myriade.myriade.libs.packetevents.api.protocol.player;

public enum GameMode {
    SURVIVAL
}
