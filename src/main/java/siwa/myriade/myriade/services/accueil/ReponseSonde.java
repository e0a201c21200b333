/*
 * Outcome of one transfer probe, with free text quoted in verdicts.
 */
package siwa.myriade.myriade.services.accueil;

public record ReponseSonde(Issue issue, String detail) {

    public enum Issue {
        ACCEPTE,
        REFUSE,
        INJOIGNABLE,
        INATTENDU
    }
}
