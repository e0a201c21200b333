// Bouchon de l'API Paper : un composant de données d'objet, désigné par sa clé.
package io.papermc.paper.datacomponent;

import net.kyori.adventure.key.Key;

public interface DataComponentType {

    Key key();

    /** Un composant qui porte une valeur de type T. */
    interface Valued<T> extends DataComponentType {
    }
}
