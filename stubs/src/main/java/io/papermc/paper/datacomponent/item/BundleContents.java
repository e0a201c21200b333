// Bouchon de l'API Paper : le contenu d'un sac (bundle).
package io.papermc.paper.datacomponent.item;

import java.util.List;

import org.bukkit.inventory.ItemStack;

public record BundleContents(List<ItemStack> contents) {
}
