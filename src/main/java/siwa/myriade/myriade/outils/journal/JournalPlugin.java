package siwa.myriade.myriade.outils.journal;

import java.util.EnumSet;
import java.util.Set;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes to a single Logger. Debug lines go out at INFO level with a "[debug:key]" prefix, so they
 * appear without changing the logger's level.
 */
public final class JournalPlugin implements IJournal {

    private final Logger logger;
    private final Set<CategorieDebug> suivies;

    /** Sans mode débogage : aucune catégorie n'est suivie. */
    public JournalPlugin(Logger logger) {
        this(logger, false, Set.of());
    }

    /**
     * @param debug le mode débogage est-il actif ? Sinon aucune catégorie n'est suivie.
     * @param categories les catégories cochées ; vide, ce sont les catégories par défaut qui
     *     valent. La catégorie générale est toujours suivie en mode débogage.
     */
    public JournalPlugin(Logger logger, boolean debug, Set<CategorieDebug> categories) {
        this.logger = logger;
        // With debug off the set stays empty, so debug and suit do nothing, whatever categories
        // were passed.
        this.suivies = !debug ? EnumSet.noneOf(CategorieDebug.class) : suivies(categories);
    }

    /**
     * categories must not be null. A non-empty choice replaces the defaults entirely: {TCHAT}
     * gives {GENERAL, TCHAT}, not the defaults plus TCHAT. EnumSet.copyOf throws on an empty
     * collection that is not an EnumSet, hence the isEmpty test first.
     */
    private static Set<CategorieDebug> suivies(Set<CategorieDebug> categories) {
        if (!categories.isEmpty()) {
            EnumSet<CategorieDebug> choisies = EnumSet.copyOf(categories);
            choisies.add(CategorieDebug.GENERAL);
            // Le corps d'une transaction n'a pas de sens sans la transaction elle-même.
            if (choisies.contains(CategorieDebug.HTTP_CORPS)) {
                choisies.add(CategorieDebug.HTTP);
            }
            return choisies;
        }
        EnumSet<CategorieDebug> parDefaut = EnumSet.noneOf(CategorieDebug.class);
        for (CategorieDebug categorie : CategorieDebug.values()) {
            if (categorie.parDefaut()) {
                parDefaut.add(categorie);
            }
        }
        return parDefaut;
    }

    @Override
    public void info(String message) {
        logger.info(message);
    }

    @Override
    public void audit(String message) {
        logger.info("[audit] " + message);
    }

    @Override
    public void avertir(String message) {
        logger.warning(message);
    }

    @Override
    public void erreur(String message, Throwable cause) {
        logger.log(Level.SEVERE, message, cause);
    }

    @Override
    public void debug(CategorieDebug categorie, Supplier<String> message) {
        if (suivies.contains(categorie)) {
            // message.get() runs only after the category test, so an unfollowed category never
            // builds its text.
            logger.info("[debug:" + categorie.cle() + "] " + message.get());
        }
    }

    @Override
    public boolean suit(CategorieDebug categorie) {
        return suivies.contains(categorie);
    }

    /** Les catégories qui seront écrites. */
    public Set<CategorieDebug> suivies() {
        // An unmodifiable copy, so a caller cannot change which categories are written.
        return Set.copyOf(suivies);
    }
}
