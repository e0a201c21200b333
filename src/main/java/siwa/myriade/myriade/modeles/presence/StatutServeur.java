package siwa.myriade.myriade.modeles.presence;

/**
 * L'état d'un serveur.
 */
public enum StatutServeur {
    /** le serveur est en train de démarrer */
    DEMARRAGE,
    /** en ligne */
    EN_LIGNE,
    /** arrêté */
    ARRET
}
