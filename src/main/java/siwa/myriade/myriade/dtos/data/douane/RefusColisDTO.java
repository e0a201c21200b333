package siwa.myriade.myriade.dtos.data.douane;

/** Refus d'un colis. */
public record RefusColisDTO(String detail) {}
