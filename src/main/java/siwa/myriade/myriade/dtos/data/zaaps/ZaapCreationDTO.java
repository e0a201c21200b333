package siwa.myriade.myriade.dtos.data.zaaps;

/** Création d'un zaap */
public record ZaapCreationDTO(
    String nom,
    int idServeur,
    String monde,
    DestinationDTO destination,
    PointDTO pointArrivee,
    ZoneDeDetectionDTO zoneDeDetection,
    boolean enMarche,
    boolean particulesActivees) {}
