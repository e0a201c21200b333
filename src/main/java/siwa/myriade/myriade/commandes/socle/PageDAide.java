package siwa.myriade.myriade.commandes.socle;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.CommandSender;

import siwa.myriade.myriade.outils.messages.Messages;

/**
 * L'aide d'un préfixe dont la suite n'est pas un découpage en sous-commandes : chaque entrée est une
 * fiche rangée sous une clé, visible ou non selon l'émetteur.
 */
public final class PageDAide {

    private record Entree(Aide aide, Predicate<CommandSender> visible) {}

    private final Aide sommaire;
    /**
     * Insertion order is the listing order. aide(String[]) lower-cases the typed key, so keys
     * should be lowercase to be found.
     */
    private final Map<String, Entree> entrees = new LinkedHashMap<>();

    public PageDAide(Aide sommaire) {
        this.sommaire = sommaire;
    }

    /** Ajoute une entrée visible de tous. */
    public PageDAide avec(String cle, Aide aide) {
        return avec(cle, aide, emetteur -> true);
    }

    /** Ajoute une entrée qui n'est listée que pour les émetteurs acceptés par {@code visible}. */
    public PageDAide avec(String cle, Aide aide, Predicate<CommandSender> visible) {
        // Reusing a key replaces the entry but keeps its place.
        entrees.put(cle, new Entree(aide, visible));
        return this;
    }

    public Aide sommaire() {
        return sommaire;
    }

    /** Les fiches, dans l'ordre d'ajout. */
    public List<Aide> aides() {
        return entrees.values().stream().map(Entree::aide).toList();
    }

    /** La fiche de {@code cle}. */
    public Aide aide(String cle) {
        // Exact key, no lower-casing. An unregistered key throws NullPointerException, so
        // formeIncorrecte needs a key that was added.
        return entrees.get(cle).aide();
    }

    /** Le lien d'aide pour un préfixe : « commande aide » seul, ou suivi de la clé d'une entrée. */
    public String commandeDAide(String cle) {
        // With command "prefixe": null gives "prefixe aide", and "ordre" gives "prefixe aide
        // ordre".
        return sommaire.commande() + " aide" + (cle == null ? "" : " " + cle);
    }

    /** Le sommaire, puis une ligne par entrée visible. */
    public void afficher(CommandSender emetteur) {
        Messages.info(emetteur, sommaire.commande() + " — " + sommaire.resume());
        Messages.detail(emetteur, sommaire.explication());
        entrees.forEach((cle, entree) -> {
            if (entree.visible().test(emetteur)) {
                Aides.ligne(emetteur, entree.aide(), commandeDAide(cle));
            }
        });
        // The footer is printed even when no entry is visible.
        Aides.piedDeListe(emetteur, commandeDAide(null));
    }

    /** Affiche une entrée, le sommaire si le chemin est vide, ou une faute assortie de propositions. */
    public void aide(CommandSender emetteur, String[] chemin) {
        if (chemin.length == 0) {
            afficher(emetteur);
            return;
        }
        var entree = entrees.get(chemin[0].toLowerCase(Locale.ROOT));
        if (entree == null) {
            Messages.erreur(emetteur, "Pas d'aide « " + chemin[0] + " » pour " + sommaire.commande() + ".");
            Aides.proposer(emetteur, chemin[0], entrees.keySet(), commandeDAide(null) + " ");
            emetteur.sendMessage(
                    Component.text("  ", NamedTextColor.GRAY).append(Aides.lien("[Toute l'aide de " + sommaire.commande() + "]", commandeDAide(null))));
            return;
        }
        // Visibility filters only the listing and completion. An entry asked for by key is shown
        // to anyone.
        Aides.detail(emetteur, entree.aide());
    }

    /** Les clés visibles qui commencent par ce qui est tapé. */
    public List<String> completer(CommandSender emetteur, String debut) {
        return Completion.filtrer(
                entrees.entrySet().stream()
                        .filter(entree -> entree.getValue().visible().test(emetteur))
                        .map(Map.Entry::getKey)
                        .toList(),
                debut);
    }

    /** Signale une forme fautive, avec la fiche de l'entrée et le lien vers son aide. */
    public void formeIncorrecte(CommandSender emetteur, String probleme, String cle) {
        Aides.formeIncorrecte(emetteur, probleme, aide(cle), commandeDAide(cle));
    }
}
