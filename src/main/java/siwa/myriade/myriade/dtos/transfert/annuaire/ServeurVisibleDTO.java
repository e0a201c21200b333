/*
 * A server as listed in the directory, with null-safe accessors for its zaaps and players and a
 * status check that decides whether it takes arrivals.
 */
package siwa.myriade.myriade.dtos.transfert.annuaire;

import java.util.List;

/** Serveur visible dans l'annuaire Myriade. */
public record ServeurVisibleDTO(
        int idServeur,
        String nom,
        String statut,
        int nombreJoueurs,
        int nombreJoueursMax,
        List<ZaapVisibleDTO> zaaps,
        List<JoueurVisibleDTO> joueurs,
        List<String> typesMonturesAcceptees
) {

    public List<ZaapVisibleDTO> zaapsOuVide() {
        return zaaps == null ? List.of() : zaaps;
    }

    public List<JoueurVisibleDTO> joueursOuVide() {
        return joueurs == null ? List.of() : joueurs;
    }

    /** Seul un serveur en ligne accepte des arrivées. */
    public boolean accepteDesArrivees() {
        // Any status other than the exact string EN_LIGNE, null included, gives false.
        return "EN_LIGNE".equals(statut);
    }
}
