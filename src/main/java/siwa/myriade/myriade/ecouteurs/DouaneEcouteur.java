/*
 * Keeps customs menus read-only and reports each join to the customs service. Clicks and drags are
 * cancelled when the top inventory is held by a MenuDouane, and clicks are then handed to that
 * menu. Each joining player is wrapped by the supplied function before reaching the service.
 */
package siwa.myriade.myriade.ecouteurs;

import java.util.function.Function;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerJoinEvent;

import siwa.myriade.myriade.menus.douane.MenuDouane;
import siwa.myriade.myriade.services.douane.DouaneService;
import siwa.myriade.myriade.services.douane.IJoueurDouane;

/**
 * Annule les clics et glissements dans un {@code MenuDouane}, transmet les clics
 * au menu, et signale chaque connexion au service de douane.
 */
public final class DouaneEcouteur implements Listener {

    private final DouaneService douane;
    private final Function<Player, IJoueurDouane> joueurs;

    public DouaneEcouteur(DouaneService douane, Function<Player, IJoueurDouane> joueurs) {
        this.douane = douane;
        this.joueurs = joueurs;
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void surClic(InventoryClickEvent evenement) {
        // The check is on the top inventory's holder, so clicks in the player's own inventory
        // below an open menu are cancelled too.
        if (!(evenement.getView().getTopInventory().getHolder() instanceof MenuDouane menu)) {
            return;
        }
        // The click is cancelled before the menu handles it, so items stay in place whatever the
        // click was.
        evenement.setCancelled(true);
        menu.clic(evenement);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void surGlisser(InventoryDragEvent evenement) {
        if (evenement.getView().getTopInventory().getHolder() instanceof MenuDouane) {
            evenement.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void surConnexion(PlayerJoinEvent evenement) {
        // Runs at MONITOR, after the other join listeners.
        douane.aLaConnexion(joueurs.apply(evenement.getPlayer()));
    }
}
