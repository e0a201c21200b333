// Bouchon de l'API Paper : un joueur écrit dans le tchat ; ses spectateurs et son rendu sont modifiables.
package io.papermc.paper.event.player;

import java.util.Set;

import io.papermc.paper.chat.ChatRenderer;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/**
 * Here the message is final and has no setter, unlike Paper, where message(Component) can replace
 * the chat message.
 */
public class AsyncChatEvent extends PlayerEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Set<Audience> spectateurs;
    private final Component message;
    private ChatRenderer rendu;
    private boolean annule;

    /** spectateurs : un ensemble modifiable, que l'hôte lit après l'appel. */
    public AsyncChatEvent(Player joueur, Set<Audience> spectateurs, ChatRenderer rendu, Component message) {
        super(joueur);
        this.spectateurs = spectateurs;
        this.rendu = rendu;
        this.message = message;
    }

    public Set<Audience> viewers() {
        return spectateurs;
    }

    public Component message() {
        return message;
    }

    public ChatRenderer renderer() {
        return rendu;
    }

    public void renderer(ChatRenderer rendu) {
        this.rendu = rendu;
    }

    @Override
    public boolean isCancelled() {
        return annule;
    }

    @Override
    public void setCancelled(boolean annule) {
        this.annule = annule;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
