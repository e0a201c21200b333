package siwa.myriade.myriade.dtos.transfert.presence;

import java.util.List;

/**
 * Battement de présence d'un serveur : statut, joueurs présents, montures
 * acceptées, date de lecture des réglages et accueil. Le constructeur à 5
 * composants laisse les deux derniers à null.
 */
public record BattementDTO(
    int idServeur,
    String statut,
    int nombreJoueursMax,
    List<JoueurPresentDTO> joueurs,
    List<String> typesMonturesAcceptees,
    String reglagesLusLe,
    AccueilDTO accueil) {

    /**
     * Builds a heartbeat with no settings date and no accueil; both components are set to null.
     */
    public BattementDTO(int idServeur, String statut, int nombreJoueursMax,
            List<JoueurPresentDTO> joueurs, List<String> typesMonturesAcceptees) {
        this(idServeur, statut, nombreJoueursMax, joueurs, typesMonturesAcceptees, null, null);
    }
}
