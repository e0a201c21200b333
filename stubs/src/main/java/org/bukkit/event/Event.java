// Bouchon de l'API Paper : événement ; chaque sous-classe a sa HandlerList statique.
package org.bukkit.event;

public abstract class Event {

    private final boolean asynchrone;

    protected Event() {
        this(false);
    }

    protected Event(boolean asynchrone) {
        this.asynchrone = asynchrone;
    }

    public final boolean isAsynchronous() {
        return asynchrone;
    }

    public abstract HandlerList getHandlers();
}
