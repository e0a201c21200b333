package siwa.myriade.myriade.commandes.socle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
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
 * Un préfixe dont la suite se découpe en sous-commandes : {@code clan rangs ajouter cap},
 * {@code prefixe rangs ordre}.
 *
 * <ul>
 *   <li>{@code /x aide} liste les sous-commandes de {@code /x} que l'émetteur peut lancer, chacune
 *       avec son résumé ; {@code /x rangs aide} fait la même chose une marche plus bas.
 *   <li>{@code /x rangs aide ajouter} décrit une feuille sous son vrai nom de lancement.
 *   <li>une faute se dit en rouge, propose des sous-commandes proches et renvoie à l'aide du
 *       groupe.
 *   <li>la complétion ne propose que ce que l'émetteur peut jouer, filtrée par ce qui est tapé.
 * </ul>
 *
 * <p>Les sous-commandes se contrôlent ici, au moment où l'on choisit laquelle lancer.
 */
public final class GroupeDeSousCommandes implements ISousCommande {

    /** La sous-commande que tout groupe réserve à son aide. */
    public static final String AIDE = "aide";

    private final String nom;
    private final Aide aide;
    private final Predicate<CommandSender> autorisation;
    /**
     * Insertion order is the order of the help list. Lookups lower-case the typed word, so only a
     * child whose name is all lowercase can be reached.
     */
    private final Map<String, ISousCommande> enfants = new LinkedHashMap<>();
    private final List<Aide> voirAussi = new ArrayList<>();

    public GroupeDeSousCommandes(
            String nom, Aide aide, Predicate<CommandSender> autorisation) {
        this.nom = nom;
        this.aide = aide;
        this.autorisation = autorisation;
    }

    /**
     * Rattache une sous-commande au groupe.
     *
     * @throws IllegalArgumentException si elle s'appelle « aide » : ce mot y est la porte d'entrée
     *     de l'aide, une commande ainsi nommée ne pourrait plus être lancée.
     */
    public GroupeDeSousCommandes ajouter(ISousCommande enfant) {
        if (enfant.nom().equals(AIDE)) {
            throw new IllegalArgumentException("« " + AIDE + " » est reserve a l'aide du groupe " + nom);
        }
        // A second child with the same name replaces the first but keeps its place in the order.
        enfants.put(enfant.nom(), enfant);
        return this;
    }

    /**
     * Les commandes voisines, attachées à ce groupe : l'aide du groupe cite chacune en une ligne,
     * avec un lien vers sa propre aide.
     */
    public GroupeDeSousCommandes voirAussi(Aide... autres) {
        voirAussi.addAll(List.of(autres));
        return this;
    }

    /** Les sous-commandes rattachées, sans l'aide, dans l'ordre dans lequel elles ont été ajoutées. */
    public Collection<ISousCommande> enfants() {
        return List.copyOf(enfants.values());
    }

    /** Les commandes voisines annoncées à la suite de l'aide du groupe. */
    public List<Aide> autresCommandes() {
        return List.copyOf(voirAussi);
    }

    @Override
    public String nom() {
        return nom;
    }

    @Override
    public Aide aide() {
        return aide;
    }

    @Override
    public boolean estAutorisee(CommandSender emetteur) {
        return autorisation.test(emetteur);
    }

    /**
     * La commande qui ouvre l'aide du groupe : {@code <commande> aide} seule, ou
     * {@code <commande> aide <enfant>} pour la fiche d'une sous-commande.
     */
    public String commandeDAide(String enfant) {
        // With command "clan rangs": null gives "clan rangs aide", and "ajouter" gives "clan rangs
        // aide ajouter".
        return aide.commande() + " " + AIDE + (enfant == null ? "" : " " + enfant);
    }

    @Override
    public void executer(CommandSender emetteur, String[] arguments) {
        if (arguments.length == 0) {
            afficherLAide(emetteur);
            return;
        }
        // Checked before the children, in any case, so "aide" always opens the help.
        if (arguments[0].equalsIgnoreCase(AIDE)) {
            aide(emetteur, Arrays.copyOfRange(arguments, 1, arguments.length));
            return;
        }
        var enfant = enfants.get(arguments[0].toLowerCase(Locale.ROOT));
        if (enfant == null) {
            inconnue(emetteur, arguments[0], aide.commande() + " ");
            return;
        }
        // Permission is checked here, before delegating. The child's executer does not check
        // again.
        if (!enfant.estAutorisee(emetteur)) {
            Messages.erreur(emetteur, "Tu n'as pas la permission d'utiliser " + enfant.aide().commande() + ".");
            Messages.detail(emetteur, "Il faut : " + enfant.aide().permission());
            return;
        }
        // The child gets only the words after its own name.
        enfant.executer(emetteur, Arrays.copyOfRange(arguments, 1, arguments.length));
    }

