package siwa.myriade.myriade.menus.douane;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Un inventaire-support commun aux menus de la douane : des cases-boutons
 * qui déclenchent une action au clic, et des cases de décor.
 */
public class MenuDouane implements InventoryHolder {

    private final Inventory inventaire;

    /** Cases du menu qui déclenchent une action au clic, les autres sont du décor. */
    private final Map<Integer, Consumer<InventoryClickEvent>> boutons = new HashMap<>();

    public MenuDouane(int lignes, String titre) {
        // The inventory's holder is this menu, so getHolder() on it returns this object. Bukkit
        // needs a size that is a multiple of 9, so lignes is a row count: 3 gives 27 slots.
        this.inventaire =
                Bukkit.createInventory(this, lignes * 9, Component.text(titre));
    }

    @Override
    public Inventory getInventory() {
        return this.inventaire;
    }

    public void ouvrir(Player joueur) {
        joueur.openInventory(this.inventaire);
    }

    /** Place une icône dans la case et y attache une action déclenchée au clic. */
    public void bouton(int caseMenu, ItemStack icone, Consumer<InventoryClickEvent> action) {
        this.inventaire.setItem(caseMenu, icone);
        // A slot keeps at most one action. Calling bouton again on the same slot replaces the
        // earlier action.
        this.boutons.put(caseMenu, action);
    }

    public void decor(int caseMenu, ItemStack icone) {
        this.inventaire.setItem(caseMenu, icone);
        // Removing the action turns a slot that used to be a button into plain decoration.
        this.boutons.remove(caseMenu);
    }

    public void vider(int caseMenu) {
        this.inventaire.setItem(caseMenu, null);
        this.boutons.remove(caseMenu);
    }

    public void clic(InventoryClickEvent evenement) {
        // Raw slots from 0 to getSize() - 1 belong to this menu. Higher raw slots are the player's
        // own inventory. A negative value is a click outside the window.
        int brute = evenement.getRawSlot();
        if (brute < 0 || brute >= this.inventaire.getSize()) {
            // Le joueur a cliqué dans SON inventaire : c'est le menu qui décide si l'objet peut partir.
            if (evenement.getClickedInventory() != null) {
                clicDansLInventaire(evenement);
            }
            return;
        }
        Consumer<InventoryClickEvent> action = this.boutons.get(brute);
        // A click on decoration or on an empty slot does nothing here.
        if (action != null) {
            action.accept(evenement);
        }
    }

    /** Ne fait rien sauf chez le menu de composition, qui y pioche son contenu. */
    protected void clicDansLInventaire(InventoryClickEvent evenement) {
    }

    public static ItemStack icone(Material type, String nom, NamedTextColor couleur, List<String> lignes) {
        ItemStack icone = new ItemStack(type);
        ItemMeta meta = icone.getItemMeta();
        // Minecraft shows custom names and lore in italics by default, so italics are turned off
        // explicitly.
        meta.displayName(Component.text(nom, couleur).decoration(TextDecoration.ITALIC, false));
        List<Component> lore = new ArrayList<>();
        for (String ligne : lignes) {
            lore.add(Component.text(ligne, NamedTextColor.GRAY).decoration(TextDecoration.ITALIC, false));
        }
        meta.lore(lore);
        icone.setItemMeta(meta);
        return icone;
    }

    /** Une copie de l'objet avec quelques lignes ajoutées au lore, pour montrer ce qu'il déclenche. */
    public static ItemStack apercu(ItemStack objet, List<String> lignes, NamedTextColor couleur) {
        // The lines are added to a clone, so the item the player owns keeps its lore.
        ItemStack copie = objet.clone();
        ItemMeta meta = copie.getItemMeta();
        // Existing lore is kept and the new lines are appended after it.
        List<Component> lore = meta.hasLore() && meta.lore() != null
                ? new ArrayList<>(meta.lore()) : new ArrayList<>();
        for (String ligne : lignes) {
            lore.add(Component.text(ligne, couleur).decoration(TextDecoration.ITALIC, false));
        }
        meta.lore(lore);
        copie.setItemMeta(meta);
        return copie;
    }
}
