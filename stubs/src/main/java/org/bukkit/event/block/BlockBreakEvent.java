// Bouchon de l'API Paper : un joueur casse un bloc.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Extends Event directly in this stub, while Bukkit's extends BlockExpEvent and carries experience
 * and drop-items settings.
 */
public class BlockBreakEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Block bloc;
    private final Player joueur;
    private boolean annule;

    public BlockBreakEvent(Block bloc, Player joueur) {
        this.bloc = bloc;
        this.joueur = joueur;
    }

    public Block getBlock() {
        return bloc;
    }

    public Player getPlayer() {
        return joueur;
    }

    @Override
    public boolean isCancelled() {
        return annule;
    }

    @Override
    public void setCancelled(boolean annule) {
        this.annule = annule;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
