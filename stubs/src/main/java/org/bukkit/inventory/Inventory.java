// Bouchon de l'API Paper : un inventaire, suite de cases numérotées depuis 0.
package org.bukkit.inventory;

import java.util.HashMap;

public interface Inventory {

    int getSize();

    /** L'objet de la case, ou null si elle est vide. */
    ItemStack getItem(int caseInventaire);

    void setItem(int caseInventaire, ItemStack objet);

    /** Toutes les cases (null pour les vides). */
    ItemStack[] getContents();

    /** Les cases de rangement (pour un joueur : sans armure ni seconde main). */
    ItemStack[] getStorageContents();

    /** Range les objets ; rend ce qui n'a pas trouvé de place, par indice d'argument. */
    HashMap<Integer, ItemStack> addItem(ItemStack... objets);

    boolean isEmpty();

    InventoryHolder getHolder();
}
