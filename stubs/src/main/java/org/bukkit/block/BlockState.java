// Bouchon de l'API Paper : état copié d'une case, remis en place par update.
package org.bukkit.block;

public interface BlockState {

    Block getBlock();

    int getY();

    /** force : même si la case a changé de type ; faux si rien n'a été remis. */
    boolean update(boolean force, boolean physique);
}
