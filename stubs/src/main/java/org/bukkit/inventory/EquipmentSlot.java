// Bouchon de l'API Paper : emplacements d'équipement.
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND, OFF_HAND
}
