// Bouchon de l'API Paper : exécuteur et compléteur d'une commande.
package org.bukkit.command;

public interface TabExecutor extends CommandExecutor, TabCompleter {
}
