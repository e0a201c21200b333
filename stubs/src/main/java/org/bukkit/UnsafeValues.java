// Bouchon de l'API Paper : versions du jeu et sérialisation des entités et objets en octets.
package org.bukkit;

import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;

public interface UnsafeValues {

    int getProtocolVersion();

    int getDataVersion();

    byte[] serializeEntity(Entity entite);

    /** Une entité pas encore apparue (Entity.spawnAt la fait apparaître). */
    Entity deserializeEntity(byte[] donnees, World monde, boolean garderUuid);

    byte[] serializeItem(ItemStack objet);

    ItemStack deserializeItem(byte[] donnees);
}
