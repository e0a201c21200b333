package siwa.myriade.myriade.services.zaaps;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * L'objet et son apparence.
 *
 * <p>Le joueur le reconnaît à son œil, nous le reconnaissons au
 * {@code PersistentDataContainer} de son {@code ItemMeta} : un simple bâton ne
 * doit pas pouvoir dessiner une zone.
 */
public final class BaguetteDeZaap {

	public static final Material OBJET = Material.BLAZE_ROD;

	private static final TextColor LUEUR = TextColor.color(0x7D, 0xB6, 0xFF);

	/**
	 * creer and estUneBaguette must share this key. A wand stamped with another key is treated as
	 * an ordinary blaze rod.
	 */
	private final NamespacedKey cle;

	public BaguetteDeZaap(NamespacedKey cle) {
		this.cle = cle;
	}

	/** Une baguette neuve, prête à être mise en main ou distribuée. */
	public ItemStack creer() {
		ItemStack baguette = new ItemStack(OBJET);
		ItemMeta meta = baguette.getItemMeta();

		// Italic is turned off because Minecraft shows custom names and lore in italics by
		// default.
		meta.displayName(Component.text("Baguette de zaap", LUEUR)
				.decoration(TextDecoration.ITALIC, false));

		meta.lore(List.of(
				ligne("Clic gauche sur un bloc : coin 1"),
				ligne("Clic droit sur un bloc : coin 2"),
				ligne("Accroupi + clic droit : revoir la zone"),
				ligne("  du zaap vise ou le plus proche"),
				ligne("Accroupi + clic gauche : effacer les coins")
		));

		// Only the key's presence is checked on reading, so the byte value 1 is never read back.
		// Any BYTE stored under this key marks the item as a wand.
		meta.getPersistentDataContainer().set(cle, PersistentDataType.BYTE, (byte) 1);
		baguette.setItemMeta(meta);
		return baguette;
	}

	/** Distingue notre baguette d'un bâton de feu ordinaire. */
	public boolean estUneBaguette(ItemStack objet) {
		// hasItemMeta is checked first, so a plain rod with no meta is rejected before its meta is
		// read.
		if (objet == null || objet.getType() != OBJET || !objet.hasItemMeta()) {
			return false;
		}
		return objet.getItemMeta()
				.getPersistentDataContainer()
				.has(cle, PersistentDataType.BYTE);
	}

	private static Component ligne(String texte) {
		return Component.text(texte, NamedTextColor.GRAY)
				.decoration(TextDecoration.ITALIC, false);
	}
}
