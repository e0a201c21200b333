/*
 * Asynchronous calls to the data service for servers and for a zaap looked up by name within a
 * server; each result is a future of ReponseApi holding the HTTP status with either a typed body
 * or an error.
 */
package siwa.myriade.myriade.webClients.data.serveurs;

import java.util.concurrent.CompletableFuture;

import siwa.myriade.myriade.dtos.data.serveurs.ServeurDTO;
import siwa.myriade.myriade.dtos.data.zaaps.ZaapDTO;
import siwa.myriade.myriade.webClients.http.ReponseApi;

public interface IServeursDataWebClient {

    CompletableFuture<ReponseApi<ServeurDTO>> recupererServeur(int idServeur);

    CompletableFuture<ReponseApi<ServeurDTO>> recupererServeurParNom(String nomServeur);

    CompletableFuture<ReponseApi<ZaapDTO>> recupererZaapParNom(int idServeur, String nomZaap);

    /**
     * Void result, so only the status and any error carry information.
     */
    CompletableFuture<ReponseApi<Void>> signalerConnexion(String connexionVers);
}
