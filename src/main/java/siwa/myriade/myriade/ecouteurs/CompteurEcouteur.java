package siwa.myriade.myriade.ecouteurs;

import com.destroystokyo.paper.event.server.PaperServerListPingEvent;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

import siwa.myriade.myriade.services.tab.CompteurDuReseau;

/**
 * Remplace, dans la réponse au ping de la liste des serveurs, le nombre de
 * joueurs par le compte du réseau et y ajoute les lignes fournies. Rien n'est
 * changé quand le serveur cache ses joueurs.
 */
public final class CompteurEcouteur implements Listener {

    private final CompteurDuReseau compteur;

    public CompteurEcouteur(CompteurDuReseau compteur) {
        this.compteur = compteur;
    }

    /**
     * HIGH runs after the lower priorities; ignoreCancelled skips pings already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void auPing(PaperServerListPingEvent ping) {
        if (ping.shouldHidePlayers()) {
            return;
        }
        // An empty result leaves the ping unchanged; otherwise the count is replaced and the lines
        // are appended after those already listed.
        compteur.compter(ping.getNumPlayers(), ping.getListedPlayers().size()).ifPresent(compte -> {
            ping.setNumPlayers(compte.nombre());
            compte.ajoutees().forEach(ligne -> ping.getListedPlayers().add(
                    new PaperServerListPingEvent.ListedPlayerInfo(ligne.texte(), ligne.uuid())));
        });
    }
}
