// Bouchon de l'API Paper : ce qui possède un inventaire (joueur, coffre, menu d'un plugin).
package org.bukkit.inventory;

public interface InventoryHolder {

    Inventory getInventory();
}
