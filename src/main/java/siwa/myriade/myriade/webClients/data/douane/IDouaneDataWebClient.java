/*
 * Defines the customs calls as asynchronous operations, each returning a future of ReponseApi.
 * Callers declare the server environment, list destinations, deposit parcels, read a player's
 * parcels, then move a parcel through reservation, confirmation, release, refusal or recall by its
 * id.
 */
package siwa.myriade.myriade.webClients.data.douane;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import siwa.myriade.myriade.dtos.data.douane.ColisDTO;
import siwa.myriade.myriade.dtos.data.douane.ColisDepotDTO;
import siwa.myriade.myriade.dtos.data.douane.ColisDuJoueurDTO;
import siwa.myriade.myriade.dtos.data.douane.DeclarationEnvironnementDTO;
import siwa.myriade.myriade.dtos.data.douane.DestinationDouaneDTO;
import siwa.myriade.myriade.webClients.http.ReponseApi;

/** Contrat du client HTTP de la douane : l'environnement, les destinations et les colis. */
public interface IDouaneDataWebClient {

    /**
     * The result is Void because no response body is expected.
     */
    CompletableFuture<ReponseApi<Void>> declarerEnvironnement(DeclarationEnvironnementDTO declaration);

    CompletableFuture<ReponseApi<List<DestinationDouaneDTO>>> destinations();

    CompletableFuture<ReponseApi<ColisDTO>> deposer(ColisDepotDTO depot);

    /**
     * Takes the player UUID in its String form.
     */
    CompletableFuture<ReponseApi<ColisDuJoueurDTO>> colisDuJoueur(String uuidJoueur);

    /**
     * This and the four actions below return the parcel as it stands after the action.
     */
    CompletableFuture<ReponseApi<ColisDTO>> reserver(String idColis);

    CompletableFuture<ReponseApi<ColisDTO>> confirmer(String idColis);

    CompletableFuture<ReponseApi<ColisDTO>> liberer(String idColis);

    CompletableFuture<ReponseApi<ColisDTO>> refuser(String idColis, String detail);

    CompletableFuture<ReponseApi<ColisDTO>> rappeler(String idColis);
}
