// Bouchon de l'API Paper : un objet posé au sol.
package org.bukkit.entity;

public interface Item extends Entity {
}