    /**
     * Affiche la fiche correspondant au chemin : vide pour le groupe lui-même, un nom pour une
     * feuille. Accepte des aides imbriquées si une sous-commande est elle-même un groupe.
     */
    public void aide(CommandSender emetteur, String[] chemin) {
        if (chemin.length == 0) {
            afficherLAide(emetteur);
            return;
        }
        var enfant = enfants.get(chemin[0].toLowerCase(Locale.ROOT));
        if (enfant == null) {
            inconnue(emetteur, chemin[0], commandeDAide(null) + " ");
            return;
        }
        // A nested group takes the rest of the path, so "x aide rangs ajouter" reaches a leaf two
        // levels down.
        if (enfant instanceof GroupeDeSousCommandes groupe) {
            groupe.aide(emetteur, Arrays.copyOfRange(chemin, 1, chemin.length));
            return;
        }
        // The sheet is shown even without permission, followed by a refusal line.
        Aides.detail(emetteur, enfant.aide());
        if (!enfant.estAutorisee(emetteur)) Messages.erreur(emetteur, "Tu n'as pas cette permission.");
    }

    private void inconnue(CommandSender emetteur, String saisie, String avant) {
        Messages.erreur(emetteur, "« " + saisie + " » n'est pas une commande de " + aide.commande() + ".");
        // Suggestions come only from children the sender may run.
        var noms = enfants.values().stream()
                .filter(enfant -> enfant.estAutorisee(emetteur))
                .map(ISousCommande::nom)
                .toList();
        Aides.proposer(emetteur, saisie, noms, avant);
        emetteur.sendMessage(Component.text("  ", NamedTextColor.GRAY)
                .append(Aides.lien("[Toutes les commandes de " + aide.commande() + "]", commandeDAide(null))));
    }

    @Override
    public List<String> completer(CommandSender emetteur, String[] arguments) {
        // Zero or one word: allowed names plus "aide". "aide" is offered even when no child is
        // allowed.
        if (arguments.length <= 1) {
            var noms = new ArrayList<>(nomsAutorises(emetteur));
            noms.add(AIDE);
            return Completion.filtrer(noms, arguments.length == 0 ? "" : arguments[0]);
        }
        if (arguments[0].equalsIgnoreCase(AIDE)) {
            return completerAide(emetteur, Arrays.copyOfRange(arguments, 1, arguments.length));
        }
        var enfant = enfants.get(arguments[0].toLowerCase(Locale.ROOT));
        // For an unknown or forbidden child nothing is proposed, so its arguments stay hidden.
        if (enfant == null || !enfant.estAutorisee(emetteur)) return List.of();
        return enfant.completer(emetteur, Arrays.copyOfRange(arguments, 1, arguments.length));
    }

    private List<String> completerAide(CommandSender emetteur, String[] chemin) {
        if (chemin.length <= 1) {
            return Completion.filtrer(
                    nomsAutorises(emetteur), chemin.length == 0 ? "" : chemin[0]);
        }
        // Only a nested group has a further help level. After a leaf name nothing more is
        // proposed.
        return enfants.get(chemin[0].toLowerCase(Locale.ROOT)) instanceof GroupeDeSousCommandes groupe
                ? groupe.completerAide(emetteur, Arrays.copyOfRange(chemin, 1, chemin.length))
                : List.of();
    }

    private List<String> nomsAutorises(CommandSender emetteur) {
        return enfants.values().stream()
                .filter(enfant -> enfant.estAutorisee(emetteur))
                .map(ISousCommande::nom)
                .toList();
    }

    /** La liste des sous-commandes autorisées, puis les commandes voisines. */
    public void afficherLAide(CommandSender emetteur) {
        Messages.info(emetteur, aide.commande() + " — " + aide.resume());
        Messages.detail(emetteur, aide.explication());
        // Stays true until at least one child line has been shown.
        var aucune = true;
        for (var enfant : enfants.values()) {
            if (enfant.estAutorisee(emetteur)) {
                Aides.ligne(emetteur, enfant.aide(), commandeDAide(enfant.nom()));
                aucune = false;
            }
        }
        // Nothing to list at all: name the permission needed and skip the footer.
        if (aucune && voirAussi.isEmpty()) {
            Messages.detail(emetteur, "Aucune de ces commandes ne t'est ouverte. Il faut : " + aide.permission());
            return;
        }
        // The footer follows only a non-empty child list.
        if (!aucune) Aides.piedDeListe(emetteur, commandeDAide(null));
        if (!voirAussi.isEmpty()) {
            Messages.detail(emetteur, "Les autres commandes de Myriade :");
            // Each neighbour's link comes from its own form: "cite acheter <cite>" links to "cite
            // acheter aide".
            for (var autre : voirAussi) Aides.ligne(emetteur, autre, autre.commande() + " " + AIDE);
        }
    }
}
