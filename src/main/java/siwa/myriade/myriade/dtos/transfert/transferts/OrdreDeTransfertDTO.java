package siwa.myriade.myriade.dtos.transfert.transferts;

import java.util.List;

/**
 * Ordre de transfert vers un serveur destination : son adresse, son port Java et
 * éventuellement Bedrock, la durée de validité et les types de montures acceptés.
 */
public record OrdreDeTransfertDTO(
    String idMessage,
    int idServeurDestination,
    String nomServeurDestination,
    String ip,
    int port,
    Integer portBedrock,
    long valableSecondes,
    List<String> typesMonturesAcceptees) {

    /** Les types acceptés, sans jamais un null. */
    public List<String> typesMonturesAccepteesOuVide() {
        // Callers can iterate the result without a null check; a null list reads as no accepted
        // type.
        return typesMonturesAcceptees == null ? List.of() : typesMonturesAcceptees;
    }
}
