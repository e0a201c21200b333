package siwa.myriade.myriade.taches;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.entity.Player;

import siwa.myriade.myriade.ecouteurs.ZaapsEcouteur;

/**
 * Tâche régulière : fait vérifier les zaaps aux joueurs en véhicule.
 *
 * <p>Une position ne coûte que l'entier compacté qui la nomme : la vérification
 * n'est relancée que lorsque le joueur change de bloc.</p>
 */
public final class ZaapsEnVehiculeTache implements Runnable {

    private final Server serveur;
    private final ZaapsEcouteur zaaps;
    /**
     * Holds the last block key for each rider. It is a concurrent map because entries are written
     * and removed while online players are iterated.
     */
    private final Map<UUID, Long> dernierBloc = new ConcurrentHashMap<>();

    public ZaapsEnVehiculeTache(Server serveur, ZaapsEcouteur zaaps) {
        this.serveur = serveur;
        this.zaaps = zaaps;
    }

    @Override
    public void run() {
        for (Player joueur : serveur.getOnlinePlayers()) {
            if (!joueur.isInsideVehicle()) {
                // The entry is cleared on leaving the vehicle, so boarding again on the same block
                // triggers a fresh check.
                dernierBloc.remove(joueur.getUniqueId());
                continue;
            }
            Location ici = joueur.getLocation();
            long bloc = cle(ici);
            Long precedent = dernierBloc.put(joueur.getUniqueId(), bloc);
            // A player's first tick in a vehicle always checks, because precedent is null.
            if (precedent != null && precedent == bloc) continue;

            this.zaaps.verifierPassage(joueur, ici);
        }
    }

    // Coordonnées du bloc compactées en un entier, mêlées à l'identifiant du monde.
    private static long cle(Location position) {
        // X and z keep 26 bits and y keeps 12. For example, block (-1, 64, 2) gives x = 0x3FFFFFF,
        // z = 2 and y = 64. The world's UID hash is XORed into the top 32 bits, so the same block
        // in two worlds usually gives different keys.
        long x = position.getBlockX() & 0x3FFFFFFL;
        long z = position.getBlockZ() & 0x3FFFFFFL;
        long y = position.getBlockY() & 0xFFFL;
        return ((x << 38) | (z << 12) | y) ^ ((long) position.getWorld().getUID().hashCode() << 32);
    }
}
