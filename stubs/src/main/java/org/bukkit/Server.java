// Bouchon de l'API Paper : le serveur, ce qu'il possède (joueurs, mondes, gestionnaires) et ses réglages.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {

    /** Les réglages de spigot.yml et de la configuration de Paper. */
    interface Spigot {

        YamlConfiguration getSpigotConfig();

        YamlConfiguration getPaperConfig();
    }

    String getName();

    String getMinecraftVersion();

    boolean getOnlineMode();

    int getMaxPlayers();

    boolean isAcceptingTransfers();

    boolean isPrimaryThread();

    Spigot spigot();

    ConsoleCommandSender getConsoleSender();

    Collection<? extends Player> getOnlinePlayers();

    Player getPlayer(UUID uuid);

    Player getPlayerExact(String nom);

    List<World> getWorlds();

    World getWorld(String nom);

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    ServicesManager getServicesManager();

    UnsafeValues getUnsafe();

    ItemFactory getItemFactory();

    /** Un état de bloc écrit comme en jeu, ex. "minecraft:stone_stairs[facing=east]" ; IllegalArgumentException s'il est illisible. */
    BlockData createBlockData(String etat);

    BlockData createBlockData(Material type);

    Inventory createInventory(InventoryHolder proprietaire, int taille);

    Inventory createInventory(InventoryHolder proprietaire, int taille, Component titre);

    /** Le tag du registre ("blocks", "items"...), ou null s'il n'existe pas. */
    <T extends Keyed> Tag<T> getTag(String registre, NamespacedKey cle, Class<T> type);
}
