// Bouchon de l'API Paper : un monde du serveur.
package org.bukkit;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.block.Block;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public interface World {

    String getName();

    UUID getUID();

    Location getSpawnLocation();

    Block getBlockAt(int x, int y, int z);

    List<Player> getPlayers();

    /** Un objet posé au sol, là exactement. */
    Item dropItem(Location ou, ItemStack objet);

    /** Un objet lâché près de là, avec un petit écart au hasard, comme le jeu le fait. */
    Item dropItemNaturally(Location ou, ItemStack objet);

    /** Le tronçon qui contient la position, chargé hors du fil principal. */
    CompletableFuture<Chunk> getChunkAtAsync(Location ou);

    default void spawnParticle(Particle particule, Location ou, int nombre, double dx, double dy, double dz,
                               double vitesse) {
        spawnParticle(particule, ou, nombre, dx, dy, dz, vitesse, null);
    }

    /** Pour les joueurs proches ; donnees du type Particle.getDataType(), ou null pour Void. */
    <T> void spawnParticle(Particle particule, Location ou, int nombre, double dx, double dy, double dz,
                           double vitesse, T donnees);

    /** son : la clé du son, ex. "minecraft:block.note_block.bass". */
    void playSound(Location ou, String son, SoundCategory categorie, float volume, float hauteur);
}
