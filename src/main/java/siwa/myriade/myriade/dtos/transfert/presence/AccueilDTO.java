package siwa.myriade.myriade.dtos.transfert.presence;

import java.util.Optional;

import siwa.myriade.myriade.modeles.accueil.EtatAccueil;

/**
 * Accueil du serveur remonté au relais : le nom du verdict, le proxy éventuel,
 * une explication courte et la date de vérification.
 */
public record AccueilDTO(
    String verdict,
    String proxy,
    String explication,
    String verifieLe) {

    /** Longueur maximale de l'explication. */
    static final int EXPLICATION_MAX = 900;

    /**
     * Construit le DTO depuis l'état d'accueil ; l'explication trop longue est
     * tronquée et terminée par une ellipse.
     */
    public static AccueilDTO de(EtatAccueil etat, Optional<String> proxy) {
        String explication = etat.explication();
        if (explication != null && explication.length() > EXPLICATION_MAX) {
            // Keeps EXPLICATION_MAX - 1 characters and adds the one-character ellipsis, so the
            // result is exactly 900 long: a 1000-character explanation becomes 899 characters plus
            // "…".
            explication = explication.substring(0, EXPLICATION_MAX - 1) + "…";
        }
        return new AccueilDTO(
            etat.verdict().name(),
            proxy.orElse(null),
            explication,
            etat.le() == null ? null : etat.le().toString());
    }
}
