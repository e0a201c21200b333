package siwa.myriade.myriade.commandes.socle;

import java.util.List;

import org.bukkit.command.CommandSender;

/**
 * Une brique réutilisable : exécutable, complétable, décrite par son {@link #aide()}.
 *
 * <p>Un groupe de sous-commandes la consomme comme n'importe quelle autre — les aides imbriquées et
 * les listes filtrées par permission n'en demandent rien de plus.
 */
public interface ISousCommande {

    /** Le mot placé après le préfixe du groupe : {@code ajouter} dans {@code rangs ajouter}. */
    String nom();

    /** La fiche d'aide de cette commande, sous son vrai nom de lancement. */
    Aide aide();

    /** Si l'émetteur a le droit de l'utiliser ; le groupe le vérifie avant d'exécuter ou de compléter. */
    boolean estAutorisee(CommandSender emetteur);

    /** Exécute la commande. {@code arguments} ne contient que ce qui suit le nom de la commande. */
    void executer(CommandSender emetteur, String[] arguments);

    /**
     * Propose les mots qui peuvent venir après {@code arguments} — et uniquement eux.
     */
    List<String> completer(CommandSender emetteur, String[] arguments);
}
