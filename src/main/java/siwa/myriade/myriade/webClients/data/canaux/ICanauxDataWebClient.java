package siwa.myriade.myriade.webClients.data.canaux;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import siwa.myriade.myriade.dtos.data.canaux.CanalDTO;
import siwa.myriade.myriade.dtos.data.canaux.ReseauDTO;
import siwa.myriade.myriade.webClients.http.ReponseApi;

/** Contrat du client HTTP des canaux et des réseaux. */
public interface ICanauxDataWebClient {

    /** Les canaux d'un serveur. */
    CompletableFuture<ReponseApi<List<CanalDTO>>> canauxDuServeur(int idServeur);

    /** Un réseau par son identifiant. */
    CompletableFuture<ReponseApi<ReseauDTO>> reseau(int idReseau);
}
