// Bouchon de l'API Paper : ce qu'un joueur voit : l'inventaire ouvert en haut, le sien en bas.
package org.bukkit.inventory;

public interface InventoryView {

    Inventory getTopInventory();

}
