// Bouchon du serveur Paper (l'hôte) : le fil principal, 20 ticks par seconde, et les tâches qui s'y font.
package siwa.myriade.bouchons.serveur;

import java.util.PriorityQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class OrdonnanceurBouchon implements BukkitScheduler {

    private static final long NANOS_PAR_TICK = TimeUnit.MILLISECONDS.toNanos(50);

    private final PriorityQueue<Tache> taches = new PriorityQueue<>();
    private final AtomicInteger ids = new AtomicInteger();
    private volatile Thread filPrincipal;
    private volatile long tick;

    /** Une tâche : au tick prochain, puis tous les `periode` ticks si periode > 0. Plugin null : l'hôte. */
    private final class Tache implements BukkitTask, Comparable<Tache> {
        final int id = ids.incrementAndGet();
        final Plugin plugin;
        final Runnable action;
        final long periode;
        long prochain;
        volatile boolean annulee;

        Tache(Plugin plugin, Runnable action, long prochain, long periode) {
            this.plugin = plugin;
            this.action = action;
            this.prochain = prochain;
            this.periode = periode;
        }

        @Override
        public void cancel() {
            annulee = true;
            synchronized (taches) {
                taches.remove(this);
            }
        }

        @Override
        public int compareTo(Tache autre) {
            return prochain != autre.prochain ? Long.compare(prochain, autre.prochain) : Integer.compare(id, autre.id);
        }
    }

    /** Lance le fil principal : d'abord le démarrage, puis les ticks. */
    void demarrer(Runnable demarrage) {
        filPrincipal = new Thread(() -> {
            demarrage.run();
            long suivant = System.nanoTime();
            while (true) {
                tick++;
                executerLesTachesDues();
                suivant += NANOS_PAR_TICK;
                long attente = suivant - System.nanoTime();
                if (attente > 0) {
                    try {
                        TimeUnit.NANOSECONDS.sleep(attente);
                    } catch (InterruptedException arret) {
                        return;
                    }
                } else {
                    suivant = System.nanoTime(); // en retard : pas de rattrapage en rafale
                }
            }
        }, "Server thread");
        filPrincipal.start();
    }

    private void executerLesTachesDues() {
        while (true) {
            Tache tache;
            synchronized (taches) {
                tache = taches.peek();
                if (tache == null || tache.prochain > tick) {
                    return;
                }
                taches.poll();
            }
            if (tache.annulee) {
                continue;
            }
            try {
                tache.action.run();
            } catch (RuntimeException | Error panne) {
                Logger journal = tache.plugin == null ? ServeurPaperBouchon.JOURNAL : Logger.getLogger(tache.plugin.getName());
                journal.log(Level.WARNING, "La tache #" + tache.id + " a leve une exception", panne);
            }
            if (tache.periode > 0 && !tache.annulee) {
                tache.prochain = tick + tache.periode;
                synchronized (taches) {
                    taches.add(tache);
                }
            }
        }
    }

    boolean estFilPrincipal() {
        return Thread.currentThread() == filPrincipal;
    }

    /** Planifie dans `delai` ticks (au moins 1) ; refusé pour un plugin désactivé, comme chez Paper. */
    BukkitTask planifier(Plugin plugin, Runnable action, long delai, long periode) {
        // A disabled plugin gets IllegalStateException here, whereas Bukkit throws
        // IllegalPluginAccessException; a null plugin is taken as the host instead of being
        // rejected with IllegalArgumentException as Bukkit does.
        if (plugin != null && !plugin.isEnabled()) {
            throw new IllegalStateException("Le plugin " + plugin.getName() + " planifie une tache alors qu'il est desactive");
        }
        Tache tache = new Tache(plugin, action, tick + Math.max(1, delai), periode);
        synchronized (taches) {
            taches.add(tache);
        }
        return tache;
    }

    /** Mène l'action sur le fil principal (au prochain tick) et attend qu'elle soit finie. */
    void attendreSurLeFilPrincipal(Runnable action) {
        if (estFilPrincipal()) {
            action.run();
            return;
        }
        CompletableFuture<Void> faite = new CompletableFuture<>();
        planifier(null, () -> {
            try {
                action.run();
            } finally {
                faite.complete(null);
            }
        }, 1, -1);
        faite.join();
    }

    void annulerTout(Plugin plugin) {
        synchronized (taches) {
            taches.removeIf(tache -> {
                if (tache.plugin == plugin) {
                    tache.annulee = true;
                }
                return tache.annulee;
            });
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable tache) {
        return planifier(plugin, tache, 1, -1);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable tache, long delai) {
        return planifier(plugin, tache, delai, -1);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable tache, long delai, long periode) {
        // A period of zero or below becomes one tick here, so even -1 repeats every tick; Bukkit
        // turns 0 into 1 but treats -1 and below as a task that runs only once.
        return planifier(plugin, tache, delai, Math.max(1, periode));
    }
}
