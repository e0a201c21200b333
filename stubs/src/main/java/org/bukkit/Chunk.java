// Bouchon de l'API Paper : un tronçon de 16x16 colonnes d'un monde.
package org.bukkit;

public interface Chunk {
}
