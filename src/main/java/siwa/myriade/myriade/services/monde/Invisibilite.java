package siwa.myriade.myriade.services.monde;

import org.bukkit.metadata.MetadataValue;
import org.bukkit.metadata.Metadatable;

/**
 * Un joueur est caché s'il porte la métadonnée « vanished » à vrai.
 */
public final class Invisibilite {

    static final String METADONNEE = "vanished";

    private Invisibilite() {
    }

    /**
     * True as soon as any value under the key reads true; Bukkit keeps one value per owning
     * plugin.
     */
    public static boolean estCache(Metadatable joueur) {
        for (MetadataValue valeur : joueur.getMetadata(METADONNEE)) {
            if (valeur.asBoolean()) return true;
        }
        return false;
    }
}
