// Bouchon de l'API Paper : une commande nommée, avec son usage et sa permission.
package org.bukkit.command;

public abstract class Command {

    private final String usage;
    private final String permission;

    protected Command(String nom, String usage, String permission) {
        this.usage = usage == null ? "/" + nom : usage;
        this.permission = permission;
    }

    public String getUsage() {
        return usage;
    }

    /** La permission que plugin.yml exige, ou null. */
    public String getPermission() {
        return permission;
    }
}
