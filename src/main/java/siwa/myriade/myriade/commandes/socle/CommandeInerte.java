package siwa.myriade.myriade.commandes.socle;

import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;

import siwa.myriade.myriade.outils.messages.Messages;

/**
 * La commande {@code /myriade} servie quand Myriade ne peut pas se raccorder au réseau : elle dit
 * pourquoi, en rouge, et n'offre que {@code recharger} pour y remédier sans redémarrer.
 */
public final class CommandeInerte implements TabExecutor {

    private final String constat;
    private final List<String> problemes;
    private final Runnable recharger;

    /** Le constat par défaut : « Myriade n'est pas raccorde… ». */
    public CommandeInerte(List<String> problemes, Runnable recharger) {
        this("Myriade n'est pas raccorde au reseau : configuration incomplete.", problemes, recharger);
    }

    /** Un constat sur mesure. */
    public CommandeInerte(String constat, List<String> problemes, Runnable recharger) {
        this.constat = constat;
        // Copied once, so the problems reported are those known when the command was built.
        this.problemes = List.copyOf(problemes);
        this.recharger = recharger;
    }

    @Override
    public boolean onCommand(
            CommandSender emetteur, Command commande, String etiquette, String[] arguments) {
        // Only an admin can reload. Anyone else, including an admin with no argument, gets the
        // diagnostic rather than a refusal.
        if (arguments.length > 0
                && arguments[0].equalsIgnoreCase("recharger")
                && emetteur.hasPermission("myriade.admin")) {
            Messages.info(emetteur, "Rechargement de la configuration...");
            recharger.run();
            return true;
        }
        Messages.erreur(emetteur, constat);
        for (var probleme : problemes) Messages.detail(emetteur, "- " + probleme);
        Messages.detail(emetteur, "Corriger plugins/myriade/config.yml, puis /myriade recharger.");
        // Always true, so Bukkit never prints its own usage text on top of the diagnostic.
        return true;
    }

    @Override
    public List<String> onTabComplete(
            CommandSender emetteur, Command commande, String etiquette, String[] arguments) {
        // Only the first word completes, and only for admins, so "recharger" stays hidden from
        // everyone else.
        return arguments.length == 1 && emetteur.hasPermission("myriade.admin")
                ? Completion.filtrer(List.of("recharger"), arguments[0])
                : List.of();
    }
}
