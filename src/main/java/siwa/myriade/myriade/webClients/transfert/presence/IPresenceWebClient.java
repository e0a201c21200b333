package siwa.myriade.myriade.webClients.transfert.presence;

import java.util.concurrent.CompletableFuture;

import siwa.myriade.myriade.dtos.transfert.presence.BattementDTO;
import siwa.myriade.myriade.dtos.transfert.presence.SkinLuDTO;
import siwa.myriade.myriade.webClients.http.ReponseApi;

/**
 * Client web « Présence » — porte les battements et la présence des serveurs
 * auprès du service Transfert.
 */
public interface IPresenceWebClient {

    /** Enregistre un battement. */
    CompletableFuture<ReponseApi<Void>> battre(BattementDTO battement);

    /** Retire un serveur du réseau. */
    CompletableFuture<ReponseApi<Void>> seRetirer(int idServeur);

    /** Le skin d’un joueur. */
    CompletableFuture<ReponseApi<SkinLuDTO>> skin(String uuidJoueur);
}
