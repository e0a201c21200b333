package siwa.myriade.myriade.ecouteurs;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

import siwa.myriade.myriade.services.tab.TabDuReseau;

/**
 * Tient le tab du réseau à jour : une connexion déclenche la tâche fournie, une
 * déconnexion retire le joueur du tab.
 */
public final class TabEcouteur implements Listener {

    private final TabDuReseau tab;
    private final Runnable auProchainTick;

    public TabEcouteur(TabDuReseau tab, Runnable auProchainTick) {
        this.tab = tab;
        this.auProchainTick = auProchainTick;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void aLaConnexion(PlayerJoinEvent evenement) {
        // The join only runs the supplied task; the tab itself is not touched here.
        auProchainTick.run();
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void aLaDeconnexion(PlayerQuitEvent evenement) {
        // Removing the player on quit keeps the departed player out of the tab.
        tab.oublier(evenement.getPlayer().getUniqueId());
    }
}
