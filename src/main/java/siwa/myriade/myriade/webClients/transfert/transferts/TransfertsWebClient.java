/*
 * Maps player transfer calls onto the Transfert service through the shared JSON HTTP client. A
 * transfer request is posted to /transferts and answered by an order. Claiming a player's arrival
 * mail and acknowledging it both use /transferts/joueurs/{uuid}: the claim is a GET and the
 * acknowledgement is a DELETE. Each method returns the client's future without waiting on it or
 * translating failures.
 */
package siwa.myriade.myriade.webClients.transfert.transferts;

import java.util.concurrent.CompletableFuture;

import siwa.myriade.myriade.dtos.transfert.transferts.CourrierDArriveeDTO;
import siwa.myriade.myriade.dtos.transfert.transferts.DemandeTransfertDTO;
import siwa.myriade.myriade.dtos.transfert.transferts.OrdreDeTransfertDTO;
import siwa.myriade.myriade.webClients.http.IClientHttpJson;
import siwa.myriade.myriade.webClients.http.ReponseApi;

/**
 * Client web « Transferts » — implémentation de {@link ITransfertsWebClient}.
 */
public final class TransfertsWebClient implements ITransfertsWebClient {

    private final IClientHttpJson http;
    private final String url;

    public TransfertsWebClient(final IClientHttpJson http, final String urlServiceTransfert) {
        this.http = http;
        this.url = urlServiceTransfert;
    }

    @Override
    public CompletableFuture<ReponseApi<OrdreDeTransfertDTO>> demander(final DemandeTransfertDTO demande) {
        return this.http.post(this.url + "/transferts", demande, OrdreDeTransfertDTO.class);
    }

    @Override
    public CompletableFuture<ReponseApi<CourrierDArriveeDTO>> reclamer(final String uuidJoueur) {
        // Same path as acquitter; only the HTTP verb differs.
        return this.http.get(this.url + "/transferts/joueurs/" + uuidJoueur, CourrierDArriveeDTO.class);
    }

    @Override
    public CompletableFuture<ReponseApi<Void>> acquitter(final String uuidJoueur) {
        // Null is passed as the response type, as in the other calls that return Void.
        return this.http.delete(this.url + "/transferts/joueurs/" + uuidJoueur, null);
    }
}
