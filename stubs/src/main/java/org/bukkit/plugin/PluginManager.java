// Bouchon de l'API Paper : plugins chargés, événements et permissions du serveur.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;

public interface PluginManager {

    boolean isPluginEnabled(String nom);

    /** Inscrit les méthodes @EventHandler de l'écouteur dans la HandlerList de leur événement. */
    void registerEvents(Listener ecouteur, Plugin plugin);

    /** Appelle les inscriptions de event.getHandlers(), par priorité, en sautant les annulés si demandé. */
    void callEvent(Event evenement);

    Permission getPermission(String nom);

    /** IllegalArgumentException si elle existe déjà. */
    void addPermission(Permission permission);

    void removePermission(String nom);
}
