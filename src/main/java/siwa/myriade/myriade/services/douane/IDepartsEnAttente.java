package siwa.myriade.myriade.services.douane;

import java.util.List;

import siwa.myriade.myriade.modeles.douane.NotesDouane;

/**
 * Les colis en attente de depot chez Myriade.
 *
 * <p>Une copie marquee refusee n'est plus rendue par {@link #aDeposer()}.
 */
public interface IDepartsEnAttente {

    void garder(NotesDouane.Depart depart);

    void oublier(String idColis);

    /**
     * In DepartsEnAttenteFichiers this does nothing without a live copy; the refused copy stays
     * until oublier.
     */
    void marquerRefuse(String idColis);

    List<NotesDouane.Depart> aDeposer();
}
