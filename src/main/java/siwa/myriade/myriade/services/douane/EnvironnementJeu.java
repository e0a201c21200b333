package siwa.myriade.myriade.services.douane;

/**
 * Ce que Myriade doit savoir du serveur hote : s'il verifie les comptes,
 * la version de ses donnees et, s'il est derriere un proxy, lequel.
 *
 * @param comptesVerifies si les comptes des joueurs sont verifies
 * @param versionDonnees  version des donnees du serveur
 * @param proxy           le proxy devant le serveur, ou {@code null}
 */
public record EnvironnementJeu(boolean comptesVerifies, int versionDonnees, String proxy) {

    /** Sans proxy. */
    public EnvironnementJeu(boolean comptesVerifies, int versionDonnees) {
        // A null proxy is what declarerEnvironnement reads as "no proxy" and leaves out of its log
        // line.
        this(comptesVerifies, versionDonnees, null);
    }
}
