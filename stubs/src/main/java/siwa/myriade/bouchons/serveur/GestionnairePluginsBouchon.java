// Bouchon du serveur Paper (l'hôte) : gestionnaire de plugins (événements, permissions) et des services offerts.
package siwa.myriade.bouchons.serveur;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;

final class GestionnairePluginsBouchon implements PluginManager, ServicesManager {

    private final ServeurPaperBouchon serveur;
    private final Map<String, Permission> permissions = new ConcurrentHashMap<>();
    private final List<Service> services = new CopyOnWriteArrayList<>();

    /** Un service offert : seuls son type et son plugin se lisent (`services`). */
    private record Service(Class<?> type, Plugin plugin) {
    }

    GestionnairePluginsBouchon(ServeurPaperBouchon serveur) {
        this.serveur = serveur;
    }

    @Override
    public boolean isPluginEnabled(String nom) {
        if (serveur.plugin != null && serveur.plugin.getName().equals(nom)) {
            return serveur.plugin.isEnabled();
        }
        return serveur.pluginTiers(nom);
    }

    // --- Événements ---

    /** Chaque méthode @EventHandler (privées comprises, classes mères aussi) va dans la HandlerList de son événement. */
    @Override
    public void registerEvents(Listener ecouteur, Plugin plugin) {
        if (!plugin.isEnabled()) {
            // Bukkit throws IllegalPluginAccessException here instead of IllegalStateException.
            throw new IllegalStateException("Le plugin " + plugin.getName() + " inscrit un ecouteur alors qu'il est desactive");
        }
        // Walks the declared methods of every superclass, private ones included, whereas Bukkit
        // reads the class's public methods plus its own declared ones.
        for (Class<?> classe = ecouteur.getClass(); classe != null && classe != Object.class; classe = classe.getSuperclass()) {
            for (Method methode : classe.getDeclaredMethods()) {
                EventHandler marque = methode.getAnnotation(EventHandler.class);
                if (marque == null || methode.isBridge() || methode.isSynthetic()) {
                    continue;
                }
                if (methode.getParameterCount() != 1 || !Event.class.isAssignableFrom(methode.getParameterTypes()[0])) {
                    Logger.getLogger(plugin.getName()).severe("Methode @EventHandler invalide : " + methode);
                    continue;
                }
                Class<? extends Event> type = methode.getParameterTypes()[0].asSubclass(Event.class);
                methode.setAccessible(true);
                listeDe(type).register(new HandlerList.Inscription(plugin, ecouteur, marque.priority(),
                        marque.ignoreCancelled(), (qui, evenement) -> {
                            if (type.isInstance(evenement)) {
                                methode.invoke(qui, evenement);
                            }
                        }));
            }
        }
    }

    /** La HandlerList que déclare la classe de l'événement (ou la plus proche classe mère qui en a une). */
    private static HandlerList listeDe(Class<?> type) {
        for (Class<?> classe = type; classe != null && Event.class.isAssignableFrom(classe); classe = classe.getSuperclass()) {
            try {
                Method methode = classe.getDeclaredMethod("getHandlerList");
                methode.setAccessible(true);
                return (HandlerList) methode.invoke(null);
            } catch (NoSuchMethodException absente) {
                // la classe mère, peut-être
            } catch (ReflectiveOperationException illisible) {
                throw new IllegalArgumentException("getHandlerList illisible sur " + classe, illisible);
            }
        }
        throw new IllegalArgumentException("Pas de getHandlerList() statique pour " + type.getName());
    }

    @Override
    public void callEvent(Event evenement) {
        // No thread check: Bukkit throws IllegalStateException for a synchronous event fired off
        // the main thread or an asynchronous one fired on it, while here every event runs on the
        // caller's thread.
        for (HandlerList.Inscription inscription : evenement.getHandlers().getRegisteredListeners()) {
            if (!inscription.plugin().isEnabled()
                    || inscription.ignoreAnnules() && evenement instanceof Cancellable c && c.isCancelled()) {
                continue;
            }
            try {
                inscription.executeur().executer(inscription.ecouteur(), evenement);
            } catch (Throwable panne) {
                Throwable cause = panne instanceof InvocationTargetException i && i.getCause() != null ? i.getCause() : panne;
                Logger.getLogger(inscription.plugin().getName()).log(Level.SEVERE, "Impossible de passer "
                        + evenement.getClass().getSimpleName() + " a " + inscription.plugin().getName(), cause);
            }
        }
    }

    // --- Permissions ---

    @Override
    public Permission getPermission(String nom) {
        return permissions.get(nom.toLowerCase(Locale.ROOT));
    }

    @Override
    public void addPermission(Permission permission) {
        if (permissions.putIfAbsent(permission.getName().toLowerCase(Locale.ROOT), permission) != null) {
            throw new IllegalArgumentException("La permission " + permission.getName() + " existe deja");
        }
    }

    @Override
    public void removePermission(String nom) {
        permissions.remove(nom.toLowerCase(Locale.ROOT));
    }

    /**
     * Comme Bukkit : les permissions dont le défaut vaut vrai (selon op), puis les octrois ; chacune donne
     * ses enfants (inversés si elle est refusée). Une permission inconnue vaut op.
     */
    boolean aLaPermission(String nom, boolean op, Map<String, Boolean> accordees) {
        Map<String, Boolean> effectives = new HashMap<>();
        permissions.values().forEach(p -> {
            if (p.getDefault().getValue(op)) {
                effectives.put(p.getName().toLowerCase(Locale.ROOT), true);
                enfants(p.getChildren(), false, effectives, 0);
            }
        });
        accordees.forEach((accordee, valeur) -> {
            effectives.put(accordee, valeur);
            Permission p = getPermission(accordee);
            if (p != null) {
                enfants(p.getChildren(), !valeur, effectives, 0);
            }
        });
        String cle = nom.toLowerCase(Locale.ROOT);
        if (effectives.containsKey(cle)) {
            return effectives.get(cle);
        }
        Permission p = getPermission(cle);
        return p == null ? op : p.getDefault().getValue(op);
    }

    private void enfants(Map<String, Boolean> enfants, boolean inverse, Map<String, Boolean> effectives, int profondeur) {
        if (profondeur > 16) {
            return;
        }
        enfants.forEach((enfant, valeur) -> {
            boolean donnee = valeur ^ inverse;
            effectives.put(enfant.toLowerCase(Locale.ROOT), donnee);
            Permission p = getPermission(enfant);
            if (p != null) {
                enfants(p.getChildren(), !donnee, effectives, profondeur + 1);
            }
        });
    }

    // --- Services ---

    @Override
    public <T> void register(Class<T> type, T fournisseur, Plugin plugin, ServicePriority priorite) {
        // The provider and priority are dropped, whereas Bukkit's services manager keeps both so a
        // provider can be loaded and ranked.
        services.add(new Service(type, plugin));
    }

    @Override
    public void unregisterAll(Plugin plugin) {
        services.removeIf(service -> service.plugin() == plugin);
    }

    /** `services` : ce que les plugins offrent aux autres. */
    void listerServices() {
        ServeurPaperBouchon.ecrire("services : " + String.join(", ", services.stream()
                .map(s -> s.type().getSimpleName() + " (" + s.plugin().getName() + ")").toList()));
    }
}
