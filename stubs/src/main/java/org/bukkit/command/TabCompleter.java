// Bouchon de l'API Paper : complète le dernier argument d'une commande.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {

    List<String> onTabComplete(CommandSender emetteur, Command commande, String etiquette, String[] arguments);
}
