// Bouchon de l'API Paper : classe mère du plugin ; l'hôte l'initialise par init(...) avant onLoad.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import io.papermc.paper.plugin.configuration.PluginMeta;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {

    private Server serveur;
    private PluginDescriptionFile description;
    private File dossier;
    private ClassLoader chargeur;
    private Logger journal;
    private final Map<String, PluginCommand> commandes = new LinkedHashMap<>();
    private YamlConfiguration configuration;
    private volatile boolean active;

    /** Appelé une fois par l'hôte, avant onLoad : serveur, plugin.yml lu, dossier de données, chargeur du jar. */
    public final void init(Server serveur, Map<String, Object> pluginYml, File dossierDeDonnees, ClassLoader chargeur) {
        if (this.serveur != null) {
            throw new IllegalStateException("Plugin deja initialise");
        }
        this.serveur = serveur;
        this.description = new PluginDescriptionFile(pluginYml);
        this.dossier = dossierDeDonnees;
        this.chargeur = chargeur;
        this.journal = Logger.getLogger(description.getName());
        description.getCommands().forEach((nom, reglages) -> commandes.put(nom, new PluginCommand(nom, reglages, this)));
    }

    /** L'hôte l'appelle autour de onEnable/onDisable. */
    public final void setEnabled(boolean active) {
        this.active = active;
    }

    @Override
    public final boolean isEnabled() {
        return active;
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    public final PluginMeta getPluginMeta() {
        return description;
    }

    /** plugin.yml lu, avec ses commandes et permissions. */
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    public final Server getServer() {
        return serveur;
    }

    public final File getDataFolder() {
        return dossier;
    }

    public final Logger getLogger() {
        return journal;
    }

    /** La ressource du jar, ou null si absente. */
    public final InputStream getResource(String chemin) {
        return chargeur.getResourceAsStream(chemin);
    }

    /** La commande déclarée dans plugin.yml, ou null. */
    public final PluginCommand getCommand(String nom) {
        return commandes.get(nom);
    }

    /** Toutes les commandes de plugin.yml, pour que l'hôte les inscrive. */
    public final Map<String, PluginCommand> getCommands() {
        return Map.copyOf(commandes);
    }

    /** Copie le config.yml du jar dans le dossier de données s'il n'y est pas. */
    public final void saveDefaultConfig() {
        File fichier = new File(dossier, "config.yml");
        if (fichier.exists()) {
            return;
        }
        try (InputStream flux = getResource("config.yml")) {
            if (flux == null) {
                throw new IllegalArgumentException("config.yml absent du jar de " + getName());
            }
            Files.createDirectories(dossier.toPath());
            Files.copy(flux, fichier.toPath());
        } catch (IOException echec) {
            throw new IllegalStateException("Impossible d'ecrire " + fichier, echec);
        }
    }

    /** Relit config.yml du dossier de données (vide s'il est absent). */
    public final void reloadConfig() {
        File fichier = new File(dossier, "config.yml");
        configuration = fichier.exists() ? YamlConfiguration.loadConfiguration(fichier) : new YamlConfiguration();
    }

    public final YamlConfiguration getConfig() {
        if (configuration == null) {
            reloadConfig();
        }
        return configuration;
    }

    public void onLoad() {
    }

    public void onEnable() {
    }

    public void onDisable() {
    }
}
