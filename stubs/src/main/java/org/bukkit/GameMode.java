// Bouchon de l'API Paper : modes de jeu.
package org.bukkit;

public enum GameMode {
    SURVIVAL, SPECTATOR
}
