package siwa.myriade.myriade.dtos.transfert.courrier;

import com.google.gson.JsonElement;

/**
 * Courrier envoyé sur un canal. "payload" est un contenu libre ; "ttlSecondes"
 * fixe la durée de vie.
 */
public record MessageCanalDTO(
    String idMessage,
    String type,
    int idExpediteur,
    int idCanal,
    JsonElement payload,
    Long ttlSecondes) {
}
