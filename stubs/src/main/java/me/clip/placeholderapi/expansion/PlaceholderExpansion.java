// Stand-in of PlaceholderAPI: an expansion answering %identifier_params%, kept in a static registry.
package me.clip.placeholderapi.expansion;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.OfflinePlayer;

public abstract class PlaceholderExpansion {

    private static final Map<String, PlaceholderExpansion> INSCRITES = new ConcurrentHashMap<>();

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    /** False when another expansion already holds the identifier. */
    public boolean register() {
        return INSCRITES.putIfAbsent(cle(getIdentifier()), this) == null;
    }

    public boolean unregister() {
        return INSCRITES.remove(cle(getIdentifier()), this);
    }

    /** The registered expansion for this identifier, or null (used by PlaceholderAPI.setPlaceholders). */
    public static PlaceholderExpansion inscrite(String identifier) {
        return INSCRITES.get(cle(identifier));
    }

    private static String cle(String identifier) {
        return identifier.toLowerCase(Locale.ROOT);
    }
}
