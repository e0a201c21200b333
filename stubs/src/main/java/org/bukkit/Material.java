// Bouchon de l'API Paper : types de blocs et d'objets (seulement ceux que le plugin nomme).
package org.bukkit;

import java.util.Locale;

import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.EquipmentSlot;

public enum Material implements Keyed {
    AIR(true, 64),
    ARROW(false, 64),
    BARREL(true, 64),
    BARRIER(true, 64),
    BLAZE_ROD(false, 64),
    BOOK(false, 64),
    BOW(false, 1),
    BRUSH(false, 1),
    BUCKET(false, 16),
    CARROT_ON_A_STICK(false, 1),
    CAVE_AIR(true, 64),
    CHEST(true, 64),
    CLOCK(false, 64),
    COMPASS(false, 64),
    CROSSBOW(false, 1),
    ENDER_CHEST(true, 64),
    FISHING_ROD(false, 1),
    FLINT_AND_STEEL(false, 1),
    GRAY_DYE(false, 64),
    GRAY_STAINED_GLASS_PANE(true, 64),
    LIGHT(true, 64),
    LIME_DYE(false, 64),
    LINGERING_POTION(false, 1),
    MACE(false, 1),
    MAP(false, 64),
    OMINOUS_BOTTLE(false, 64),
    PAPER(false, 64),
    POTION(false, 1),
    RECOVERY_COMPASS(false, 64),
    SHEARS(false, 1),
    SHIELD(false, 1),
    SPLASH_POTION(false, 1),
    SPYGLASS(false, 1),
    TRIDENT(false, 1),
    WARPED_FUNGUS_ON_A_STICK(false, 1);

    private final boolean bloc;
    private final int pileMax;
    private final NamespacedKey cle;

    Material(boolean bloc, int pileMax) {
        this.bloc = bloc;
        this.pileMax = pileMax;
        this.cle = NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    @Override
    public NamespacedKey getKey() {
        return cle;
    }

    public boolean isBlock() {
        return bloc;
    }

    public boolean isAir() {
        return this == AIR || this == CAVE_AIR;
    }

    /** Aucun des types repris ici ne se mange. */
    public boolean isEdible() {
        return false;
    }

    public int getMaxStackSize() {
        return pileMax;
    }

    /** Le bouclier se tient dans l'autre main ; le reste, dans la main. */
    public EquipmentSlot getEquipmentSlot() {
        return this == SHIELD ? EquipmentSlot.OFF_HAND : EquipmentSlot.HAND;
    }

    public BlockData createBlockData() {
        return Bukkit.createBlockData(this);
    }
}
