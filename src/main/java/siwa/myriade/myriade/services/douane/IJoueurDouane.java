package siwa.myriade.myriade.services.douane;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import siwa.myriade.myriade.modeles.douane.NotesDouane;
import siwa.myriade.myriade.modeles.douane.ObjetDeclare;

/**
 * Le joueur vu par la douane : ses objets, ses notes de douane et ses
 * messages.
 */
public interface IJoueurDouane {

    UUID uuid();

    String pseudo();

    NotesDouane notes();

    /**
     * DouaneService calls sauvegarder after this where the change must survive a restart.
     */
    void ecrireNotes(NotesDouane notes);

    /** Enregistre le joueur. */
    void sauvegarder();

    /**
     * Retire de l'inventaire les objets choisis ; vide si l'inventaire ne
     * correspond plus a la selection. Les notes sont ecrites par l'appelant.
     */
    Optional<ObjetsPreleves> prelever(SelectionColis selection);

    /**
     * Checked before a reservation; donner checks again.
     */
    boolean aLaPlacePour(String objets);

    /**
     * False means nothing was given: DouaneService then releases the reservation or keeps the
     * rendu.
     */
    boolean donner(String objets);

    /** Decrit les objets d'un colis sur ce serveur ; vide s'ils sont illisibles. */
    Optional<List<ObjetDeclare>> decrire(String objets);

    void succes(String message);

    void erreur(String message);

    void info(String message);

    /**
     * Le resultat d'un prelevement.
     *
     * @param objets les objets preleves
     * @param cases  le nombre de cases occupees
     */
    record ObjetsPreleves(String objets, int cases) {
    }
}
