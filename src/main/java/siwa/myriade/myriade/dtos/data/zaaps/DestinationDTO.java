package siwa.myriade.myriade.dtos.data.zaaps;

/** Destination d'un zaap */
public record DestinationDTO(int idServeur, int idZaap) {}
