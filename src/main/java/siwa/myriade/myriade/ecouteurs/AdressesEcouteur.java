/*
 * Records the hostname each player used to connect, but only for logins that end allowed. The
 * player's UUID and that hostname go to the injected store.
 */
package siwa.myriade.myriade.ecouteurs;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;

import siwa.myriade.myriade.services.adresses.IEntreesParAdresse;

/**
 * Note l'adresse par laquelle le joueur se connecte, pour les connexions
 * autorisées.
 */
public final class AdressesEcouteur implements Listener {

    private final IEntreesParAdresse entrees;

    public AdressesEcouteur(IEntreesParAdresse entrees) {
        this.entrees = entrees;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void avantConnexion(AsyncPlayerPreLoginEvent evenement) {
        // At MONITOR the login result set by other listeners is final, so refused logins are never
        // recorded.
        if (evenement.getLoginResult() == AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            this.entrees.noterConnexion(evenement.getUniqueId(), evenement.getHostname());
        }
    }
}
