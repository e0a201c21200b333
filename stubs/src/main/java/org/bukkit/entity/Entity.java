// Bouchon de l'API Paper : une entité d'un monde.
package org.bukkit.entity;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import io.papermc.paper.entity.TeleportFlag;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.metadata.Metadatable;
import org.bukkit.persistence.PersistentDataHolder;

public interface Entity extends Metadatable, PersistentDataHolder {

    EntityType getType();

    Location getLocation();

    World getWorld();

    /** Vrai tant qu'elle est apparue et ni morte ni retirée. */
    boolean isValid();

    void remove();

    /** Fait apparaître une entité désérialisée ; faux si l'apparition est annulée. */
    boolean spawnAt(Location ou);

    List<Entity> getPassengers();

    boolean addPassenger(Entity passager);

    Entity getVehicle();

    boolean isInsideVehicle();

    boolean leaveVehicle();

    default CompletableFuture<Boolean> teleportAsync(Location vers) {
        return teleportAsync(vers, PlayerTeleportEvent.TeleportCause.PLUGIN);
    }

    /** Vrai une fois arrivée ; faux si la téléportation est refusée. */
    CompletableFuture<Boolean> teleportAsync(Location vers, PlayerTeleportEvent.TeleportCause cause,
                                             TeleportFlag... drapeaux);
}
