// Bouchon de l'API Paper : à qui une permission est donnée sans octroi explicite.
package org.bukkit.permissions;

import java.util.Locale;

public enum PermissionDefault {
    TRUE, FALSE, OP, NOT_OP;

    public boolean getValue(boolean op) {
        return switch (this) {
            case TRUE -> true;
            case FALSE -> false;
            case OP -> op;
            case NOT_OP -> !op;
        };
    }

    /** Lit la valeur de plugin.yml : true, false, op, not op (et leurs variantes). */
    public static PermissionDefault depuis(String texte) {
        return switch (texte.toLowerCase(Locale.ROOT).replace('_', ' ').replace('-', ' ').trim()) {
            case "true" -> TRUE;
            case "false" -> FALSE;
            case "op", "isop", "operator" -> OP;
            case "not op", "!op", "notop", "non op" -> NOT_OP;
            default -> throw new IllegalArgumentException("default de permission inconnu : " + texte);
        };
    }
}
