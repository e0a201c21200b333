// Bouchon de l'API Paper : un joueur est téléporté.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerTeleportEvent extends PlayerMoveEvent {

    /** Ce qui cause la téléportation. */
    public enum TeleportCause {
        PLUGIN
    }

    private static final HandlerList HANDLERS = new HandlerList();

    public PlayerTeleportEvent(Player joueur, Location depart, Location arrivee) {
        super(joueur, depart, arrivee);
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
