/*
 * Routes player movement to the zaap passage service. A walk that changes block asks
 * surDeplacement whether a zaap is entered; if one is, a transfer is started, and a failed
 * transfer is reported to the player if they are still online. Teleports, joins and respawns only
 * report the position through surArrivee and never start a crossing. On quit, the player's UUID is
 * dropped from both the passage and draft services. Every handler runs at MONITOR priority, and
 * move and teleport events that were cancelled are ignored.
 */
package siwa.myriade.myriade.ecouteurs;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

import siwa.myriade.myriade.outils.messages.Messages;
import siwa.myriade.myriade.services.transferts.ITransfertsService;
import siwa.myriade.myriade.services.zaaps.IBrouillonsZaapsService;
import siwa.myriade.myriade.services.zaaps.IPassagesZaapsService;

/**
 * Fait franchir un zaap au joueur qui entre dans sa zone à pied ; une arrivée
 * (téléportation, connexion, réapparition) ne fait que noter la zone.
 */
public final class ZaapsEcouteur implements Listener {

    private final IPassagesZaapsService passages;
    private final ITransfertsService transferts;
    private final IBrouillonsZaapsService brouillons;

    public ZaapsEcouteur(IPassagesZaapsService passages, ITransfertsService transferts,
            IBrouillonsZaapsService brouillons) {
        this.passages = passages;
        this.transferts = transferts;
        this.brouillons = brouillons;
    }

    /** Le joueur est arrivé dans ce bloc : s'il entre dans un zaap, il le franchit. */
    public void verifierPassage(Player joueur, Location ici) {
        // surDeplacement gives a zaap only when this block enters one. franchirZaap completes
        // later, so the failure message is sent from the callback rather than here.
        passages.surDeplacement(joueur.getUniqueId(), ici.getWorld().getName(),
                ici.getBlockX(), ici.getBlockY(), ici.getBlockZ())
            .ifPresent(zaap -> transferts.franchirZaap(joueur, zaap).thenAccept(resultat -> {
                // The player may have left before the transfer ended, so they are checked again. A
                // successful result sends nothing from here.
                if (!resultat.succes() && joueur.isOnline()) {
                    Messages.erreur(joueur, resultat.phrase());
                }
            }));
    }

    /** Seul un changement de bloc compte. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void auDeplacement(PlayerMoveEvent evenement) {
        Location depart = evenement.getFrom();
        Location arrivee = evenement.getTo();
        // Comparing block coordinates skips head turns and moves within one block. The world
        // check, by reference, still counts a move to the same coordinates in another world.
        if (depart.getBlockX() == arrivee.getBlockX() && depart.getBlockY() == arrivee.getBlockY()
                && depart.getBlockZ() == arrivee.getBlockZ() && depart.getWorld() == arrivee.getWorld()) {
            return;
        }
        verifierPassage(evenement.getPlayer(), arrivee);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void aLaTeleportation(PlayerTeleportEvent evenement) {
        // A teleport destination is only noted here. A player landing inside a zaap's zone is
        // therefore not sent through it by this handler.
        arriver(evenement.getPlayer(), evenement.getTo());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void aLaConnexion(PlayerJoinEvent evenement) {
        arriver(evenement.getPlayer(), evenement.getPlayer().getLocation());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void aLaReapparition(PlayerRespawnEvent evenement) {
        arriver(evenement.getPlayer(), evenement.getRespawnLocation());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void aLaDeconnexion(PlayerQuitEvent evenement) {
        // Both services are keyed by the player's UUID, so quitting clears the entries each one
        // keeps for that player.
        passages.oublier(evenement.getPlayer().getUniqueId());
        brouillons.oublier(evenement.getPlayer().getUniqueId());
    }

    private void arriver(Player joueur, Location ici) {
        passages.surArrivee(joueur.getUniqueId(), ici.getWorld().getName(),
                ici.getBlockX(), ici.getBlockY(), ici.getBlockZ());
    }
}
