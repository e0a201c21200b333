package siwa.myriade.myriade.outils.journal;

import java.util.function.Supplier;

/**
 * Ce que les outils ont à dire au journal du serveur.
 */
public interface IJournal {

    /** Ce qu'un administrateur veut lire sans avoir rien demandé. */
    void info(String message);

    /** Une décision qui doit laisser une trace. */
    void audit(String message);

    /** Un incident dont le plugin sait se passer. */
    void avertir(String message);

    /** Une panne qui mérite l'attention, avec sa trace en entier. */
    void erreur(String message, Throwable cause);

    /** Un message de débogage, sous la catégorie générale. */
    default void debug(String message) {
        // Here the string already exists before the category test, so it costs nothing to skip.
        // For text that is costly to build, call the two-argument form with a supplier instead.
        debug(CategorieDebug.GENERAL, () -> message);
    }

    /**
     * Un message de débogage, écrit seulement si la catégorie est suivie. Le message n'est composé
     * qu'après ce test.
     */
    void debug(CategorieDebug categorie, Supplier<String> message);

    /** La catégorie sera-t-elle écrite ? */
    boolean suit(CategorieDebug categorie);

    /** Le journal qui se tait. */
    static IJournal muet() {
        // Every method discards its input and suit always answers false. Callers that test suit
        // before composing a message therefore do no work at all.
        return new IJournal() {
            @Override
            public void info(String message) {
            }

            @Override
            public void audit(String message) {
            }

            @Override
            public void avertir(String message) {
            }

            @Override
            public void erreur(String message, Throwable cause) {
            }

            @Override
            public void debug(CategorieDebug categorie, Supplier<String> message) {
            }

            @Override
            public boolean suit(CategorieDebug categorie) {
                return false;
            }
        };
    }
}
