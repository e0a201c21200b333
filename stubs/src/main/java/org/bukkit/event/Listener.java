// Bouchon de l'API Paper : marque un objet portant des méthodes @EventHandler.
package org.bukkit.event;

public interface Listener {
}
