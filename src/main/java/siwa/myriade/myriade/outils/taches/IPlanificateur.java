package siwa.myriade.myriade.outils.taches;

import java.time.Duration;
import java.util.concurrent.Executor;

/**
 * L'horloge de Myriade : attendre, répéter et repasser sur le fil principal, à l'intention des
 * services qui ont une affaire à exécuter plus tard.
 */
public interface IPlanificateur {

    /**
     * Exécute l'action sur le fil principal : sur place si l'on s'y trouve déjà, au prochain tick
     * sinon.
     */
    void surLeFilPrincipal(Runnable action);

    /** Exécute l'action au prochain tick, rien si le plugin est désactivé. */
    void auProchainTick(Runnable action);

    /** Exécute l'action au bout d'un délai, rien si le plugin est désactivé. */
    void apres(Duration delai, Runnable action);

    /**
     * Répète l'action sur le fil principal à intervalle régulier. {@link ITache#annuler()} pour
     * l'arrêter.
     */
    ITache repeterSurLeFilPrincipal(Runnable action, Duration intervalle);

    /** L'exécuteur du travail de fond, hors du fil principal. */
    Executor asynchrone();
}
