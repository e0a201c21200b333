package siwa.myriade.myriade.webClients.transfert.annuaire;

import java.util.concurrent.CompletableFuture;

import siwa.myriade.myriade.dtos.transfert.annuaire.AnnuaireDTO;
import siwa.myriade.myriade.webClients.http.IClientHttpJson;
import siwa.myriade.myriade.webClients.http.ReponseApi;

/**
 * Client web « Annuaire » — implémentation de {@link IAnnuaireWebClient}, qui
 * parle au service web Transfert.
 *
 * <p>Elle tient l’adresse du service et un client HTTP. Elle ne traduit rien et
 * ne garde pas d’état.
 */
public final class AnnuaireWebClient implements IAnnuaireWebClient {

    private final IClientHttpJson http;
    private final String url;

    /**
     * Nothing is checked here; a null http fails only on the first call.
     */
    public AnnuaireWebClient(final IClientHttpJson http, final String urlServiceTransfert) {
        this.http = http;
        this.url = urlServiceTransfert;
    }

    @Override
    public CompletableFuture<ReponseApi<AnnuaireDTO>> recuperer(final int idServeur) {
        // The id follows a slash, so the base address must not end with one: base B and server 7
        // give B/annuaire/7.
        return this.http.get(this.url + "/annuaire/" + idServeur, AnnuaireDTO.class);
    }
}
