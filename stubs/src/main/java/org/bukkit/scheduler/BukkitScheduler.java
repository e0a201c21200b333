// Bouchon de l'API Paper : tâches sur le fil principal, en ticks (20 par seconde).
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {

    BukkitTask runTask(Plugin plugin, Runnable tache);

    BukkitTask runTaskLater(Plugin plugin, Runnable tache, long delai);

    BukkitTask runTaskTimer(Plugin plugin, Runnable tache, long delai, long periode);
}
