package siwa.myriade.myriade.services.douane;

import java.util.List;

import siwa.myriade.myriade.modeles.douane.ObjetDeclare;

/**
 * Ce que l'on choisit d'expédier.
 */
public interface SelectionColis {

    /** Ce qui part, tel que ce sera déclaré à la douane. */
    List<ObjetDeclare> objets();

    /**
     * One declared entry per chosen slot, so this counts stacks, not items.
     */
    default int cases() {
        return objets().size();
    }

    default boolean estVide() {
        return objets().isEmpty();
    }
}
