// Bouchon de l'API Paper : les composants de données que le plugin lit.
package io.papermc.paper.datacomponent;

import io.papermc.paper.datacomponent.item.BundleContents;
import io.papermc.paper.datacomponent.item.CustomModelData;
import io.papermc.paper.datacomponent.item.ItemContainerContents;
import net.kyori.adventure.key.Key;

public final class DataComponentTypes {

    public static final DataComponentType.Valued<ItemContainerContents> CONTAINER = valeur("container");
    public static final DataComponentType.Valued<BundleContents> BUNDLE_CONTENTS = valeur("bundle_contents");
    public static final DataComponentType.Valued<Key> ITEM_MODEL = valeur("item_model");
    public static final DataComponentType.Valued<CustomModelData> CUSTOM_MODEL_DATA = valeur("custom_model_data");

    private record Type<T>(Key key) implements DataComponentType.Valued<T> {
    }

    private DataComponentTypes() {
    }

    /**
     * This stub builds a bare record keyed minecraft:<name>, whereas Paper takes each type from
     * its data component registry.
     */
    private static <T> DataComponentType.Valued<T> valeur(String nom) {
        return new Type<>(Key.key(Key.MINECRAFT_NAMESPACE, nom));
    }
}
