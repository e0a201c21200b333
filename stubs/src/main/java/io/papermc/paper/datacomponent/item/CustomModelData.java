// Bouchon de l'API Paper : données de modèle personnalisé d'un objet.
package io.papermc.paper.datacomponent.item;

import java.util.List;

public record CustomModelData(List<Float> floats) {
}
