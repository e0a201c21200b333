package siwa.myriade.myriade.webClients.transfert.transferts;

import java.util.concurrent.CompletableFuture;

import siwa.myriade.myriade.dtos.transfert.transferts.CourrierDArriveeDTO;
import siwa.myriade.myriade.dtos.transfert.transferts.DemandeTransfertDTO;
import siwa.myriade.myriade.dtos.transfert.transferts.OrdreDeTransfertDTO;
import siwa.myriade.myriade.webClients.http.ReponseApi;

/**
 * Client web « Transferts » — porte les endpoints des transferts de joueurs auprès
 * du service Transfert.
 */
public interface ITransfertsWebClient {

    /** Demande un transfert et reçoit l’ordre correspondant. */
    CompletableFuture<ReponseApi<OrdreDeTransfertDTO>> demander(DemandeTransfertDTO demande);

    /** Réclame le courrier d’arrivée d’un joueur. */
    CompletableFuture<ReponseApi<CourrierDArriveeDTO>> reclamer(String uuid);

    /** Acquitte le courrier d’arrivée d’un joueur. */
    CompletableFuture<ReponseApi<Void>> acquitter(String uuid);
}
