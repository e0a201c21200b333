/*
 * Implements the server lookups by building data-service paths on the stored base URL and handing
 * them to the shared IClientHttpJson, which sends the request and decodes the answer. Free-text
 * names go through ClientHttpJson.segment so they stay inside one path segment, while numeric ids
 * are appended as they are.
 */
package siwa.myriade.myriade.webClients.data.serveurs;

import java.util.concurrent.CompletableFuture;

import siwa.myriade.myriade.dtos.data.connexions.AdresseDTO;
import siwa.myriade.myriade.dtos.data.serveurs.ServeurDTO;
import siwa.myriade.myriade.dtos.data.zaaps.ZaapDTO;
import siwa.myriade.myriade.webClients.http.ClientHttpJson;
import siwa.myriade.myriade.webClients.http.IClientHttpJson;
import siwa.myriade.myriade.webClients.http.ReponseApi;

public final class ServeursDataWebClient implements IServeursDataWebClient {

    private final IClientHttpJson http;
    /**
     * Paths are appended straight after this base, so a trailing slash here would give a double
     * slash in every request.
     */
    private final String url;

    public ServeursDataWebClient(IClientHttpJson http,
                                 String urlDataService) {

        this.http = http;
        this.url  = urlDataService;
    }

    @Override
    public CompletableFuture<ReponseApi<ServeurDTO>> recupererServeur(int idServeur) {
       return http.get(this.url + "/serveurs/" + idServeur, ServeurDTO.class);
    }

    public CompletableFuture<ReponseApi<ServeurDTO>> moi() {
        return http.get(this.url + "/serveurs/moi", ServeurDTO.class);
    }

    @Override
    public CompletableFuture<ReponseApi<ServeurDTO>> recupererServeurParNom(String nomServeur) {
       // Example: the name "Port Ouest" gives <url>/serveurs/nom/Port%20Ouest, and a slash inside
       // a name becomes %2F instead of starting a new path segment.
       return http.get(this.url + "/serveurs/nom/" + ClientHttpJson.segment(nomServeur), ServeurDTO.class);
    }

    @Override
    public CompletableFuture<ReponseApi<Void>> signalerConnexion(String connexionVers) {
        // The null response type makes ClientHttpJson skip decoding any body, so a success carries
        // only its status.
        return this.http.post(
            this.url + "/serveurs/moi/connexions-par-adresse",
            new AdresseDTO(connexionVers),
            null);
    }

    @Override
    public CompletableFuture<ReponseApi<ZaapDTO>> recupererZaapParNom(int idServeur, String nomZaap) {
        return http.get(
            this.url + "/serveurs/" + idServeur + "/zaaps/nom/" + ClientHttpJson.segment(nomZaap), 
            ZaapDTO.class);
    }
}
