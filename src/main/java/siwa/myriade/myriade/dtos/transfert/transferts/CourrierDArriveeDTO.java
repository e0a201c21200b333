package siwa.myriade.myriade.dtos.transfert.transferts;

/**
 * Courrier annonçant l'arrivée d'un joueur sur le serveur, avec le serveur
 * expéditeur et le point d'arrivée.
 */
public record CourrierDArriveeDTO(
    String idMessage,
    String uuidJoueur,
    int idServeurExpediteur,
    ArriveeDTO arrivee) {
}
