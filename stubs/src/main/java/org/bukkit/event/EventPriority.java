// Bouchon de l'API Paper : ordre d'appel des écouteurs, du premier (LOWEST) au dernier (MONITOR).
package org.bukkit.event;

public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
