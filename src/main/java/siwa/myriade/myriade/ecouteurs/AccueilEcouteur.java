package siwa.myriade.myriade.ecouteurs;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

import siwa.myriade.myriade.modeles.accueil.EtatAccueil;
import siwa.myriade.myriade.outils.messages.Messages;
import siwa.myriade.myriade.services.accueil.IAccueilService;

/**
 * Prévient les administrateurs, à leur connexion, quand l'accueil du serveur
 * refuse les joueurs envoyés par un zaap.
 */
public final class AccueilEcouteur implements Listener {

    private static final String PERMISSION = "myriade.admin";

    private final IAccueilService accueil;

    public AccueilEcouteur(IAccueilService accueil) {
        this.accueil = accueil;
    }

    /** Affiche l'avertissement et son explication aux seuls administrateurs. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void aLaConnexion(PlayerJoinEvent evenement) {
        Player joueur = evenement.getPlayer();
        EtatAccueil etat = accueil.etat();
        // Players without the permission see nothing, and nothing is sent while the accueil does
        // not refuse players.
        if (!etat.refuse() || !joueur.hasPermission(PERMISSION)) {
            return;
        }
        Messages.erreur(joueur, "Myriade : les joueurs envoyes ici par un zaap sont expulses a l'arrivee.");
        // The explanation is passed as it comes from the state, without truncation.
        Messages.detail(joueur, etat.explication());
    }
}
