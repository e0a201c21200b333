package siwa.myriade.myriade.commandes.myriade;

import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;

import siwa.myriade.myriade.commandes.canal.AidesCanal;
import siwa.myriade.myriade.commandes.douane.AidesDouane;
import siwa.myriade.myriade.commandes.mtp.AidesMtp;
import siwa.myriade.myriade.commandes.socle.GroupeDeSousCommandes;

/**
 * {@code /myriade} : l'administration du plugin.
 *
 * <p>Son aide renvoie aussi vers celles des autres commandes du plugin.
 */
public final class CommandeMyriade implements TabExecutor
{
    private final GroupeDeSousCommandes racine;

    /**
     * @param racine l'arbre de {@code /myriade}
     */
    public CommandeMyriade(GroupeDeSousCommandes racine)
    {
        this.racine = racine;
    }

    /**
     * Monte l'arbre de {@code /myriade} : les zaaps et l'administration s'y
     * branchent, et l'aide renvoie vers les commandes des autres familles.
     *
     * @param zaaps          le groupe des commandes de zaaps
     * @param administration les commandes d'administration du plugin
     * @return la racine de {@code /myriade}
     */
    public static GroupeDeSousCommandes racine(GroupeDeSousCommandes zaaps,
                                               SousCommandesAdministration administration)
    {
        // The root accepts every sender. Each branch enforces its own permission, so a player
        // without rights still reaches the help. voirAussi only links the helps of /mtp, /canal
        // and /douane into this one.
        return new GroupeDeSousCommandes("myriade", AidesMyriade.MYRIADE, emetteur -> true)
                .ajouter(zaaps)
                .ajouter(administration.montures())
                .ajouter(administration.etat())
                .ajouter(administration.rafraichir())
                .ajouter(administration.recharger())
                .voirAussi(AidesMtp.MTP, AidesCanal.CANAL, AidesDouane.DOUANE);
    }

    @Override
    public boolean onCommand(CommandSender emetteur, Command commande, String etiquette, String[] arguments)
    {
        // The whole argument array is handed to the tree, which picks the sub-command and reports
        // errors itself.
        racine.executer(emetteur, arguments);
        // Always true, so Bukkit never prints the plugin.yml usage line on top of the tree's own
        // messages.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender emetteur, Command commande, String etiquette,
                                      String[] arguments)
    {
        // Suggestions come from the same tree, so a sender only gets completions the tree allows
        // for them.
        return racine.completer(emetteur, arguments);
    }
}
