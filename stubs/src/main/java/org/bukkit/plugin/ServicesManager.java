// Bouchon de l'API Paper : services offerts par les plugins aux autres.
package org.bukkit.plugin;

public interface ServicesManager {

    <T> void register(Class<T> service, T fournisseur, Plugin plugin, ServicePriority priorite);

    void unregisterAll(Plugin plugin);
}
