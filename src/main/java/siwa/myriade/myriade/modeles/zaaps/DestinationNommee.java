package siwa.myriade.myriade.modeles.zaaps;

/**
 * La destination d'un zaap, avec ses noms.
 * Pour un {@link Destination#SERVEUR_SEUL}, le nom du zaap est {@code null}.
 *
 * @param destination la destination
 * @param nomServeur le nom du serveur de destination
 * @param nomZaap le nom du zaap de destination
 */
public record DestinationNommee(
        Destination destination,
        String nomServeur,
        String nomZaap
) {

    /**
     * @return un texte récapitulatif de la destination
     */
    public String description() {
        // The wording depends on nomZaap being null, not on estServeurSeul(); e.g. a null nomZaap
        // gives "X (sans zaap precis)".
        return nomZaap == null
                ? nomServeur + " (sans zaap precis)"
                : nomServeur + " / " + nomZaap;
    }
}
