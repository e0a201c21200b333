/*
 * Turns item stacks into a Base64 string and back, and describes each stack as an ObjetDeclare for
 * the customs declaration. serialiser and deserialiser are inverse steps over Paper's item byte
 * format. decrire reads enchantments, a custom name and plugin marks from each stack. It calls
 * itself on the contents of containers and bundles, and sorts the item type through famille. The
 * only shared state is the three fixed material sets that famille reads.
 */
package siwa.myriade.myriade.services.douane;

import io.papermc.paper.datacomponent.DataComponentTypes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Set;

import net.kyori.adventure.key.Key;

import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;

import siwa.myriade.myriade.modeles.douane.CategorieObjet;
import siwa.myriade.myriade.modeles.douane.ObjetDeclare;

/**
 * Traduction des objets minecraft vers ce qu'un joueur déclare à la douane.
 *
 * <p>Les objets sont sérialisés en octets, puis encodés en Base64.
 */
public final class ObjetsPaper {

    /**
     * famille checks this set before every other rule, so these four types are always POTIONS.
     */
    private static final Set<Material> POTIONS = Set.of(
            Material.POTION, Material.SPLASH_POTION, Material.LINGERING_POTION, Material.OMINOUS_BOTTLE);

    /** Armes qu'aucun tag du jeu ne couvre. */
    private static final Set<Material> ARMES = Set.of(
            Material.BOW, Material.CROSSBOW, Material.TRIDENT, Material.MACE);

    /** Outils qu'aucun tag du jeu ne couvre. */
    private static final Set<Material> OUTILS = Set.of(
            Material.SHEARS, Material.FISHING_ROD, Material.FLINT_AND_STEEL,
            Material.BRUSH, Material.COMPASS, Material.RECOVERY_COMPASS,
            Material.CLOCK, Material.SPYGLASS, Material.CARROT_ON_A_STICK,
            Material.WARPED_FUNGUS_ON_A_STICK, Material.BUCKET);

    private ObjetsPaper() {
    }

    public static String serialiser(List<ItemStack> objets) {
        // Base64 pour ranger les octets dans une chaîne.
        return Base64.getEncoder().encodeToString(ItemStack.serializeItemsAsBytes(objets));
    }

    /**
     * Bad Base64 makes decode throw IllegalArgumentException; the callers in JoueurDouanePaper
     * catch RuntimeException to handle it.
     */
    public static List<ItemStack> deserialiser(String objets) {
        // Null and empty stacks are dropped, so the list can be shorter than the one that was
        // serialized; toList returns an unmodifiable list.
        return Arrays.stream(ItemStack.deserializeItemsFromBytes(Base64.getDecoder().decode(objets)))
                .filter(objet -> objet != null && !objet.isEmpty())
                .toList();
    }

    public static ObjetDeclare decrire(ItemStack objet) {
        Material type = objet.getType();
        ItemMeta meta = objet.getItemMeta();

        List<ObjetDeclare.Enchantement> enchantements = new ArrayList<>();
        // Each entry keeps both the level and the enchantment's maximum level, so a reader can
        // compare them.
        objet.getEnchantments().forEach((enchantement, niveau) ->
                enchantements.add(new ObjetDeclare.Enchantement(
                        enchantement.getKey().asString(), niveau, enchantement.getMaxLevel())));
        // Un livre enchanté ne porte pas ses enchantements dans ENCHANTMENTS.
        if (meta instanceof EnchantmentStorageMeta livre) {
            // Stored enchantments are added after the regular ones, so an item with both kinds
            // lists both.
            livre.getStoredEnchants().forEach((enchantement, niveau) ->
                    enchantements.add(new ObjetDeclare.Enchantement(
                            enchantement.getKey().asString(), niveau, enchantement.getMaxLevel())));
        }

        List<ObjetDeclare> contenu = new ArrayList<>();
        // Empty slots of a container are skipped, and each remaining stack is described
        // recursively, so a box inside a bundle yields a nested description.
        if (objet.hasData(DataComponentTypes.CONTAINER)) {
            objet.getData(DataComponentTypes.CONTAINER).contents().stream()
                    .filter(dedans -> dedans != null && !dedans.isEmpty())
                    .map(ObjetsPaper::decrire)
                    .forEach(contenu::add);
        }
        if (objet.hasData(DataComponentTypes.BUNDLE_CONTENTS)) {
            objet.getData(DataComponentTypes.BUNDLE_CONTENTS).contents().stream()
                    .filter(dedans -> dedans != null && !dedans.isEmpty())
                    .map(ObjetsPaper::decrire)
                    .forEach(contenu::add);
        }

        // The custom-name flag is false when the stack has no meta.
        return new ObjetDeclare(
                type.getKey().asString(),
                objet.getAmount(),
                objet.getMaxStackSize(),
                famille(type),
                enchantements,
                meta != null && meta.hasCustomName(),
                deUnPlugin(objet, meta),
                contenu);
    }

