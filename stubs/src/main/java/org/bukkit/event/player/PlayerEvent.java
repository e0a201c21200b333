// Bouchon de l'API Paper : événement au sujet d'un joueur.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public abstract class PlayerEvent extends Event {

    private final Player joueur;

    protected PlayerEvent(Player joueur) {
        this.joueur = joueur;
    }

    public final Player getPlayer() {
        return joueur;
    }
}
