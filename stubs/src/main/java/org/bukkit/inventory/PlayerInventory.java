// Bouchon de l'API Paper : l'inventaire d'un joueur.
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {

    ItemStack getItemInMainHand();
}
