package siwa.myriade.myriade.webClients.transfert.annuaire;

import java.util.concurrent.CompletableFuture;

import siwa.myriade.myriade.dtos.transfert.annuaire.AnnuaireDTO;
import siwa.myriade.myriade.webClients.http.ReponseApi;

/**
 * Client web « Annuaire » — cherche l’annuaire d’un serveur auprès du service Transfert.
 */
public interface IAnnuaireWebClient {

    /** L’annuaire d’un serveur. */
    CompletableFuture<ReponseApi<AnnuaireDTO>> recuperer(int idServeur);
}
