package siwa.myriade.myriade.modeles.montures;

import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Filtre sur les types d'entités, à partir d'une liste de motifs.
 *
 * <p>Un motif est un nom de type d'entité Minecraft (la casse importe peu), où {@code *} vaut
 * n'importe quelle suite de caractères : {@code BEE*} désigne tous les types commençant par
 * {@code BEE}.</p>
 */
public final class MotifsDeTypes {

    private final List<String> motifs;
    private final List<Pattern> expressions;

    private MotifsDeTypes(List<String> motifs) {
        // Null and blank entries are dropped, the rest trimmed, uppercased and deduplicated: ["
        // bee*", "BEE*", null] keeps only "BEE*".
        this.motifs = motifs.stream()
                .filter(motif -> motif != null && !motif.isBlank())
                .map(motif -> motif.trim().toUpperCase(Locale.ROOT))
                .distinct()
                .toList();
        // The motif is quoted literally and each * closes the quote, inserts .* and reopens it.
        // "BEE*" gives \QBEE\E.*\Q\E, and any other regex character stays literal.
        this.expressions = this.motifs.stream()
                .map(motif -> Pattern.compile(Pattern.quote(motif).replace("*", "\\E.*\\Q")))
                .toList();
    }

    public static MotifsDeTypes de(List<String> motifs) {
        return new MotifsDeTypes(motifs == null ? List.of() : motifs);
    }

    /** Aucun motif : aucun type n'est accepté. */
    public static MotifsDeTypes aucun() {
        return new MotifsDeTypes(List.of());
    }

    /**Vrai si le type d'entité fourni correspond à l'un des motifs. La saisie
     * est mise en majuscule puis comparée aux motifs, eux aussi passés en majuscule
     * (cf. {@link #de(List)})
     *
     * @param typeEntite Le type d'entité Minecraft, ex : BEE, HORSE...
     * @return Vrai si le type d'entité fourni correspond à l'un des motifs, sinon faux
     */
    public boolean accepte(String typeEntite) {
        // Null never matches. With no motifs nothing matches either, so aucun() and de(null)
        // refuse every type.
        if (typeEntite == null) return false;
        String type = typeEntite.toUpperCase(Locale.ROOT);
        // matches() needs the whole name to fit, so "BEE" does not accept "BUMBLEBEE".
        return expressions.stream().anyMatch(expression -> expression.matcher(type).matches());
    }

    public boolean estVide() {
        return motifs.isEmpty();
    }

    public List<String> motifs() {
        return motifs;
    }
}
