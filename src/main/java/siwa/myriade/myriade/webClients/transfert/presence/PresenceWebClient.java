/*
 * Sends presence calls to the Transfert service. Each method joins a path to the stored base
 * address and hands it to the shared JSON HTTP client, returning that client's future unchanged.
 * Heartbeats are posted to the battements path, and a server's removal is sent as a DELETE; both
 * pass null as the response type, which matches their Void result.
 */
package siwa.myriade.myriade.webClients.transfert.presence;

import java.util.concurrent.CompletableFuture;

import siwa.myriade.myriade.dtos.transfert.presence.BattementDTO;
import siwa.myriade.myriade.dtos.transfert.presence.SkinLuDTO;
import siwa.myriade.myriade.webClients.http.IClientHttpJson;
import siwa.myriade.myriade.webClients.http.ReponseApi;

/**
 * Client web « Présence » — implémentation de {@link IPresenceWebClient}, qui parle
 * au service web Transfert.
 */
public final class PresenceWebClient implements IPresenceWebClient {

    private final IClientHttpJson http;
    private final String url;

    /**
     * Each path below starts with "/" and is concatenated to this base exactly as given.
     */
    public PresenceWebClient(final IClientHttpJson http, final String urlServiceTransfert) {
        this.http = http;
        this.url = urlServiceTransfert;
    }

    @Override
    public CompletableFuture<ReponseApi<Void>> battre(final BattementDTO battement) {
        return this.http.post(this.url + "/presence/battements", battement, null);
    }

    @Override
    public CompletableFuture<ReponseApi<SkinLuDTO>> skin(final String uuidJoueur) {
        // The player UUID string goes straight into the path.
        return this.http.get(this.url + "/presence/skins/" + uuidJoueur, SkinLuDTO.class);
    }

    @Override
    public CompletableFuture<ReponseApi<Void>> seRetirer(final int idServeur) {
        return this.http.delete(this.url + "/presence/serveurs/" + idServeur, null);
    }
}
