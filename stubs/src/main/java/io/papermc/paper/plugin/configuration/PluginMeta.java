// Bouchon de l'API Paper : ce que plugin.yml dit d'un plugin.
package io.papermc.paper.plugin.configuration;

public interface PluginMeta {

    String getVersion();
}
