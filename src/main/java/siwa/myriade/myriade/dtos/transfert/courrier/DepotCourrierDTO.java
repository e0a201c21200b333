package siwa.myriade.myriade.dtos.transfert.courrier;

import com.google.gson.JsonElement;

/**
 * Courrier déposé par un serveur expéditeur à l'intention d'un serveur
 * destinataire. "payload" est un contenu libre ; "ttlSecondes" fixe la durée de vie.
 */
public record DepotCourrierDTO(
    String idMessage,
    String type,
    int idExpediteur,
    int idDestinataire,
    JsonElement payload,
    Long ttlSecondes) {
}
