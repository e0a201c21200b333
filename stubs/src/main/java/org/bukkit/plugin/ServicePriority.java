// Bouchon de l'API Paper : priorité d'un service enregistré.
package org.bukkit.plugin;

public enum ServicePriority {
    Normal
}
