package siwa.myriade.myriade.webClients.transfert.courrier;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import siwa.myriade.myriade.dtos.transfert.courrier.DepotCourrierDTO;
import siwa.myriade.myriade.dtos.transfert.courrier.DiffusionDTO;
import siwa.myriade.myriade.dtos.transfert.courrier.EnveloppeDTO;
import siwa.myriade.myriade.dtos.transfert.courrier.MessageCanalDTO;
import siwa.myriade.myriade.dtos.transfert.courrier.ResultatDepotDTO;
import siwa.myriade.myriade.webClients.http.FluxDeLignes;
import siwa.myriade.myriade.webClients.http.ReponseApi;

/**
 * Client web « Courrier » — porte les endpoints d’expédition et de réception du
 * courrier auprès du service Transfert.
 */
public interface ICourrierWebClient {

    /** Dépose un courrier. */
    CompletableFuture<ReponseApi<ResultatDepotDTO>> deposer(DepotCourrierDTO depot);

    /** Demande une diffusion. */
    CompletableFuture<ReponseApi<ResultatDepotDTO>> diffuser(DiffusionDTO diffusion);

    /** Écrit un message sur un canal. */
    CompletableFuture<ReponseApi<ResultatDepotDTO>> ecrireDansUnCanal(MessageCanalDTO message);

    /**
     * Relève les courriers d’un serveur. {@code nombreMax} borne le lot.
     */
    CompletableFuture<ReponseApi<List<EnveloppeDTO>>> relever(int idServeur, int nombreMax);

    /**
     * Accuse réception d’un lot de courriers, désignés par leurs références.
     */
    CompletableFuture<ReponseApi<Void>> accuserReception(int idServeur, List<String> references);

    /**
     * Ouvre le flux de lignes du courrier d’un serveur.
     *
     * @throws IOException si la connexion ne s’ouvre pas
     * @throws InterruptedException si l’ouverture est interrompue
     */
    FluxDeLignes ouvrirFlux(int idServeur) throws IOException, InterruptedException;
}
