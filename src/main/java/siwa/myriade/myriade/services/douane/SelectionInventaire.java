/*
 * Records the inventory slots a player picks, keeping a copy of each stack and its description,
 * both keyed by slot in insertion order. prelever in JoueurDouanePaper compares choisies() with
 * the live inventory before it removes anything.
 */
package siwa.myriade.myriade.services.douane;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.inventory.ItemStack;

import siwa.myriade.myriade.modeles.douane.ObjetDeclare;

/** Objets choisis dans l'inventaire, rangés par case d'origine. */
public final class SelectionInventaire implements SelectionColis {

    private final Map<Integer, ItemStack> cases = new LinkedHashMap<>();
    private final Map<Integer, ObjetDeclare> descriptions = new LinkedHashMap<>();

    public boolean contient(int caseInventaire) {
        return cases.containsKey(caseInventaire);
    }

    public void ajouter(int caseInventaire, ItemStack objet) {
        // Copying freezes the stack as it was examined, so a later change in that slot makes the
        // check in prelever fail. Adding the same slot again replaces both entries.
        ItemStack copie = objet.clone();
        cases.put(caseInventaire, copie);
        descriptions.put(caseInventaire, ObjetsPaper.decrire(copie));
    }

    public void retirer(int caseInventaire) {
        cases.remove(caseInventaire);
        descriptions.remove(caseInventaire);
    }

    public Map<Integer, ItemStack> choisies() {
        return Collections.unmodifiableMap(cases);
    }

    @Override
    public List<ObjetDeclare> objets() {
        // Returns a snapshot in the order each slot was first added.
        return List.copyOf(descriptions.values());
    }
}
