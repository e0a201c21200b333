package siwa.myriade.myriade.webClients.transfert.courrier;

import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import siwa.myriade.myriade.dtos.transfert.courrier.AccuseReceptionDTO;
import siwa.myriade.myriade.dtos.transfert.courrier.DepotCourrierDTO;
import siwa.myriade.myriade.dtos.transfert.courrier.DiffusionDTO;
import siwa.myriade.myriade.dtos.transfert.courrier.EnveloppeDTO;
import siwa.myriade.myriade.dtos.transfert.courrier.MessageCanalDTO;
import siwa.myriade.myriade.dtos.transfert.courrier.ResultatDepotDTO;
import siwa.myriade.myriade.webClients.http.FluxDeLignes;
import siwa.myriade.myriade.webClients.http.IClientHttpJson;
import siwa.myriade.myriade.webClients.http.ReponseApi;

/**
 * Client web « Courrier » — implémentation de {@link ICourrierWebClient}, qui parle
 * au service web Transfert.
 *
 * <p>Elle tient l’adresse du service et un client HTTP. On lui donne un
 * {@code DepotCourrierDTO} ou un {@code DiffusionDTO}, elle le poste tel quel. Elle
 * ne traduit pas les pannes et ne garde pas d’état.
 */
public final class CourrierWebClient implements ICourrierWebClient {

    /** Le type (générique) d’une liste d’enveloppes dans le corps de la réponse. */
    private static final Type LISTE_D_ENVELOPPES = new TypeToken<List<EnveloppeDTO>>() {
    }.getType();

    private final IClientHttpJson http;
    private final String url;

    /** @param urlServiceTransfert adresse du service Transfert */
    public CourrierWebClient(final IClientHttpJson http, final String urlServiceTransfert) {
        this.http = http;
        this.url = urlServiceTransfert;
    }

    @Override
    public CompletableFuture<ReponseApi<ResultatDepotDTO>> deposer(final DepotCourrierDTO depot) {
        // Deposit, broadcast and channel write all read the same ResultatDepotDTO; only the path
        // differs.
        return this.http.post(this.url + "/courrier", depot, ResultatDepotDTO.class);
    }

    @Override
    public CompletableFuture<ReponseApi<ResultatDepotDTO>> diffuser(final DiffusionDTO diffusion) {
        return this.http.post(this.url + "/courrier/diffusions", diffusion, ResultatDepotDTO.class);
    }

    @Override
    public CompletableFuture<ReponseApi<ResultatDepotDTO>> ecrireDansUnCanal(final MessageCanalDTO message) {
        return this.http.post(this.url + "/courrier/canaux", message, ResultatDepotDTO.class);
    }

    @Override
    public CompletableFuture<ReponseApi<List<EnveloppeDTO>>> relever(final int idServeur, final int nombreMax) {
        // The list type is a Gson Type built once from a TypeToken, because
        // List<EnveloppeDTO>.class cannot be written. nombreMax is sent unchecked, so 0 or a
        // negative value reaches the service as "?max=0" or "?max=-1".
        return this.http.get(this.url + "/courrier/" + idServeur + "?max=" + nombreMax, LISTE_D_ENVELOPPES);
    }

    @Override
    public CompletableFuture<ReponseApi<Void>> accuserReception(final int idServeur, final List<String> references) {
        // The references go wrapped in an AccuseReceptionDTO, not as a bare JSON array. Null is
        // passed for the response class, matching the Void result.
        return this.http.post(this.url + "/courrier/" + idServeur + "/accuses",
                new AccuseReceptionDTO(references), null);
    }

    @Override
    public FluxDeLignes ouvrirFlux(final int idServeur) throws IOException, InterruptedException {
        // Unlike the other calls, this returns no future. Opening errors reach the caller as
        // IOException or InterruptedException rather than inside a ReponseApi.
        return this.http.ouvrirFlux(this.url + "/courrier/" + idServeur + "/flux");
    }
}
