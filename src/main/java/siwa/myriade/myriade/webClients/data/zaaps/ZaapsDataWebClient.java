/*
 * Maps each zaap operation onto the data service's REST paths and HTTP verbs, delegating sending,
 * JSON encoding and decoding to IClientHttpJson. Operations on a single zaap all start from the
 * path built by zaap(idZaap). An optional part is set with PATCH and cleared with DELETE on the
 * same sub-path, and both are decoded as a ZaapDTO. List results are decoded through the shared
 * LISTE_DE_ZAAPS type.
 */
package siwa.myriade.myriade.webClients.data.zaaps;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import siwa.myriade.myriade.dtos.data.zaaps.DestinationDTO;
import siwa.myriade.myriade.dtos.data.zaaps.PointDTO;
import siwa.myriade.myriade.dtos.data.zaaps.ZaapCreationDTO;
import siwa.myriade.myriade.dtos.data.zaaps.ZaapDTO;
import siwa.myriade.myriade.dtos.data.zaaps.ZaapModificationDTO;
import siwa.myriade.myriade.dtos.data.zaaps.ZoneDeDetectionDTO;
import siwa.myriade.myriade.webClients.http.IClientHttpJson;
import siwa.myriade.myriade.webClients.http.ReponseApi;

public final class ZaapsDataWebClient implements IZaapsDataWebClient {

    /**
     * A class literal cannot express List<ZaapDTO> because of erasure; this captured type lets
     * Gson build ZaapDTO elements instead of generic maps.
     */
    private static final Type LISTE_DE_ZAAPS = new TypeToken<List<ZaapDTO>>() { }.getType();

    private final IClientHttpJson http;
    /**
     * Base URL of the data service, with no trailing slash expected since paths are concatenated
     * directly.
     */
    private final String url;

    public ZaapsDataWebClient(IClientHttpJson http, String urlDataService) {
        this.http = http;
        this.url  = urlDataService;
    }

    @Override
    public CompletableFuture<ReponseApi<List<ZaapDTO>>> recupererZaapsDuServeur(int idServeur) {
        return this.http.get(this.url + "/serveurs/" + idServeur + "/zaaps", LISTE_DE_ZAAPS);
    }

    @Override
    public CompletableFuture<ReponseApi<ZaapDTO>> creer(ZaapCreationDTO zaap) {
        // Creation posts to the collection path rather than to a zaap id.
        return this.http.post(this.url + "/zaaps", zaap, ZaapDTO.class);
    }

    @Override
    public CompletableFuture<ReponseApi<ZaapDTO>> modifier(int idZaap, ZaapModificationDTO modification) {
        // PATCH on the zaap path itself, unlike the sub-path PATCH calls below.
        return this.http.patch(zaap(idZaap), modification, ZaapDTO.class);
    }

    @Override
    public CompletableFuture<ReponseApi<ZaapDTO>> definirDestination(int idZaap, DestinationDTO destination) {
        return this.http.patch(zaap(idZaap) + "/destination", destination, ZaapDTO.class);
    }

    @Override
    public CompletableFuture<ReponseApi<ZaapDTO>> effacerDestination(int idZaap) {
        // Same sub-path as definirDestination, but with DELETE and no body.
        return this.http.delete(zaap(idZaap) + "/destination", ZaapDTO.class);
    }

    @Override
    public CompletableFuture<ReponseApi<ZaapDTO>> definirPointArrivee(int idZaap, PointDTO point) {
        return this.http.patch(zaap(idZaap) + "/point-arrivee", point, ZaapDTO.class);
    }

    @Override
    public CompletableFuture<ReponseApi<ZaapDTO>> definirZoneDeDetection(int idZaap, ZoneDeDetectionDTO zone) {
        return this.http.patch(zaap(idZaap) + "/zone-detection", zone, ZaapDTO.class);
    }

    @Override
    public CompletableFuture<ReponseApi<ZaapDTO>> effacerPointArrivee(int idZaap) {
        return this.http.delete(zaap(idZaap) + "/point-arrivee", ZaapDTO.class);
    }

    @Override
    public CompletableFuture<ReponseApi<ZaapDTO>> effacerZoneDeDetection(int idZaap) {
        return this.http.delete(zaap(idZaap) + "/zone-detection", ZaapDTO.class);
    }

    @Override
    public CompletableFuture<ReponseApi<List<ZaapDTO>>> recupererEntrants(int idZaap) {
        // Listed under the zaap path, whereas recupererZaapsDuServeur lists under the server path.
        return this.http.get(zaap(idZaap) + "/entrants", LISTE_DE_ZAAPS);
    }

    @Override
    public CompletableFuture<ReponseApi<ZaapDTO>> supprimer(int idZaap) {
        // DELETE on the bare zaap path, with any returned body decoded as a ZaapDTO.
        return this.http.delete(zaap(idZaap), ZaapDTO.class);
    }

    /**
     * Example: idZaap 7 gives <url>/zaaps/7, which the callers above extend with /destination,
     * /point-arrivee, /zone-detection or /entrants.
     */
    private String zaap(int idZaap) {
        return this.url + "/zaaps/" + idZaap;
    }
}
