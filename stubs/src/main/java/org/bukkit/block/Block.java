// Bouchon de l'API Paper : une case d'un monde.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public interface Block {

    World getWorld();

    int getX();

    int getY();

    int getZ();

    Location getLocation();

    Material getType();

    BlockData getBlockData();

    void setBlockData(BlockData donnees, boolean physique);

    /** Une copie de son état, qu'update remet en place. */
    BlockState getState();
}
