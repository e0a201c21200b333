// Bouchon de l'API Paper : un plugin, vu par le serveur qui le charge.
package org.bukkit.plugin;

public interface Plugin {

    String getName();

    boolean isEnabled();
}
