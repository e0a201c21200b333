// Stand-in of PacketEvents (relocated): builds the API object for a plugin.
package siwa.myriade.myriade.libs.packetevents.impl.factory.spigot;

import org.bukkit.plugin.Plugin;

import siwa.myriade.myriade.libs.packetevents.api.PacketEventsAPI;

public final class SpigotPacketEventsBuilder {

    private SpigotPacketEventsBuilder() {}

    public static PacketEventsAPI build(Plugin plugin) {
        return new PacketEventsAPI();
    }
}
