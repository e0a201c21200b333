// Bouchon de l'API Paper : clé espace:chemin, en minuscules.
package org.bukkit;

import java.util.Locale;
import java.util.Objects;

import net.kyori.adventure.key.Key;
import org.bukkit.plugin.Plugin;

public final class NamespacedKey implements Key {

    public static final String MINECRAFT = "minecraft";

    private final String espace;
    private final String cle;

    public NamespacedKey(String espace, String cle) {
        // The key is lowercased without any character check, whereas Bukkit does not lowercase and
        // throws IllegalArgumentException for an invalid namespace or key.
        this.espace = espace.toLowerCase(Locale.ROOT);
        this.cle = cle.toLowerCase(Locale.ROOT);
    }

    public NamespacedKey(Plugin plugin, String cle) {
        this(plugin.getName(), cle);
    }

    public static NamespacedKey minecraft(String cle) {
        return new NamespacedKey(MINECRAFT, cle);
    }

    public String getNamespace() {
        return espace;
    }

    public String getKey() {
        return cle;
    }

    @Override
    public String namespace() {
        return espace;
    }

    @Override
    public String value() {
        return cle;
    }

    @Override
    public String asString() {
        return espace + ":" + cle;
    }

    @Override
    public boolean equals(Object autre) {
        return autre instanceof NamespacedKey k && k.espace.equals(espace) && k.cle.equals(cle);
    }

    @Override
    public int hashCode() {
        return Objects.hash(espace, cle);
    }

    @Override
    public String toString() {
        return asString();
    }
}
