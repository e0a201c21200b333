// Bouchon de l'API Paper : une monture qui peut porter un coffre (âne, mule, lama).
package org.bukkit.entity;

import org.bukkit.inventory.InventoryHolder;

public interface ChestedHorse extends Entity, InventoryHolder {

    boolean isCarryingChest();
}
