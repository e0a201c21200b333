// Bouchon de l'API Paper : données d'un bloc (type et propriétés), faites par Server.createBlockData.
package org.bukkit.block.data;

import org.bukkit.block.structure.StructureRotation;

public interface BlockData {

    void rotate(StructureRotation rotation);
}
