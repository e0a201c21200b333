// Bouchon de l'API Paper : fabrique les méta-données d'objets.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public interface ItemFactory {

    /** Une méta vierge pour ce type, ou null pour l'air. */
    ItemMeta getItemMeta(Material type);
}
