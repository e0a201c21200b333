// Bouchon de l'API Paper : méta d'un livre enchanté (enchantements rangés, pas actifs).
package org.bukkit.inventory.meta;

import java.util.Map;

import org.bukkit.enchantments.Enchantment;

public interface EnchantmentStorageMeta extends ItemMeta {

    Map<Enchantment, Integer> getStoredEnchants();
}
