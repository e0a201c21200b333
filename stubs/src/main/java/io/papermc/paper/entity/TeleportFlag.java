// Bouchon de l'API Paper : options d'une téléportation.
package io.papermc.paper.entity;

public interface TeleportFlag {

    /** Ce que l'entité garde en route. */
    enum EntityState implements TeleportFlag {
        RETAIN_PASSENGERS
    }
}
