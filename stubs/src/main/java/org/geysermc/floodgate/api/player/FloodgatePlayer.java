// Bouchon de l'API Floodgate : un joueur Bedrock.
package org.geysermc.floodgate.api.player;

public interface FloodgatePlayer {

    boolean transfer(String adresse, int port);
}
