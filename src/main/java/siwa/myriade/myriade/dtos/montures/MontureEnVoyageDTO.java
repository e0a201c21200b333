package siwa.myriade.myriade.dtos.montures;

/** Monture Myriade envoyée à un autre serveur du réseau. */
public record MontureEnVoyageDTO(
    String idMonture,
    String uuidCavalier,
    String typeEntite,
    int versionDonnees,
    String donnees
) {}
