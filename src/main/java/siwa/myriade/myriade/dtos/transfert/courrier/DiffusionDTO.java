package siwa.myriade.myriade.dtos.transfert.courrier;

import com.google.gson.JsonElement;

/** Courrier diffusé à l'ensemble d'un réseau. */
public record DiffusionDTO(String idMessage, String type, int idExpediteur, int idReseau,
        JsonElement payload, Long ttlSecondes) {
}
