// Bouchon de l'API Paper : un composant de données d'objet, désigné par sa clé.
package io.papermc.paper.datacomponent;

public interface DataComponentType {

    /** Un composant qui porte une valeur de type T. */
    interface Valued<T> extends DataComponentType {
    }
}
