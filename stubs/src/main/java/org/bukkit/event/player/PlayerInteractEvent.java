// Bouchon de l'API Paper : un joueur clique (bloc visé et objet en main éventuels).
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class PlayerInteractEvent extends PlayerEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Action action;
    private final ItemStack objet;
    private final Block bloc;
    private final EquipmentSlot main;
    private boolean annule;

    public PlayerInteractEvent(Player joueur, Action action, ItemStack objet, Block bloc, EquipmentSlot main) {
        super(joueur);
        this.action = action;
        this.objet = objet;
        this.bloc = bloc;
        this.main = main;
    }

    public Action getAction() {
        return action;
    }

    public ItemStack getItem() {
        return objet;
    }

    public Block getClickedBlock() {
        return bloc;
    }

    public EquipmentSlot getHand() {
        return main;
    }

    /**
     * A plain flag in this stub; in Bukkit, cancelling sets both block use and item use to DENY,
     * and this reads block use.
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
