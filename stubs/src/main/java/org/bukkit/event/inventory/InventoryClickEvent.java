// Bouchon de l'API Paper : un clic dans une vue d'inventaire : case brute (de la vue), case de l'inventaire cliqué (null hors des inventaires).
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final InventoryView vue;
    private final Inventory inventaire;
    private final int caseBrute;
    private final int caseLocale;
    private final ItemStack objet;
    private boolean annule;

    public InventoryClickEvent(InventoryView vue, Inventory inventaire, int caseBrute, int caseLocale, ItemStack objet) {
        this.vue = vue;
        this.inventaire = inventaire;
        this.caseBrute = caseBrute;
        this.caseLocale = caseLocale;
        this.objet = objet;
    }

    public InventoryView getView() {
        return vue;
    }

    public Inventory getClickedInventory() {
        return inventaire;
    }

    public int getRawSlot() {
        return caseBrute;
    }

    public int getSlot() {
        return caseLocale;
    }

    /**
     * Returns the item given to the constructor; Bukkit reads the view's raw slot instead.
     */
    public ItemStack getCurrentItem() {
        return objet;
    }

    /**
     * A plain flag in this stub; in Bukkit, cancelling sets the event's result to DENY.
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
