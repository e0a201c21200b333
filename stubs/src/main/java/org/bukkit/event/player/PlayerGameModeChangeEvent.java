// Bouchon de l'API Paper : un joueur change de mode de jeu.
package org.bukkit.event.player;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/**
 * Not cancellable here, unlike Bukkit's version.
 */
public class PlayerGameModeChangeEvent extends PlayerEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    private final GameMode nouveau;

    public PlayerGameModeChangeEvent(Player joueur, GameMode nouveau) {
        super(joueur);
        this.nouveau = nouveau;
    }

    public GameMode getNewGameMode() {
        return nouveau;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
