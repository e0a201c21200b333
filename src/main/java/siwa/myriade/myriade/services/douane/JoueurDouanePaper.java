package siwa.myriade.myriade.services.douane;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.persistence.PersistentDataType;

import siwa.myriade.myriade.modeles.douane.NotesDouane;
import siwa.myriade.myriade.modeles.douane.ObjetDeclare;
import siwa.myriade.myriade.outils.journal.IJournal;
import siwa.myriade.myriade.outils.messages.Messages;

/**
 * Implémentation paper de {@link IJoueurDouane}.
 *
 * <p>Les notes de douane sont un unique {@link PersistentDataType#STRING}
 * contenant le JSON de {@link NotesDouane}. Si ce JSON devient illisible,
 * le texte est mis de côté sous une clé « _illisible » et un avertissement
 * est journalisé.
 */
public final class JoueurDouanePaper implements IJoueurDouane {

    private static final Gson JSON = new Gson();

    private final Player joueur;
    private final NamespacedKey cle;
    private final NamespacedKey cleIllisible;
    private final IJournal journal;

    public JoueurDouanePaper(Player joueur, NamespacedKey cle, IJournal journal) {
        this.joueur = joueur;
        this.cle = cle;
        // Sibling key in the same namespace: a key "notes" gives "notes_illisible".
        this.cleIllisible = new NamespacedKey(cle.getNamespace(), cle.getKey() + "_illisible");
        this.journal = journal;
    }

    @Override
    public UUID uuid() {
        return joueur.getUniqueId();
    }

    @Override
    public String pseudo() {
        return joueur.getName();
    }

    @Override
    public NotesDouane notes() {
        String brut = joueur.getPersistentDataContainer().get(cle, PersistentDataType.STRING);
        if (brut == null || brut.isBlank()) {
            return NotesDouane.VIDES;
        }
        try {
            NotesDouane notes = JSON.fromJson(brut, NotesDouane.class);
            // Gson returns null for the JSON text "null", which also counts as empty notes.
            return notes == null ? NotesDouane.VIDES : notes;
        } catch (JsonParseException illisible) {
            // On ne détruit rien : on met de côté et on le signale au journal.
            joueur.getPersistentDataContainer()
                    .set(cleIllisible, PersistentDataType.STRING, brut);
            journal.avertir("Douane : notes illisibles pour " + pseudo()
                    + ", mises de cote sous " + cleIllisible + " (" + illisible.getMessage() + ").");
            // The unreadable text stays under the main key until ecrireNotes replaces it, so each
            // read warns again and overwrites the earlier copy.
            return NotesDouane.VIDES;
        }
    }

    @Override
    public void ecrireNotes(NotesDouane notes) {
        // Only the main key is cleared; a copy under the _illisible key is kept.
        if (notes.estVide()) {
            // Notes vides : on retire la clé plutôt que d'écrire un JSON vide.
            joueur.getPersistentDataContainer().remove(cle);
            return;
        }
        joueur.getPersistentDataContainer()
                .set(cle, PersistentDataType.STRING, JSON.toJson(notes));
    }

    @Override
    public void sauvegarder() {
        joueur.saveData();
    }

    @Override
    public Optional<ObjetsPreleves> prelever(SelectionColis selection) {
        // The selection must be a SelectionInventaire; any other implementation throws
        // ClassCastException.
        Map<Integer, ItemStack> cases = ((SelectionInventaire) selection).choisies();
        PlayerInventory inventaire = joueur.getInventory();

        // On vérifie que tout est encore là, tel qu'examiné.
        for (Map.Entry<Integer, ItemStack> choisie : cases.entrySet()) {
            // equals compares the amount too, so a stack that grew or shrank since it was chosen
            // fails the check.
            ItemStack actuel = inventaire.getItem(choisie.getKey());
            if (actuel == null || !actuel.equals(choisie.getValue())) {
                return Optional.empty();
            }
        }

        // Every slot is checked before any is emptied, so a failed check leaves the inventory
        // untouched.
        List<ItemStack> objets = new ArrayList<>();
        for (Map.Entry<Integer, ItemStack> choisie : cases.entrySet()) {
            objets.add(choisie.getValue().clone());
            inventaire.setItem(choisie.getKey(), null);
        }
        // The count is the number of stacks taken, not the total number of items.
        return Optional.of(new ObjetsPreleves(ObjetsPaper.serialiser(objets), objets.size()));
    }

    @Override
    public boolean aLaPlacePour(String objets) {
        List<ItemStack> recus;
        try {
            recus = ObjetsPaper.deserialiser(objets);
        } catch (RuntimeException illisible) {
            return false;
        }
        // Simulation sur un inventaire factice rempli d'une copie du rangement :
        // l'inventaire du joueur n'est pas touché.
        Inventory essai = Bukkit.createInventory(null, 36);
        // Only the 36 storage slots (hotbar and main grid) take part in the test; armour and
        // off-hand do not.
        ItemStack[] rangement = joueur.getInventory().getStorageContents();
        for (int i = 0; i < rangement.length && i < 36; i++) {
            essai.setItem(i, rangement[i] == null ? null : rangement[i].clone());
        }
        // addItem returns what did not fit, so an empty map means everything fits. The clones keep
        // the deserialised list unaltered.
        return essai.addItem(recus.stream().map(ItemStack::clone).toArray(ItemStack[]::new)).isEmpty();
    }

    @Override
    public boolean donner(String objets) {
        // An undecodable string fails here, so the deserialisation below only runs on readable
        // data.
        if (!aLaPlacePour(objets)) {
            return false;
        }
        // `addItem` peut tout de même rendre un reliquat : on le lâche au sol
        // plutôt que de l'effacer.
        Map<Integer, ItemStack> reste = joueur.getInventory()
                .addItem(ObjetsPaper.deserialiser(objets).toArray(ItemStack[]::new));
        reste.values().forEach(objet -> joueur.getWorld().dropItemNaturally(joueur.getLocation(), objet));
        return true;
    }

    @Override
    public Optional<List<ObjetDeclare>> decrire(String objets) {
        // Any decoding failure, including bad Base64, gives an empty Optional instead of an
        // exception.
        try {
            return Optional.of(ObjetsPaper.deserialiser(objets).stream()
                    .map(ObjetsPaper::decrire).toList());
        } catch (RuntimeException illisible) {
            return Optional.empty();
        }
    }

    @Override
    public void succes(String message) {
        Messages.succes(joueur, message);
    }

    @Override
    public void erreur(String message) {
        Messages.erreur(joueur, message);
    }

    @Override
    public void info(String message) {
        Messages.info(joueur, message);
    }
}
