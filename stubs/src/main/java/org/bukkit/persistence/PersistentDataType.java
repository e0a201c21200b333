// Bouchon de l'API Paper : type d'une donnée persistante (forme rangée P, forme lue C).
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {

    PersistentDataType<Byte, Byte> BYTE = new Primitif<>(Byte.class);
    PersistentDataType<String, String> STRING = new Primitif<>(String.class);

    /** La classe des valeurs lues et écrites, que le conteneur vérifie. */
    Class<C> getComplexType();

    /** Un type rangé tel quel. */
    record Primitif<T>(Class<T> type) implements PersistentDataType<T, T> {

        @Override
        public Class<T> getComplexType() {
            return type;
        }
    }
}
