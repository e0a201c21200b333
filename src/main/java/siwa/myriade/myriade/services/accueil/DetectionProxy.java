package siwa.myriade.myriade.services.accueil;

import java.util.Optional;
import java.util.function.BooleanSupplier;

import org.bukkit.Server;

/**
 * Reads the Paper and Spigot proxy settings. Velocity is tested first, so when both are on,
 * Velocity wins.
 */
public final class DetectionProxy {

    private DetectionProxy() {
    }

    public static Optional<String> detecter(Server.Spigot spigot) {
        if (lire(() -> spigot.getPaperConfig().getBoolean("proxies.velocity.enabled", false))) {
            return Optional.of("Velocity");
        }
        if (lire(() -> spigot.getSpigotConfig().getBoolean("settings.bungeecord", false))) {
            return Optional.of("BungeeCord");
        }
        return Optional.empty();
    }

    /**
     * Les comptes des joueurs sont-ils vérifiés, par ce serveur ou par le proxy devant lui ?
     */
    public static boolean comptesVerifies(Server serveur) {
        if (serveur.getOnlineMode()) {
            // Le serveur vérifie lui-même les comptes.
            return true;
        }
        // Offline mode alone proves nothing: only a proxy that checks accounts itself counts as
        // verified.
        Server.Spigot spigot = serveur.spigot();
        if (lire(() -> spigot.getPaperConfig().getBoolean("proxies.velocity.enabled", false))) {
            return lire(() -> spigot.getPaperConfig().getBoolean("proxies.velocity.online-mode", false));
        }
        if (lire(() -> spigot.getSpigotConfig().getBoolean("settings.bungeecord", false))) {
            // Derriere BungeeCord, la verification depend du reglage online-mode de Paper.
            return lire(() -> spigot.getPaperConfig().getBoolean("proxies.bungee-cord.online-mode", false));
        }
        // No online mode and no known proxy, so nobody checks the accounts.
        return false;
    }

    /** Une clé de config illisible compte comme false. */
    private static boolean lire(BooleanSupplier lecture) {
        try {
            return lecture.getAsBoolean();
        } catch (RuntimeException | LinkageError indisponible) {
            return false;
        }
    }
}
