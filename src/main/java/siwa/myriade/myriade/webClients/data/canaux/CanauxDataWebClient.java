/*
 * Builds REST routes from the data-service base URL and hands them to the shared JSON HTTP client,
 * which returns futures of ReponseApi for a server's channels and for one network.
 */
package siwa.myriade.myriade.webClients.data.canaux;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import siwa.myriade.myriade.dtos.data.canaux.CanalDTO;
import siwa.myriade.myriade.dtos.data.canaux.ReseauDTO;
import siwa.myriade.myriade.webClients.http.IClientHttpJson;
import siwa.myriade.myriade.webClients.http.ReponseApi;

/** Client HTTP du service de données pour les canaux et les réseaux. */
public final class CanauxDataWebClient implements ICanauxDataWebClient {

    /**
     * The TypeToken keeps the generic List<CanalDTO> type, which a class literal cannot express,
     * so the body is read as a list.
     */
    private static final Type LISTE_DE_CANAUX = new TypeToken<List<CanalDTO>>() {}.getType();

    private final IClientHttpJson http;
    private final String url;

    public CanauxDataWebClient(IClientHttpJson http, String urlDataService) {
        this.http = http;
        this.url = urlDataService;
    }

    @Override
    public CompletableFuture<ReponseApi<List<CanalDTO>>> canauxDuServeur(int idServeur) {
        // Server 42 gives the route base + "/serveurs/42/canaux".
        return this.http.get(this.url + "/serveurs/" + idServeur + "/canaux", LISTE_DE_CANAUX);
    }

    @Override
    public CompletableFuture<ReponseApi<ReseauDTO>> reseau(int idReseau) {
        return this.http.get(this.url + "/reseaux/" + idReseau, ReseauDTO.class);
    }

}
