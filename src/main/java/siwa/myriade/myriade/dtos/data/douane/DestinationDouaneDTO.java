package siwa.myriade.myriade.dtos.data.douane;

/** Décision de la douane sur une destination. */
public record DestinationDouaneDTO(
    int idServeur,
    String nom,
    boolean accepte,
    String raison,
    FiltreDouaneDTO douane,
    Integer versionDonnees
) {}
