package siwa.myriade.myriade.ecouteurs;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;

import siwa.myriade.myriade.commandes.myriade.SousCommandesZaap;
import siwa.myriade.myriade.modeles.zaaps.Point;
import siwa.myriade.myriade.services.zaaps.BaguetteDeZaap;

/**
 * Traduit les clics de la baguette de zaap en actions de {@code SousCommandesZaap} :
 * pose des coins, affichage de la zone, effacement des coins.
 */
public final class BaguetteEcouteur implements Listener {

    private final BaguetteDeZaap baguette;
    private final SousCommandesZaap zaaps;

    public BaguetteEcouteur(BaguetteDeZaap baguette, SousCommandesZaap zaaps) {
        this.baguette = baguette;
        this.zaaps = zaaps;
    }

    @EventHandler(priority = EventPriority.LOW)
    public void auClic(PlayerInteractEvent evenement) {
        // Only main-hand events count, so an off-hand event for the same click is ignored.
        if (evenement.getHand() != EquipmentSlot.HAND || !baguette.estUneBaguette(evenement.getItem())) {
            return;
        }
        Player joueur = evenement.getPlayer();
        // Players who cannot manage zaaps keep the item's normal use: the event is not cancelled.
        if (!zaaps.peutGerer(joueur)) {
            return;
        }
        Action action = evenement.getAction();
        boolean gauche = action == Action.LEFT_CLICK_BLOCK || action == Action.LEFT_CLICK_AIR;
        boolean droit = action == Action.RIGHT_CLICK_BLOCK || action == Action.RIGHT_CLICK_AIR;
        // Any other action falls through without being cancelled.
        if (!gauche && !droit) {
            return;
        }
        // La baguette ne doit ni casser ni utiliser le bloc visé.
        evenement.setCancelled(true);
        Block bloc = evenement.getClickedBlock();
        // A click in the air gives a null target.
        Point vise = bloc == null ? null : new Point(bloc.getX(), bloc.getY(), bloc.getZ());
        if (joueur.isSneaking()) {
            // Accroupi : clic droit montre la zone, clic gauche efface les coins.
            if (droit) {
                // The zone can be shown with or without a targeted block; vise may be null.
                zaaps.montrerZone(joueur, null, vise);
            } else {
                zaaps.effacerCoins(joueur);
            }
            return;
        }
        // Without sneaking, a corner needs a block; a click in the air only shows the hint.
        if (vise == null) {
            joueur.sendActionBar(Component.text(
                "Vise un bloc : clic gauche pour le coin 1, clic droit pour le coin 2.", NamedTextColor.GRAY));
            return;
        }
        // Left click sets corner 1 and right click corner 2, in the world of the clicked block.
        zaaps.poserCoin(joueur, gauche ? 1 : 2, bloc.getWorld().getName(), vise);
    }

    /** Empêche de casser un bloc avec la baguette en main. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void aLaCasse(BlockBreakEvent evenement) {
        if (baguette.estUneBaguette(evenement.getPlayer().getInventory().getItemInMainHand())
                && zaaps.peutGerer(evenement.getPlayer())) {
            evenement.setCancelled(true);
        }
    }
}
