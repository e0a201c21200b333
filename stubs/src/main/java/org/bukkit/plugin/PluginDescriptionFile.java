// Bouchon de l'API Paper : plugin.yml lu (nom, version, classe principale, commandes, permissions).
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.papermc.paper.plugin.configuration.PluginMeta;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;

public final class PluginDescriptionFile implements PluginMeta {

    private final Map<String, Object> yml;

    public PluginDescriptionFile(Map<String, Object> yml) {
        this.yml = Map.copyOf(yml);
        // Only name and main are required here, and a failure throws IllegalArgumentException;
        // Bukkit also requires version and throws InvalidDescriptionException.
        if (getName() == null || getMainClass() == null) {
            throw new IllegalArgumentException("plugin.yml sans name ou main");
        }
    }

    public String getName() {
        return texte("name");
    }

    @Override
    public String getVersion() {
        return texte("version");
    }

    public String getMainClass() {
        return texte("main");
    }

    /** La section commands : nom -> ses réglages (description, usage, aliases, permission...). */
    public Map<String, Map<String, Object>> getCommands() {
        Map<String, Map<String, Object>> commandes = new LinkedHashMap<>();
        if (yml.get("commands") instanceof Map<?, ?> section) {
            section.forEach((nom, reglages) -> commandes.put(String.valueOf(nom),
                    reglages instanceof Map<?, ?> r ? enTextes(r) : Map.of()));
        }
        return commandes;
    }

    /** La section permissions : default (op par défaut) et children. */
    public List<Permission> getPermissions() {
        List<Permission> permissions = new ArrayList<>();
        if (yml.get("permissions") instanceof Map<?, ?> section) {
            section.forEach((nom, reglages) -> {
                Map<String, Object> r = reglages instanceof Map<?, ?> m ? enTextes(m) : Map.of();
                Map<String, Boolean> enfants = new LinkedHashMap<>();
                if (r.get("children") instanceof Map<?, ?> c) {
                    c.forEach((enfant, oui) -> enfants.put(String.valueOf(enfant), Boolean.TRUE.equals(oui)));
                }
                // A missing default gives OP here; Bukkit first falls back to the file's
                // default-permission key.
                Object parDefaut = r.get("default");
                permissions.add(new Permission(String.valueOf(nom), (String) r.get("description"),
                        parDefaut == null ? PermissionDefault.OP : PermissionDefault.depuis(String.valueOf(parDefaut)),
                        enfants));
            });
        }
        return permissions;
    }

    private String texte(String cle) {
        Object valeur = yml.get(cle);
        return valeur == null ? null : valeur.toString();
    }

    private static Map<String, Object> enTextes(Map<?, ?> carte) {
        Map<String, Object> copie = new LinkedHashMap<>();
        carte.forEach((cle, valeur) -> copie.put(String.valueOf(cle), valeur));
        return copie;
    }
}
