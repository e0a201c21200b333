// Bouchon de l'API Paper : événement ; chaque sous-classe a sa HandlerList statique.
package org.bukkit.event;

public abstract class Event {

    public abstract HandlerList getHandlers();
}
