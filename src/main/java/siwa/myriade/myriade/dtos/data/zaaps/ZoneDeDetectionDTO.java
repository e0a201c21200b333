package siwa.myriade.myriade.dtos.data.zaaps;

/** Zone de détection d'un zaap */
public record ZoneDeDetectionDTO(PointDTO premierPoint, PointDTO secondPoint) {}
