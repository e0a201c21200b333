// Bouchon de l'API Paper : rend un message de tchat pour chacun de ceux qui le voient.
package io.papermc.paper.chat;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;

@FunctionalInterface
public interface ChatRenderer {

    Component render(Player source, Component nomAffiche, Component message, Audience spectateur);
}
