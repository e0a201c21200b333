package siwa.myriade.myriade.commandes.socle;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Les suggestions de la barre de saisie : la liste des propositions restreinte aux mots tapés.
 */
public final class Completion {

    private Completion() {}

    /**
     * Ne garde que les propositions dont le mot commence par ce qui a été tapé, sans tenir compte de
     * la casse. L'ordre est alphabétique, quelles que soient les majuscules ({@code Blanc} avant
     * {@code bleu}).
     */
    public static List<String> filtrer(Collection<String> propositions, String debut) {
        // A null start counts as empty, so every proposal matches.
        var prefixe = debut == null ? "" : debut.toLowerCase(Locale.ROOT);
        // Nulls are dropped before lower-casing. distinct is case-sensitive, so "Bleu" and "bleu"
        // both stay.
        return propositions.stream()
                .filter(Objects::nonNull)
                .distinct()
                .filter(proposition -> proposition.toLowerCase(Locale.ROOT).startsWith(prefixe))
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
    }

    /** Le mot en cours de saisie : le dernier argument, ou rien. */
    public static String enCours(String[] arguments) {
        // An empty array gives "", never null.
        return arguments.length == 0 ? "" : arguments[arguments.length - 1];
    }
}
