package siwa.myriade.myriade.dtos.data.zaaps;

/** Point en coordonnées de bloc */
public record PointDTO(int x, int y, int z) {}
