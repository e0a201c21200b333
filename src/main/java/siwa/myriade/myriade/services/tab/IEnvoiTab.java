package siwa.myriade.myriade.services.tab;

import java.util.Collection;
import java.util.UUID;

/**
 * La frontiere entre la decision et le paquet.
 */
public interface IEnvoiTab {

    /**
     * Glisse des lignes dans l'onglet du spectateur.
     *
     * @param spectateur
     *            l'UUID du joueur qui voit l'onglet.
     * @param lignes
     *            les lignes a montrer.
     */
    void ajouter(UUID spectateur, Collection<LigneDistante> lignes);

    /**
     * Retire des lignes de l'onglet du spectateur.
     *
     * @param spectateur
     *            l'UUID du joueur qui voit l'onglet.
     * @param uuidsLignes
     *            les UUID des lignes a effacer.
     */
    void retirer(UUID spectateur, Collection<UUID> uuidsLignes);
}
