/*
 * Bukkit event describing a message received in a channel. It carries the channel, the origin
 * server, the sending player, the raw text and the set of players meant to see it, plus a rendered
 * component that listeners may replace. Listeners can also cancel it through the Cancellable flag.
 * Apart from the rendering and that flag, every value is fixed at construction.
 */
package siwa.myriade.myriade.api.evenements;

import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class MessageCanalRecuEvent extends Event implements Cancellable {

    /**
     * One handler list is shared by every instance. Bukkit reaches it through both getHandlers and
     * the static getHandlerList, so the two must return the same object.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final int idCanal;
    private final String canal;
    private final int idServeurOrigine;
    private final String serveurOrigine;
    private final UUID uuidJoueur;
    private final String pseudo;
    private final String texte;
    /**
     * Stored as the reference given and returned as is by destinataires(), so a listener that
     * edits it edits the caller's set.
     */
    private final Set<Player> destinataires;

    private Component rendu;
    /**
     * False until a listener calls setCancelled(true).
     */
    private boolean annule;

    public MessageCanalRecuEvent(int idCanal, String canal, int idServeurOrigine, String serveurOrigine,
                                 UUID uuidJoueur, String pseudo, String texte, Set<Player> destinataires,
                                 Component rendu) {
        this.idCanal = idCanal;
        this.canal = canal;
        this.idServeurOrigine = idServeurOrigine;
        this.serveurOrigine = serveurOrigine;
        this.uuidJoueur = uuidJoueur;
        this.pseudo = pseudo;
        this.texte = texte;
        this.destinataires = destinataires;
        this.rendu = rendu;
    }

    /** Identifiant du canal. */
    public int idCanal() {
        return idCanal;
    }

    public String canal() {
        return canal;
    }

    /** Identifiant du serveur qui a émis le message. */
    public int idServeurOrigine() {
        return idServeurOrigine;
    }

    public String serveurOrigine() {
        return serveurOrigine;
    }

    public UUID uuidJoueur() {
        return uuidJoueur;
    }

    public String pseudo() {
        return pseudo;
    }

    public String texte() {
        return texte;
    }

    public Set<Player> destinataires() {
        return destinataires;
    }

    public Component rendu() {
        return rendu;
    }

    /** Remplace le rendu du message. */
    public void rendu(Component nouveau) {
        this.rendu = nouveau;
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
