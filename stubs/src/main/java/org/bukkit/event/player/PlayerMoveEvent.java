// Bouchon de l'API Paper : un joueur se déplace.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/**
 * Not cancellable, and the from and to locations cannot be replaced, unlike Bukkit.
 */
public class PlayerMoveEvent extends PlayerEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Location depart;
    private final Location arrivee;

    public PlayerMoveEvent(Player joueur, Location depart, Location arrivee) {
        super(joueur);
        this.depart = depart;
        this.arrivee = arrivee;
    }

    public Location getFrom() {
        return depart;
    }

    public Location getTo() {
        return arrivee;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
