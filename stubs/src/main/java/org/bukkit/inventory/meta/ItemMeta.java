// Bouchon de l'API Paper : méta-données d'un objet (nom, lore, enchantements, données persistantes).
package org.bukkit.inventory.meta;

import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.persistence.PersistentDataHolder;

public interface ItemMeta extends PersistentDataHolder, Cloneable {

    boolean hasCustomName();

    void displayName(Component nom);

    boolean hasLore();

    /** Les lignes de lore, ou null s'il n'y en a pas. */
    List<Component> lore();

    void lore(List<? extends Component> lignes);

    Map<Enchantment, Integer> getEnchants();

    boolean hasAttributeModifiers();

    boolean isUnbreakable();

    ItemMeta clone();
}
