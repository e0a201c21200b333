package siwa.myriade.myriade.services.monde;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Player;

import siwa.myriade.myriade.modeles.presence.JoueurPresent;
import siwa.myriade.myriade.modeles.zaaps.Point;

public interface IMondeService {

    /**
     * Empty when either argument is null or no world of that name is loaded here.
     */
    Optional<Location> positionDans(String monde, Point point);

    Optional<Location> spawnPrincipal();

    Optional<Player> joueurEnLigne(String pseudo);

    /**
     * Empty unless the player with this UUID is currently online.
     */
    Optional<Player> joueurEnLigne(UUID uuid);

    /** Les joueurs connectés, avec leur skin signé s'il est présent dans le profil. */
    List<JoueurPresent> joueursConnectes();

    int nombreJoueursMax();

    /** Vrai si le monde nommé existe sur le serveur courant. */
    boolean mondeExiste(String monde);
}
