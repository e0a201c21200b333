// Bouchon de l'API Paper : un enchantement du registre du jeu.
package org.bukkit.enchantments;

import org.bukkit.Keyed;

public interface Enchantment extends Keyed {

    int getMaxLevel();
}
