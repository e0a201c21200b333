package siwa.myriade.myriade.dtos.transfert.transferts;

/**
 * Point d'arrivée du voyageur, selon "type" : un point, un joueur cible ou un zaap.
 */
public record ArriveeDTO(
    String type,
    String monde,
    Integer x,
    Integer y,
    Integer z,
    String uuidJoueurCible,
    Integer idZaap) {
}
