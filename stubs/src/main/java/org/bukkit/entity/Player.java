// Bouchon de l'API Paper : un joueur connecté ; une audience adventure, comme sur Paper.
package org.bukkit.entity;

import com.destroystokyo.paper.profile.PlayerProfile;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;

public interface Player extends HumanEntity, OfflinePlayer, CommandSender {

    PlayerProfile getPlayerProfile();

    boolean isSneaking();

    /** Le joueur écrit cette ligne (commande si elle commence par /). */
    void chat(String message);

    /** Envoie le joueur vers un autre serveur ; il quitte celui-ci. */
    void transfer(String hote, int port);

    /** Écrit ses données (dont ses données persistantes) sur le disque. */
    void saveData();

    void playSound(Location ou, Sound son, float volume, float hauteur);

    /** Un bloc que ce joueur seul voit changé. */
    void sendBlockChange(Location ou, BlockData donnees);

    default void spawnParticle(Particle particule, Location ou, int nombre, double dx, double dy, double dz,
                               double vitesse) {
        spawnParticle(particule, ou, nombre, dx, dy, dz, vitesse, null);
    }

    default <T> void spawnParticle(Particle particule, Location ou, int nombre, double dx, double dy, double dz,
                                   double vitesse, T donnees) {
        spawnParticle(particule, ou, nombre, dx, dy, dz, vitesse, donnees, false);
    }

    /** Pour ce joueur seul ; force : même de loin. */
    <T> void spawnParticle(Particle particule, Location ou, int nombre, double dx, double dy, double dz,
                           double vitesse, T donnees, boolean force);
}
