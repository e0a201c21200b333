// Bouchon de l'API Paper : une commande nommée, avec son usage et sa permission.
package org.bukkit.command;

import java.util.List;

public abstract class Command {

    private final String nom;
    private final String usage;
    private final String permission;

    protected Command(String nom, String usage, String permission) {
        this.nom = nom;
        this.usage = usage == null ? "/" + nom : usage;
        this.permission = permission;
    }

    public String getName() {
        return nom;
    }

    public String getUsage() {
        return usage;
    }

    /** La permission que plugin.yml exige, ou null. */
    public String getPermission() {
        return permission;
    }

    public abstract boolean execute(CommandSender emetteur, String etiquette, String[] arguments);

    public abstract List<String> tabComplete(CommandSender emetteur, String etiquette, String[] arguments);
}
