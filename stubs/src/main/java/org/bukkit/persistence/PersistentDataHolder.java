// Bouchon de l'API Paper : porte des données persistantes.
package org.bukkit.persistence;

public interface PersistentDataHolder {

    PersistentDataContainer getPersistentDataContainer();
}
