package siwa.myriade.myriade.dtos.data.douane;

/** Dépôt d'un colis pour un serveur de destination. */
public record ColisDepotDTO(
    String idColis,
    String uuidJoueur,
    String pseudoJoueur,
    int idServeurDestination,
    int versionDonnees,
    int cases,
    String objets
) {}
