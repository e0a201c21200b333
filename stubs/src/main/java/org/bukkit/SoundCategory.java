// Bouchon de l'API Paper : catégories de sons.
package org.bukkit;

public enum SoundCategory {
    PLAYERS
}
