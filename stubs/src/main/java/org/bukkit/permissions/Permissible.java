// Bouchon de l'API Paper : ce qui détient des permissions (joueurs, console).
package org.bukkit.permissions;

public interface Permissible {

    boolean hasPermission(String nom);
}
