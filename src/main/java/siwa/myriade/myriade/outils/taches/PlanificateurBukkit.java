/*
 * Adapts the Bukkit scheduler to IPlanificateur. Main-thread work goes through
 * Bukkit.getScheduler(), and background work runs on an executor that starts one virtual thread
 * per task. Durations become ticks at 50 ms each, rounded down, with a floor of one tick. close()
 * shuts the executor down when the plugin stops.
 */
package siwa.myriade.myriade.outils.taches;

import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

public final class PlanificateurBukkit implements IPlanificateur, AutoCloseable {

    /**
     * One server tick is 50 ms, so there are 20 ticks per second.
     */
    private static final long MILLISECONDES_PAR_TICK = 50;

    private final Plugin plugin;
    private final ExecutorService threadsVirtuels = Executors.newVirtualThreadPerTaskExecutor();

    public PlanificateurBukkit(Plugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void surLeFilPrincipal(Runnable action) {
        if (!plugin.isEnabled()) {
            // Plugin désactivé : l'ordonnanceur refuserait la tâche.
            return;
        }
        // On the main thread the action runs synchronously and has finished when this method
        // returns.
        if (Bukkit.isPrimaryThread()) {
            action.run();
        } else {
            Bukkit.getScheduler().runTask(plugin, action);
        }
    }

    @Override
    public void auProchainTick(Runnable action) {
        if (plugin.isEnabled()) {
            Bukkit.getScheduler().runTask(plugin, action);
        }
    }

    @Override
    public void apres(Duration delai, Runnable action) {
        if (plugin.isEnabled()) {
            // For example, 120 ms gives 120 / 50 = 2 ticks, and 30 ms gives 0, which is raised to
            // 1.
            Bukkit.getScheduler().runTaskLater(plugin, action, Math.max(1, delai.toMillis() / MILLISECONDES_PAR_TICK));
        }
    }

    @Override
    public ITache repeterSurLeFilPrincipal(Runnable action, Duration intervalle) {
        long ticks = Math.max(1, intervalle.toMillis() / MILLISECONDES_PAR_TICK);
        // The initial delay and the period are both the interval, so the first run comes one
        // interval after the call, not at once.
        BukkitTask tache = Bukkit.getScheduler().runTaskTimer(plugin, action, ticks, ticks);
        return tache::cancel;
    }

    @Override
    public ExecutorService asynchrone() {
        return threadsVirtuels;
    }

    /**
     * Referme les threads virtuels avec le plugin ; les travaux encore en vol sont interrompus.
     */
    @Override
    public void close() {
        threadsVirtuels.shutdownNow();
    }
}
