// Bouchon de l'API Paper : entité humaine (inventaire, vue ouverte, mode de jeu).
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends Entity {

    PlayerInventory getInventory();

    /** La vue ouverte ; son inventaire du haut est celui du joueur s'il n'a rien ouvert. */
    InventoryView getOpenInventory();

    InventoryView openInventory(Inventory inventaire);

    void closeInventory();

    GameMode getGameMode();

}
