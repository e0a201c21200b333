// Bouchon de l'API Paper : un joueur glisse des objets dans une vue d'inventaire.
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;

public class InventoryDragEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final InventoryView vue;
    private boolean annule;

    public InventoryDragEvent(InventoryView vue) {
        this.vue = vue;
    }

    public InventoryView getView() {
        return vue;
    }

    /**
     * A plain flag here; in Bukkit, cancelling sets the drag's result to DENY.
     */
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
