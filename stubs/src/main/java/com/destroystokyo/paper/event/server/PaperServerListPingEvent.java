// Bouchon de l'API Paper : un client demande l'état du serveur (liste des serveurs).
package com.destroystokyo.paper.event.server;

import java.util.List;
import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class PaperServerListPingEvent extends Event {

    /** Une ligne de l'aperçu des joueurs. */
    public record ListedPlayerInfo(String name, UUID id) {
    }

    private static final HandlerList HANDLERS = new HandlerList();

    private int nombre;
    private final boolean joueursCaches;
    private final List<ListedPlayerInfo> listes;

    /** listes : une liste modifiable, que l'hôte lit après l'appel. */
    public PaperServerListPingEvent(int nombre, boolean joueursCaches, List<ListedPlayerInfo> listes) {
        this.nombre = nombre;
        this.joueursCaches = joueursCaches;
        this.listes = listes;
    }

    public int getNumPlayers() {
        return nombre;
    }

    public void setNumPlayers(int nombre) {
        this.nombre = nombre;
    }

    public boolean shouldHidePlayers() {
        return joueursCaches;
    }

    public List<ListedPlayerInfo> getListedPlayers() {
        return listes;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
