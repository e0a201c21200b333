// Bouchon de l'API Paper : un tas d'objets (type, quantité, méta, composants) ; les octets viennent du serveur.
package org.bukkit.inventory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import io.papermc.paper.datacomponent.DataComponentType;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;

public class ItemStack implements Cloneable {

    private Material type;
    private int quantite;
    private ItemMeta meta;
    private Map<DataComponentType, Object> composants = new HashMap<>();

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int quantite) {
        this.type = Objects.requireNonNull(type);
        this.quantite = quantite;
    }

    public static ItemStack empty() {
        return new ItemStack(Material.AIR, 0);
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return quantite;
    }

    public void setAmount(int quantite) {
        this.quantite = quantite;
    }

    public boolean isEmpty() {
        return type.isAir() || quantite <= 0;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    public boolean hasItemMeta() {
        return meta != null;
    }

    /** Une copie de la méta (vierge, par la fabrique du serveur, s'il n'y en a pas) ; null pour l'air. */
    public ItemMeta getItemMeta() {
        return meta != null ? meta.clone() : Bukkit.getItemFactory().getItemMeta(type);
    }

    /**
     * The meta is always stored and true is returned, whereas Bukkit first asks the item factory
     * whether the meta applies to the type and returns false if it does not.
     */
    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta == null ? null : meta.clone();
        return true;
    }

    public Map<Enchantment, Integer> getEnchantments() {
        return meta == null ? Map.of() : Map.copyOf(meta.getEnchants());
    }

    /** Ses données persistantes, en lecture (une copie). */
    public PersistentDataContainer getPersistentDataContainer() {
        ItemMeta lue = getItemMeta();
        return lue == null ? null : lue.getPersistentDataContainer();
    }

    /**
     * Only components set through setData count here, whereas Paper also reports the type's
     * default components.
     */
    public boolean hasData(DataComponentType composant) {
        return composants.containsKey(composant);
    }

    @SuppressWarnings("unchecked")
    public <T> T getData(DataComponentType.Valued<T> composant) {
        return (T) composants.get(composant);
    }

    public <T> void setData(DataComponentType.Valued<T> composant, T valeur) {
        composants.put(composant, Objects.requireNonNull(valeur));
    }

    /** Encadre les octets de chaque objet (UnsafeValues.serializeItem) ; un objet vide ou null en fait zéro. */
    public static byte[] serializeItemsAsBytes(Collection<ItemStack> objets) {
        ByteArrayOutputStream octets = new ByteArrayOutputStream();
        try (DataOutputStream sortie = new DataOutputStream(octets)) {
            sortie.writeInt(objets.size());
            for (ItemStack objet : objets) {
                byte[] un = objet == null || objet.isEmpty() ? new byte[0] : Bukkit.getUnsafe().serializeItem(objet);
                sortie.writeInt(un.length);
                sortie.write(un);
            }
        } catch (IOException impossible) {
            throw new UncheckedIOException(impossible);
        }
        return octets.toByteArray();
    }

    /** L'inverse de serializeItemsAsBytes ; les cases vides reviennent en ItemStack.empty(). */
    public static ItemStack[] deserializeItemsFromBytes(byte[] donnees) {
        try (DataInputStream entree = new DataInputStream(new ByteArrayInputStream(donnees))) {
            ItemStack[] objets = new ItemStack[entree.readInt()];
            for (int i = 0; i < objets.length; i++) {
                byte[] un = entree.readNBytes(entree.readInt());
                objets[i] = un.length == 0 ? empty() : Bukkit.getUnsafe().deserializeItem(un);
            }
            return objets;
        } catch (IOException illisible) {
            throw new IllegalArgumentException("Objets illisibles", illisible);
        }
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copie = (ItemStack) super.clone();
            copie.meta = meta == null ? null : meta.clone();
            copie.composants = new HashMap<>(composants);
            return copie;
        } catch (CloneNotSupportedException impossible) {
            throw new AssertionError(impossible);
        }
    }

    @Override
    public boolean equals(Object autre) {
        return autre instanceof ItemStack o && o.type == type && o.quantite == quantite
                && Objects.equals(o.meta, meta) && o.composants.equals(composants);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, quantite, meta, composants);
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + quantite + (meta == null ? "" : ", " + meta) + "}";
    }
}
