// Bouchon de l'API Paper : un joueur connu du serveur, connecté ou non.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {

    UUID getUniqueId();

    boolean isOnline();

    /** Sa dernière position connue, ou null. */
    Location getLocation();
}
