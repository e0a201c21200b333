// Bouchon de l'API Paper : la console du serveur.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
