/*
 * Wraps the server's unsafe API to turn an entity into bytes, rebuild an entity from those bytes
 * in a given world, and report the data version that such bytes belong to.
 */
package siwa.myriade.myriade.services.montures;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Entity;

public final class SerialiseurEntitesPaper implements ISerialiseurEntites {
    @Override
    public byte[] serialiser(Entity entite) {
        return Bukkit.getUnsafe().serializeEntity(entite);
    }

    @Override
    public Entity deserialiser(byte[] donnees, World monde) {
        // The third argument, false, asks the server not to keep the stored entity UUID on the
        // rebuilt entity.
        return Bukkit.getUnsafe().deserializeEntity(donnees, monde, false);
    }

    @Override
    public int versionDonnees() {
        return Bukkit.getUnsafe().getDataVersion();
    }
}
