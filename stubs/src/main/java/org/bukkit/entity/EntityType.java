// Bouchon de l'API Paper : types d'entités (le plugin n'en nomme aucun ; quelques montures pour l'hôte).
package org.bukkit.entity;

public enum EntityType {
    PLAYER, ITEM, HORSE, DONKEY, PIG, OAK_BOAT, OAK_CHEST_BOAT
}
