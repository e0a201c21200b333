package siwa.myriade.myriade.commandes.douane;

import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

import siwa.myriade.myriade.commandes.socle.Aides;
import siwa.myriade.myriade.commandes.socle.Completion;
import siwa.myriade.myriade.menus.douane.MenusDouane;
import siwa.myriade.myriade.outils.messages.Messages;

/// `/douane` ouvre le menu de la douane, propre à chaque joueur : la console,
/// qui n'a pas de colis, n'y entre pas. `/douane aide` affiche l'aide détaillée.
public final class CommandeDouane implements TabExecutor {

    private final MenusDouane menus;

    public CommandeDouane(MenusDouane menus) {
        this.menus = menus;
    }

    @Override
    public boolean onCommand(CommandSender emetteur, Command commande, String etiquette, String[] arguments) {
        // `/douane aide` : l'aide détaillée de la commande.
        if (arguments.length > 0 && arguments[0].equalsIgnoreCase("aide")) {
            Aides.detail(emetteur, AidesDouane.DOUANE);
            return true;
        }

        // The help branch runs first, so the console can still read `/douane aide`. Any other use
        // from the console stops here.
        if (!(emetteur instanceof Player joueur)) {
            Messages.erreur(emetteur, "Seul un joueur a des colis.");
            return true;
        }

        // Il faut au moins l'une des deux permissions pour ouvrir le menu.
        if (!joueur.hasPermission("myriade.douane.envoyer")
                && !joueur.hasPermission("myriade.douane.retirer")) {
            Messages.erreur(joueur, "La douane ne t'est pas ouverte sur ce serveur.");
            // The permission text comes from the help entry, so this message and `/douane aide`
            // always name the same permissions.
            Messages.detail(joueur, "Il faut : " + AidesDouane.DOUANE.permission() + ".");
            return true;
        }
        // Either permission is enough to open the menu. This method does not check which of the
        // two the player holds.
        menus.ouvrirAccueil(joueur);
        return true;
    }

    /**
     * Only the first word is completed. Later words get an empty list.
     */
    @Override
    public List<String> onTabComplete(CommandSender emetteur, Command commande, String etiquette, String[] arguments) {
        // Une seule suggestion : l'aide.
        return arguments.length == 1 ? Completion.filtrer(List.of("aide"), arguments[0]) : List.of();
    }
}
