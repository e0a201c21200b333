// Bouchon de l'API Paper : façade statique sur le Server posé par l'hôte (Bukkit.setServer).
package org.bukkit;

import java.util.UUID;

import net.kyori.adventure.text.Component;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {

    private static volatile Server serveur;

    private Bukkit() {
    }

    /** Posé une fois par l'hôte, avant de charger les plugins ; null pour le retirer à l'arrêt. */
    public static void setServer(Server nouveau) {
        if (nouveau != null && serveur != null) {
            throw new IllegalStateException("Le serveur est deja pose");
        }
        serveur = nouveau;
    }

    /**
     * This stub throws when no server is set, whereas Bukkit simply returns the field, null
     * included.
     */
    public static Server getServer() {
        Server present = serveur;
        if (present == null) {
            throw new IllegalStateException("Aucun serveur pose (Bukkit.setServer)");
        }
        return present;
    }

    public static ConsoleCommandSender getConsoleSender() {
        return getServer().getConsoleSender();
    }

    public static Player getPlayer(UUID uuid) {
        return getServer().getPlayer(uuid);
    }

    public static BukkitScheduler getScheduler() {
        return getServer().getScheduler();
    }

    public static UnsafeValues getUnsafe() {
        return getServer().getUnsafe();
    }

    public static ItemFactory getItemFactory() {
        return getServer().getItemFactory();
    }

    public static boolean isPrimaryThread() {
        return getServer().isPrimaryThread();
    }

    public static BlockData createBlockData(Material type) {
        return getServer().createBlockData(type);
    }

    public static Inventory createInventory(InventoryHolder proprietaire, int taille) {
        return getServer().createInventory(proprietaire, taille);
    }

    public static Inventory createInventory(InventoryHolder proprietaire, int taille, Component titre) {
        return getServer().createInventory(proprietaire, taille, titre);
    }

    public static <T extends Keyed> Tag<T> getTag(String registre, NamespacedKey cle, Class<T> type) {
        return getServer().getTag(registre, cle, type);
    }
}
