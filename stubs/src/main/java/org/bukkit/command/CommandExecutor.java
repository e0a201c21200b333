// Bouchon de l'API Paper : exécute une commande ; false fait afficher l'usage.
package org.bukkit.command;

public interface CommandExecutor {

    boolean onCommand(CommandSender emetteur, Command commande, String etiquette, String[] arguments);
}
