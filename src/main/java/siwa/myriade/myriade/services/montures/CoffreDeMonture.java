package siwa.myriade.myriade.services.montures;

import java.util.Arrays;

import org.bukkit.entity.ChestBoat;
import org.bukkit.entity.ChestedHorse;
import org.bukkit.entity.Entity;

/**
 * Vérifie que le coffre d'une monture est vide. Les deux premières cases d'une bête
 * coffrée ne font pas partie du coffre et ne comptent pas.
 */
final class CoffreDeMonture {

    private CoffreDeMonture() {
    }

    static boolean estVide(Entity monture) {
        return switch (monture) {
            case ChestBoat bateau -> bateau.getInventory().isEmpty();
            // The first two slots are skipped as not part of the chest. A chested beast not
            // carrying a chest falls through to default.
            case ChestedHorse bete when bete.isCarryingChest() ->
                Arrays.stream(bete.getInventory().getContents())
                    .skip(2)
                    .allMatch(objet -> objet == null || objet.isEmpty());
            // Any other entity has no chest to check, so it passes.
            default -> true;
        };
    }
}
