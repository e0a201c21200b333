package siwa.myriade.myriade.dtos.montures;

/** Accusé de réception d'une monture. */
public record AccuseMontureDTO(String idMonture, String motif) {}
