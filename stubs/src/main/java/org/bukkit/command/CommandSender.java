// Bouchon de l'API Paper : qui tape une commande ; une audience adventure, comme sur Paper.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import org.bukkit.Server;
import org.bukkit.permissions.Permissible;

public interface CommandSender extends Audience, Permissible {

    String getName();

    Server getServer();
}
