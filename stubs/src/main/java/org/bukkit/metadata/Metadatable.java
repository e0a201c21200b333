// Bouchon de l'API Paper : porte des méta-données posées par les plugins (non persistantes).
package org.bukkit.metadata;

import java.util.List;

public interface Metadatable {

    List<MetadataValue> getMetadata(String cle);
}
