package siwa.myriade.myriade.services.etat;

/**
 * Une ligne du bilan : une rubrique, son contenu, et le defaut eventuel.
 *
 * @param aVerifier vrai quand la ligne signale un point a verifier.
 */
public record LigneEtat(String rubrique, String texte, boolean aVerifier) {

    /**
     * Creates a normal line; aVerifier below creates a line flagged for attention.
     */
    public static LigneEtat ok(String rubrique, String texte) {
        return new LigneEtat(rubrique, texte, false);
    }

    public static LigneEtat aVerifier(String rubrique, String texte) {
        return new LigneEtat(rubrique, texte, true);
    }
}
