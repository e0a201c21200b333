// Bouchon de l'API Paper : une tâche planifiée.
package org.bukkit.scheduler;

public interface BukkitTask {

    void cancel();
}
