/*
 * Maps each customs operation onto a route under the data-service base URL and delegates it to the
 * JSON HTTP client. Environment declaration uses PUT, listing uses GET, and deposits and parcel
 * actions use POST. The five parcel actions (reserve, confirm, release, refuse, recall) share
 * passage, which posts to /douane/colis/{id}/{action} and expects the updated ColisDTO. Only
 * refusal sends a body. Player UUIDs and parcel ids go through ClientHttpJson.segment before
 * entering a path.
 */
package siwa.myriade.myriade.webClients.data.douane;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import siwa.myriade.myriade.dtos.data.douane.ColisDTO;
import siwa.myriade.myriade.dtos.data.douane.ColisDepotDTO;
import siwa.myriade.myriade.dtos.data.douane.ColisDuJoueurDTO;
import siwa.myriade.myriade.dtos.data.douane.DeclarationEnvironnementDTO;
import siwa.myriade.myriade.dtos.data.douane.DestinationDouaneDTO;
import siwa.myriade.myriade.dtos.data.douane.RefusColisDTO;
import siwa.myriade.myriade.webClients.http.ClientHttpJson;
import siwa.myriade.myriade.webClients.http.IClientHttpJson;
import siwa.myriade.myriade.webClients.http.ReponseApi;

/** Client HTTP du service de données pour la douane. */
public final class DouaneDataWebClient implements IDouaneDataWebClient {

    /**
     * Generic list type for the destinations body, captured with TypeToken as for the other list
     * routes.
     */
    private static final Type DESTINATIONS = new TypeToken<List<DestinationDouaneDTO>>() {}.getType();

    private final IClientHttpJson http;
    private final String url;

    public DouaneDataWebClient(IClientHttpJson http, String urlDataService) {
        this.http = http;
        this.url = urlDataService;
    }

    @Override
    public CompletableFuture<ReponseApi<Void>> declarerEnvironnement(DeclarationEnvironnementDTO declaration) {
        // The null response type pairs with the Void result, so no body is read back; the route
        // names the calling server as "moi".
        return this.http.put(this.url + "/serveurs/moi/environnement", declaration, null);
    }

    @Override
    public CompletableFuture<ReponseApi<List<DestinationDouaneDTO>>> destinations() {
        return this.http.get(this.url + "/douane/destinations", DESTINATIONS);
    }

    @Override
    public CompletableFuture<ReponseApi<ColisDTO>> deposer(ColisDepotDTO depot) {
        return this.http.post(this.url + "/douane/colis", depot, ColisDTO.class);
    }

    @Override
    public CompletableFuture<ReponseApi<ColisDuJoueurDTO>> colisDuJoueur(String uuidJoueur) {
        // The player UUID arrives as a String and is passed through segment before it is placed
        // between the two path parts.
        return this.http.get(this.url + "/douane/joueurs/"
                + ClientHttpJson.segment(uuidJoueur) + "/colis", ColisDuJoueurDTO.class);
    }

    @Override
    public CompletableFuture<ReponseApi<ColisDTO>> reserver(String idColis) {
        return passage(idColis, "reserver", null);
    }

    @Override
    public CompletableFuture<ReponseApi<ColisDTO>> confirmer(String idColis) {
        return passage(idColis, "confirmer", null);
    }

    @Override
    public CompletableFuture<ReponseApi<ColisDTO>> liberer(String idColis) {
        return passage(idColis, "liberer", null);
    }

    @Override
    public CompletableFuture<ReponseApi<ColisDTO>> refuser(String idColis, String detail) {
        // Refusal is the only action with a body, wrapping the detail text in RefusColisDTO; the
        // other actions post a null body.
        return passage(idColis, "refuser", new RefusColisDTO(detail));
    }

    @Override
    public CompletableFuture<ReponseApi<ColisDTO>> rappeler(String idColis) {
        return passage(idColis, "rappeler", null);
    }

    private CompletableFuture<ReponseApi<ColisDTO>> passage(String idColis, String action, Object corps) {
        // For action "confirmer", the route ends in "/douane/colis/" + segment(idColis) +
        // "/confirmer".
        return this.http.post(this.url + "/douane/colis/" + ClientHttpJson.segment(idColis)
                + "/" + action, corps, ColisDTO.class);
    }
}
