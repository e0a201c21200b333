package siwa.myriade.myriade.commandes.socle;

import java.util.List;
import java.util.Objects;

/**
 * Une fiche d'aide : sa forme (la syntaxe, comme à l'écran), un résumé d'une ligne, une explication
 * en prose, la permission nécessaire et des exemples.
 *
 * <p>La commande à laquelle se rattache la fiche se déduit de la forme : les mots littéraux, jusqu'au
 * premier {@code <…>}, {@code [...]} ou {@code a|b} ({@code cite acheter <cite> calque [motif]} →
 * {@code cite acheter}).
 */
public record Aide(
        String forme,
        String resume,
        String explication,
        String permission,
        List<String> exemples) {

    public Aide {
        Objects.requireNonNull(forme, "forme");
        Objects.requireNonNull(resume, "resume");
        Objects.requireNonNull(explication, "explication");
        Objects.requireNonNull(permission, "permission");
        // List.copyOf throws on a null list or a null example and freezes the list, so later
        // changes to the caller's list never show up here.
        exemples = List.copyOf(exemples);
    }

    public static Aide de(
            String forme, String resume, String explication, String permission, String... exemples) {
        // List.of rejects null examples, just as the constructor does.
        return new Aide(forme, resume, explication, permission, List.of(exemples));
    }

    /** La commande à laquelle se rattache la fiche : les mots littéraux de la forme, avant les crochets. */
    public String commande() {
        var mots = new StringBuilder();
        for (var mot : forme.split(" ")) {
            // Stops at the first placeholder, so literal words after it are dropped: "a <b> c"
            // gives "a", and a form starting with "<" gives "".
            if (mot.startsWith("<") || mot.startsWith("[") || mot.contains("|")) break;
            mots.append(mots.isEmpty() ? "" : " ").append(mot);
        }
        return mots.toString();
    }
}
