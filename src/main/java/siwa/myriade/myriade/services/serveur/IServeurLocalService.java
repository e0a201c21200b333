package siwa.myriade.myriade.services.serveur;

import java.time.Instant;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import siwa.myriade.myriade.modeles.commun.Resultat;
import siwa.myriade.myriade.modeles.serveurs.ReglagesReseau;
import siwa.myriade.myriade.modeles.serveurs.Serveur;

/**
 * L'identite du serveur sur lequel tourne ce plugin.
 */
public interface IServeurLocalService {

    /**
     * L'id-serveur de ce serveur.
     *
     * @return l'id-serveur.
     */
    int idServeur();

    /**
     * La fiche {@code Serveur} telle que le data-service la connait.
     *
     * <p>Vide tant qu'aucune lecture n'a reussi ({@link #nom} reste alors exploitable).
     *
     * @return la fiche du serveur, vide si pas encore chargee.
     */
    Optional<Serveur> serveur();

    /**
     * L'instant de la derniere lecture reussie de la fiche (et donc de ses reglages).
     *
     * @return l'instant de la lecture reussie, vide si aucune n'a encore abouti.
     */
    default Optional<Instant> reglagesLusLe() {
        // Implementations that do not track reads report that no read has succeeded yet. Callers
        // must treat an empty value as "settings not confirmed". ServeurLocalService overrides
        // this with the instant of its last successful read.
        return Optional.empty();
    }

    /**
     * Le nom de ce serveur.
     *
     * <p>Repli sur une designation {@code serveur-<id>} tant que la fiche n'a pas pu etre lue.
     *
     * @return le nom du serveur, ou {@code serveur-<id>} si l'identite n'est pas connue.
     */
    String nom();

    /**
     * Les reglages reseau de ce serveur.
     *
     * <p>{@link ReglagesReseau#parDefaut()} tant que le service n'a pas pu lire la fiche.
     *
     * @return les reglages reseau.
     */
    ReglagesReseau reglages();

    /**
     * Indique si un autre id-serveur designe ce serveur-ci.
     *
     * @param autreId l'{@code id-serveur} d'un autre serveur.
     * @return {@code true} si c'est l'id de ce serveur.
     */
    boolean estLocal(int autreId);

    /**
     * (Re)lit la fiche de ce serveur aupres du data-service.
     *
     * <p>En cas d'echec, la fiche precedente est conservee.
     *
     * @return un {@link CompletableFuture} portant le resultat, la fiche rendue en cas de
     *         succes.
     */
    CompletableFuture<Resultat<Serveur>> rafraichir();
}
