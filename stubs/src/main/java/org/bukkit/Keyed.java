// Bouchon de l'API Paper : ce qui a une clé de registre.
package org.bukkit;

public interface Keyed {

    NamespacedKey getKey();
}
