// Bouchon de l'API Paper : bloc à niveau (lumière, liquides).
package org.bukkit.block.data;

public interface Levelled extends BlockData {

    void setLevel(int niveau);

    int getMaximumLevel();
}
