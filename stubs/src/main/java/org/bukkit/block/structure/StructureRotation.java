// Bouchon de l'API Paper : rotations d'une structure autour de l'axe vertical.
package org.bukkit.block.structure;

public enum StructureRotation {
    NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90
}
