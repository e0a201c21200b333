// Bouchon de l'API Paper : configuration YAML (lue et écrite par SnakeYAML).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends ConfigurationSection {

    /** Les options d'écriture : l'en-tête en commentaires. */
    public final class Options {

        public Options setHeader(List<String> lignes) {
            entete = new ArrayList<>(lignes);
            return this;
        }
    }

    private List<String> entete = List.of();

    public YamlConfiguration() {
        super(new LinkedHashMap<>());
    }

    public Options options() {
        return new Options();
    }

    /** Lit un fichier ; absent ou illisible, la configuration est vide (le souci est journalisé). */
    public static YamlConfiguration loadConfiguration(File fichier) {
        YamlConfiguration configuration = new YamlConfiguration();
        // A missing file is logged at SEVERE here too, whereas Bukkit skips logging when the file
        // is not found.
        try {
            configuration.loadFromString(Files.readString(fichier.toPath(), StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException illisible) {
            Logger.getLogger("YamlConfiguration").log(Level.SEVERE, "Impossible de lire " + fichier, illisible);
        }
        return configuration;
    }

    /** Remplace le contenu par celui du texte YAML ; lève une exception s'il n'est pas une carte. */
    public void loadFromString(String texte) {
        // Text that is not a map throws IllegalArgumentException here, whereas Bukkit declares the
        // checked InvalidConfigurationException.
        Object lu = new Yaml(new SafeConstructor(new LoaderOptions())).load(texte);
        valeurs.clear();
        if (lu instanceof Map<?, ?> carte) {
            valeurs.putAll(copierSection(carte));
        } else if (lu != null) {
            throw new IllegalArgumentException("Le YAML n'est pas une carte de clés");
        }
    }

    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        Yaml yaml = new Yaml(new Representer(options), options);
        StringBuilder texte = new StringBuilder();
        entete.forEach(ligne -> texte.append("# ").append(ligne).append('\n'));
        if (!valeurs.isEmpty()) {
            texte.append(yaml.dump(valeurs));
        }
        return texte.toString();
    }

    public void save(File fichier) throws IOException {
        File dossier = fichier.getAbsoluteFile().getParentFile();
        if (dossier != null) {
            Files.createDirectories(dossier.toPath());
        }
        Files.writeString(fichier.toPath(), saveToString(), StandardCharsets.UTF_8);
    }
}
