// Bouchon de l'API Paper : événement annulable.
package org.bukkit.event;

public interface Cancellable {

    boolean isCancelled();

    void setCancelled(boolean annule);
}
