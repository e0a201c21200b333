package siwa.myriade.myriade.ecouteurs;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

import siwa.myriade.myriade.outils.journal.CategorieDebug;
import siwa.myriade.myriade.outils.journal.IJournal;
import siwa.myriade.myriade.services.transferts.IArriveesService;
import siwa.myriade.myriade.services.transport.bedrock.IPasserelleBedrock;

/**
 * Côté serveur cible : prépare l'arrivée des joueurs transférés, Bedrock ou
 * passant par un proxy, puis les fait arriver à la connexion.
 */
public final class ArriveesEcouteur implements Listener {

    private final IArriveesService arrivees;
    private final IPasserelleBedrock bedrock;
    private final boolean derriereUnProxy;
    private final IJournal journal;

    public ArriveesEcouteur(IArriveesService arrivees, IPasserelleBedrock bedrock,
            boolean derriereUnProxy) {
        // With no journal given, the muet journal is used.
        this(arrivees, bedrock, derriereUnProxy, IJournal.muet());
    }

    public ArriveesEcouteur(IArriveesService arrivees, IPasserelleBedrock bedrock,
            boolean derriereUnProxy, IJournal journal) {
        this.arrivees = arrivees;
        this.bedrock = bedrock;
        this.derriereUnProxy = derriereUnProxy;
        this.journal = journal;
    }

    /**
     * Le casier d'arrivée n'est consulté que si le serveur est derrière un proxy,
     * si la connexion est transférée ou si le joueur est Bedrock.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void avantConnexion(AsyncPlayerPreLoginEvent evenement) {
        // MONITOR: only logins still allowed after every other listener get an arrival prepared.
        if (evenement.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            return;
        }
        boolean transfere = evenement.isTransferred();
        // estJoueurBedrock is only asked when the bridge is available.
        boolean bedrock = this.bedrock.estDisponible()
                && this.bedrock.estJoueurBedrock(evenement.getUniqueId());
        // preparer is called for every allowed login; attendu is false only when none of the three
        // conditions holds.
        boolean attendu = this.derriereUnProxy || transfere || bedrock;
        // The message is built inside a supplier, so it is only computed if the journal calls it.
        journal.debug(CategorieDebug.TRANSFERTS, () -> "Connexion de " + evenement.getName()
                + " : " + (transfere ? "transferee" : "ordinaire")
                + (bedrock ? ", Bedrock" : "")
                + (this.derriereUnProxy ? ", derriere un proxy" : "")
                + (attendu ? " : casier consulte." : " : casier non consulte."));
        arrivees.preparer(evenement.getUniqueId(), attendu);
    }

    /** Fait arriver le joueur, en LOWEST pour passer avant les autres écouteurs. */
    @EventHandler(priority = EventPriority.LOWEST)
    public void aLaConnexion(PlayerJoinEvent evenement) {
        arrivees.faireArriver(evenement.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void aLaDeconnexion(PlayerQuitEvent evenement) {
        // oublier is called on every quit, whether or not faireArriver ran.
        arrivees.oublier(evenement.getPlayer().getUniqueId());
    }
}
