package siwa.myriade.myriade.dtos.voyages;

/**
 * Ordre de voyage donné par un demandeur pour un voyageur, vers un serveur, un
 * zaap ou un joueur cible. Identifié par "idOrdre".
 */
public record OrdreDeVoyageDTO(
        String idOrdre,
        String uuidDemandeur,
        String pseudoDemandeur,
        String pseudoVoyageur,
        String typeDestination,
        Integer idServeurDestination,
        String nomServeurDestination,
        Integer idZaapDestination,
        String nomZaapDestination,
        String pseudoCible) {
}
