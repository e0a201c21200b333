// Bouchon de l'API Paper : données persistantes rangées par clé et type.
package org.bukkit.persistence;

import org.bukkit.NamespacedKey;

public interface PersistentDataContainer {

    <P, C> void set(NamespacedKey cle, PersistentDataType<P, C> type, C valeur);

    /** La valeur, ou null si la clé manque ; IllegalArgumentException si elle est d'un autre type. */
    <P, C> C get(NamespacedKey cle, PersistentDataType<P, C> type);

    <P, C> boolean has(NamespacedKey cle, PersistentDataType<P, C> type);

    void remove(NamespacedKey cle);

    boolean isEmpty();
}