    /**
     * Vrai si l'objet porte des marques qu'un plugin a pu poser : données
     * persistantes, modèle personnalisé ou changé, modificateurs d'attributs,
     * ou incassabilité.
     */
    private static boolean deUnPlugin(ItemStack objet, ItemMeta meta) {
        if (meta == null) {
            return false;
        }
        // A model key equal to the material's own key does not count as a change: a diamond sword
        // with model minecraft:diamond_sword gives false, and any other model gives true.
        Key modele = objet.getData(DataComponentTypes.ITEM_MODEL);
        boolean modeleChange = modele != null
                && !modele.asString().equals(objet.getType().getKey().asString());

        // Any single mark is enough to flag the item.
        return !objet.getPersistentDataContainer().isEmpty()
                || objet.hasData(DataComponentTypes.CUSTOM_MODEL_DATA)
                || modeleChange
                || meta.hasAttributeModifiers()
                || meta.isUnbreakable();
    }

    /**
     * Range un type dans une catégorie, d'après les tags du jeu, quelques
     * listes et la fin de son nom.
     */
    static CategorieObjet famille(Material type) {
        // This is the key path without its namespace, for example "enchanted_book" for
        // minecraft:enchanted_book.
        String nom = type.getKey().getKey();

        if (POTIONS.contains(type)) {
            return CategorieObjet.POTIONS;
        }
        // This suffix catches book, writable_book, written_book, enchanted_book and
        // knowledge_book, before any other type rule is tried.
        if (nom.endsWith("book")) {
            return CategorieObjet.LIVRES;
        }
        // Weapons are tested before the hand branch because swords are also hand items and would
        // otherwise land in OUTILS or RESSOURCES.
        if (Tag.ITEMS_SWORDS.isTagged(type)
                || Tag.ITEMS_SPEARS.isTagged(type)
                || Tag.ITEMS_ARROWS.isTagged(type)
                || ARMES.contains(type)) {
            return CategorieObjet.ARMES;
        }
        // Only blocks and hand-slot items other than the shield enter this branch; every other
        // type, such as armour pieces, elytra or the shield, falls through to ARMURES.
        if (type.isBlock() || (type.getEquipmentSlot() == EquipmentSlot.HAND && type != Material.SHIELD)) {
            // Le bouclier compte comme un équipement.
            if (Tag.ITEMS_PICKAXES.isTagged(type)
                    || Tag.ITEMS_AXES.isTagged(type)
                    || Tag.ITEMS_SHOVELS.isTagged(type)
                    || Tag.ITEMS_HOES.isTagged(type)
                    || OUTILS.contains(type)
                    || nom.endsWith("_bucket")) {
                // The "_bucket" suffix covers filled buckets such as water_bucket, and the empty
                // BUCKET is in OUTILS.
                return CategorieObjet.OUTILS;
            }
            if (type.isEdible()) {
                return CategorieObjet.NOURRITURE;
            }
            // A hand item that is neither tool nor food, such as a diamond, becomes RESSOURCES.
            return type.isBlock() ? CategorieObjet.BLOCS : CategorieObjet.RESSOURCES;
        }
        return CategorieObjet.ARMURES;
    }
}
