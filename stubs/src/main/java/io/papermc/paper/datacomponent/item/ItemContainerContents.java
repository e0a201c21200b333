// Bouchon de l'API Paper : le contenu d'un objet conteneur (boîte de shulker...).
package io.papermc.paper.datacomponent.item;

import java.util.List;

import org.bukkit.inventory.ItemStack;

public record ItemContainerContents(List<ItemStack> contents) {
}
