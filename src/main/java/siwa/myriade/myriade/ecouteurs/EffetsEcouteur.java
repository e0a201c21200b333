package siwa.myriade.myriade.ecouteurs;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerGameModeChangeEvent;

import siwa.myriade.myriade.services.effets.IEffetsService;

/**
 * Joue un effet de disparition au passage en mode spectateur et un effet
 * d'apparition à la sortie de ce mode. Un changement annulé ne joue rien.
 */
public final class EffetsEcouteur implements Listener {

    private final IEffetsService effets;

    public EffetsEcouteur(IEffetsService effets) {
        this.effets = effets;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void auChangementDeMode(PlayerGameModeChangeEvent evenement) {
        Player joueur = evenement.getPlayer();
        // Read during the event, before the change applies, so this is still the old mode.
        GameMode avant = joueur.getGameMode();
        GameMode apres = evenement.getNewGameMode();
        // A change between two non-spectator modes plays nothing; both effects use the player's
        // current location.
        if (apres == GameMode.SPECTATOR && avant != GameMode.SPECTATOR) {
            effets.disparition(joueur.getLocation());
        } else if (avant == GameMode.SPECTATOR && apres != GameMode.SPECTATOR) {
            effets.apparition(joueur.getLocation());
        }
    }
}
