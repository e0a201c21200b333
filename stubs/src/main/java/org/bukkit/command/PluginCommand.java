// Bouchon de l'API Paper : commande déclarée dans plugin.yml, menée par l'exécuteur du plugin.
package org.bukkit.command;

import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {

    private final Plugin plugin;
    private CommandExecutor executeur;
    private TabCompleter completeur;

    /** Depuis les réglages de plugin.yml : usage (<command> remplacé) et permission. */
    public PluginCommand(String nom, Map<String, Object> reglages, Plugin plugin) {
        super(nom, reglages.get("usage") == null ? null : texte(reglages.get("usage")).replace("<command>", nom),
                texte(reglages.get("permission")));
        this.plugin = plugin;
    }

    public void setExecutor(CommandExecutor executeur) {
        this.executeur = executeur;
    }

    public void setTabCompleter(TabCompleter completeur) {
        this.completeur = completeur;
    }

    /**
     * Exécute la commande : refusée si plugin.yml exige une permission absente, sinon l'exécuteur
     * la mène ; s'il rend false, l'usage est affiché. Faux seulement si le plugin est désactivé.
     */
    public boolean execute(CommandSender emetteur, String etiquette, String[] arguments) {
        if (!plugin.isEnabled()) {
            return false;
        }
        if (getPermission() != null && !emetteur.hasPermission(getPermission())) {
            emetteur.sendMessage(Component.text("Vous n'avez pas la permission de faire cela."));
            return true;
        }
        if (executeur == null || !executeur.onCommand(emetteur, this, etiquette, arguments)) {
            emetteur.sendMessage(Component.text(getUsage()));
        }
        return true;
    }

    /** Les propositions du compléteur ; une liste vide s'il n'y en a pas ou sans la permission. */
    public List<String> tabComplete(CommandSender emetteur, String etiquette, String[] arguments) {
        if (completeur == null || !plugin.isEnabled()
                || (getPermission() != null && !emetteur.hasPermission(getPermission()))) {
            return List.of();
        }
        List<String> propositions = completeur.onTabComplete(emetteur, this, etiquette, arguments);
        return propositions == null ? List.of() : propositions;
    }

    private static String texte(Object valeur) {
        return valeur == null ? null : valeur.toString();
    }
}
