// Bouchon de l'API Paper : avant la connexion d'un joueur, hors du fil principal.
package org.bukkit.event.player;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class AsyncPlayerPreLoginEvent extends Event {

    public enum Result {
        ALLOWED
    }

    private static final HandlerList HANDLERS = new HandlerList();

    private final String nom;
    private final UUID uuid;
    private final String adresse;
    private final boolean transfere;

    /** adresse : l'hôte par lequel le client se connecte (hostname), transfere : arrivé par un transfert. */
    public AsyncPlayerPreLoginEvent(String nom, UUID uuid, String adresse, boolean transfere) {
        this.nom = nom;
        this.uuid = uuid;
        this.adresse = adresse;
        this.transfere = transfere;
    }

    public String getName() {
        return nom;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public String getHostname() {
        return adresse;
    }

    public boolean isTransferred() {
        return transfere;
    }

    /** Aucun autre plugin n'est chargé pour refuser la connexion. */
    public Result getLoginResult() {
        return Result.ALLOWED;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
