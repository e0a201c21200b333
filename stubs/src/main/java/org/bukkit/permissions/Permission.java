// Bouchon de l'API Paper : une permission, sa valeur par défaut et ses enfants.
package org.bukkit.permissions;

import java.util.LinkedHashMap;
import java.util.Map;

public class Permission {

    private final String nom;
    private final String description;
    private PermissionDefault parDefaut;
    private final Map<String, Boolean> enfants;

    public Permission(String nom, String description, PermissionDefault parDefaut, Map<String, Boolean> enfants) {
        this.nom = nom;
        this.description = description == null ? "" : description;
        this.parDefaut = parDefaut == null ? PermissionDefault.OP : parDefaut;
        this.enfants = new LinkedHashMap<>(enfants == null ? Map.of() : enfants);
    }

    public Permission(String nom, String description, PermissionDefault parDefaut) {
        this(nom, description, parDefaut, Map.of());
    }

    public String getName() {
        return nom;
    }

    public PermissionDefault getDefault() {
        return parDefaut;
    }

    public void setDefault(PermissionDefault parDefaut) {
        // Stores the value as given, null included, unlike Bukkit, which rejects null and
        // recalculates the permissibles.
        this.parDefaut = parDefaut;
    }

    /** Enfants : nom -> valeur donnée quand celle-ci l'est. */
    public Map<String, Boolean> getChildren() {
        return enfants;
    }
}
