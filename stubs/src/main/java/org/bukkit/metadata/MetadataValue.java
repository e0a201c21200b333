// Bouchon de l'API Paper : une méta-donnée posée par un plugin.
package org.bukkit.metadata;

public interface MetadataValue {

    boolean asBoolean();
}
