package siwa.myriade.myriade.dtos.transfert.courrier;

import com.google.gson.JsonElement;

/**
 * Courrier remis à un serveur par le relais, avec sa référence, son origine
 * (réseau ou canal éventuels) et ses dates de dépôt et d'expiration.
 */
public record EnveloppeDTO(String reference, String idMessage, String type, int idExpediteur, Integer idReseau,
        Integer idCanal, String deposeeLe, String expireLe, JsonElement payload) {
}
