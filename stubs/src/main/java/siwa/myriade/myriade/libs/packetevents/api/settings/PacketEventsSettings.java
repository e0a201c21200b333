// Stand-in of PacketEvents (relocated): the settings; update checks and bStats do not exist here.
package siwa.myriade.myriade.libs.packetevents.api.settings;

public final class PacketEventsSettings {

    public PacketEventsSettings checkForUpdates(boolean valeur) {
        return this;
    }

    public PacketEventsSettings bStats(boolean valeur) {
        return this;
    }
}
