package siwa.myriade.myriade.outils.taches;

/**
 * Une tâche récurrente rendue à l'appelant, qui peut l'arrêter.
 */
@FunctionalInterface
public interface ITache {

    /** Arrête la tâche. */
    void annuler();
}
