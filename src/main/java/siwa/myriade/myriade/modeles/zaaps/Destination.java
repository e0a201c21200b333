package siwa.myriade.myriade.modeles.zaaps;

/**
 * La destination d'un zaap : un serveur et un zaap sur ce serveur.
 * La destination est un serveur entier lorsque {@link #idZaap()} vaut {@linkplain #SERVEUR_SEUL -3}.
 *
 * @param idServeur le serveur de destination.
 * @param idZaap    le zaap de destination (ou {@link #SERVEUR_SEUL} pour le serveur entier).
 */
public record Destination(int idServeur, int idZaap) {

    /**
     * Valeur de {@code idZaap} désignant le serveur entier.
     */
    public static final int SERVEUR_SEUL = -3;

    /**
     * Est-ce que la destination est un serveur entier.
     * @return vrai ou faux
     */
    public boolean estServeurSeul() {
        // Only the exact value -3 means a whole server; any other value, other negatives included,
        // is read as a zaap id.
        return idZaap == SERVEUR_SEUL;
    }
}
