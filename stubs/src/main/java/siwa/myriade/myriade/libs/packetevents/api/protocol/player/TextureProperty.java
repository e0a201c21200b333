// Stand-in of PacketEvents (relocated): a signed profile property (skin textures).
package siwa.myriade.myriade.libs.packetevents.api.protocol.player;

public record TextureProperty(String name, String value, String signature) {}
