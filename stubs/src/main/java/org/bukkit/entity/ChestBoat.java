// Bouchon de l'API Paper : un bateau à coffre.
package org.bukkit.entity;

import org.bukkit.inventory.InventoryHolder;

public interface ChestBoat extends Entity, InventoryHolder {
}
