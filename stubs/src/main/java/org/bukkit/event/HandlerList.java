// Bouchon de l'API Paper : les inscriptions d'un type d'événement. Choix : la liste garde elle-même
// ses inscriptions (le PluginManager de l'hôte y inscrit et y lit) ; unregisterAll parcourt toutes les listes.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;

public final class HandlerList {

    /** Une méthode écouteur inscrite ; l'exécuteur appelle la méthode sur l'écouteur. */
    public record Inscription(Plugin plugin, Listener ecouteur, EventPriority priorite,
                              boolean ignoreAnnules, Executeur executeur) {
    }

    @FunctionalInterface
    public interface Executeur {
        void executer(Listener ecouteur, Event evenement) throws Exception;
    }

    private static final Set<HandlerList> TOUTES = java.util.concurrent.ConcurrentHashMap.newKeySet();

    private final List<Inscription> inscriptions = new CopyOnWriteArrayList<>();

    public HandlerList() {
        TOUTES.add(this);
    }

    public void register(Inscription inscription) {
        inscriptions.add(inscription);
    }

    /** Les inscriptions, de LOWEST à MONITOR (ordre d'inscription à priorité égale). */
    public List<Inscription> getRegisteredListeners() {
        List<Inscription> triees = new ArrayList<>(inscriptions);
        triees.sort(Comparator.comparing(Inscription::priorite));
        return triees;
    }

    public static void unregisterAll(Plugin plugin) {
        TOUTES.forEach(liste -> liste.inscriptions.removeIf(i -> i.plugin() == plugin));
    }
}
