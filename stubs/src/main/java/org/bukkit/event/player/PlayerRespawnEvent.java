// Bouchon de l'API Paper : un joueur réapparaît.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerRespawnEvent extends PlayerEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    /**
     * Final, with no setRespawnLocation as in Bukkit.
     */
    private final Location reapparition;

    public PlayerRespawnEvent(Player joueur, Location reapparition) {
        super(joueur);
        this.reapparition = reapparition;
    }

    public Location getRespawnLocation() {
        return reapparition;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
