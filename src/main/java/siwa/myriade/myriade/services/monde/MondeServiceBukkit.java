/*
 * Adapts the Bukkit Server to the world-service contract. Each method asks the server for worlds
 * or players, and wraps an absent result in an empty Optional instead of returning null. The list
 * of connected players also reads each player's vanish state and the signed skin property from
 * their profile.
 */
package siwa.myriade.myriade.services.monde;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Player;

import siwa.myriade.myriade.modeles.presence.JoueurPresent;
import siwa.myriade.myriade.modeles.presence.Skin;
import siwa.myriade.myriade.modeles.zaaps.Point;

public final class MondeServiceBukkit implements IMondeService {

    private final Server serveur;

    public MondeServiceBukkit(Server serveur) {
        this.serveur = serveur;
    }

    /** Centre du bloc d'arrivée. */
    @Override
    public Optional<Location> positionDans(String monde, Point point) {
        if (monde == null || point == null) return Optional.empty();
        World univers = serveur.getWorld(monde);
        if (univers == null) return Optional.empty();
        // Shifts x and z by half a block so the position stands at the block's centre. For
        // example, point (10, 64, -3) gives (10.5, 64, -2.5). The y value is kept as it is.
        return Optional.of(new Location(univers, point.x() + 0.5, point.y(), point.z() + 0.5));
    }

    /** Le spawn du premier monde chargé. */
    @Override
    public Optional<Location> spawnPrincipal() {
        List<World> mondes = serveur.getWorlds();
        // Returns empty when the server lists no world. Otherwise it takes the first entry of
        // getWorlds, with no further choice applied.
        return mondes.isEmpty() ? Optional.empty() : Optional.of(mondes.get(0).getSpawnLocation());
    }

    @Override
    public Optional<Player> joueurEnLigne(String pseudo) {
        if (pseudo == null) return Optional.empty();
        return Optional.ofNullable(serveur.getPlayerExact(pseudo));
    }

    @Override
    public Optional<Player> joueurEnLigne(UUID uuid) {
        Player joueur = serveur.getPlayer(uuid);
        // A Player returned by the server is accepted only if it still reports being online.
        return joueur != null && joueur.isOnline() ? Optional.of(joueur) : Optional.empty();
    }

    @Override
    public List<JoueurPresent> joueursConnectes() {
        return serveur.getOnlinePlayers().stream()
            .map(joueur -> new JoueurPresent(
                joueur.getUniqueId().toString(),
                joueur.getName(),
                joueur.getWorld().getName(),
                Invisibilite.estCache(joueur),
                skin(joueur)
            ))
            .toList();
    }

    // La propriété « textures » signée du profil, ou null s'il n'en a pas.
    private static Skin skin(Player joueur) {
        // Keeps the first property named textures that carries a signature. An unsigned textures
        // property gives null, the same as none.
        return joueur.getPlayerProfile().getProperties().stream()
            .filter(propriete -> "textures".equals(propriete.getName()) && propriete.isSigned())
            .findFirst()
            .map(propriete -> new Skin(propriete.getValue(), propriete.getSignature()))
            .orElse(null);
    }

    @Override
    public int nombreJoueursMax() {
        return serveur.getMaxPlayers();
    }

    @Override
    public boolean mondeExiste(String monde) {
        return monde != null && serveur.getWorld(monde) != null;
    }
}
