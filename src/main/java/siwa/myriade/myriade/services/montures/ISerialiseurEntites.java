package siwa.myriade.myriade.services.montures;

import org.bukkit.World;
import org.bukkit.entity.Entity;

/**
 * Sérialisation des entités en octets. {@code versionDonnees} identifie le format des
 * octets produits.
 */
public interface ISerialiseurEntites {

    byte[] serialiser(Entity entite);

    /**
     * The returned entity still has to be placed with spawnAt by the caller.
     */
    Entity deserialiser(byte[] donnees, World monde);

    int versionDonnees();
}
