// Stand-in of PacketEvents (relocated): the API object, with its load/init/terminate lifecycle.
package siwa.myriade.myriade.libs.packetevents.api;

import siwa.myriade.myriade.libs.packetevents.api.manager.player.PlayerManager;
import siwa.myriade.myriade.libs.packetevents.api.settings.PacketEventsSettings;

/**
 * Keeps only a loaded flag: load sets it, terminate clears it, init throws unless loaded.
 */
public final class PacketEventsAPI {

    private final PacketEventsSettings settings = new PacketEventsSettings();
    private final PlayerManager playerManager = new PlayerManager();
    private boolean loaded;

    public PacketEventsSettings getSettings() {
        return settings;
    }

    public PlayerManager getPlayerManager() {
        return playerManager;
    }

    public synchronized void load() {
        loaded = true;
    }

    public synchronized void init() {
        if (!loaded) {
            throw new IllegalStateException("PacketEvents: init() before load()");
        }
    }

    public synchronized void terminate() {
        loaded = false;
    }
}
