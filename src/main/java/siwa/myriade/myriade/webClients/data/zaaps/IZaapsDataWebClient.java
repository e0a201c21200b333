/*
 * Asynchronous operations on zaaps in the data service: listing those of a server, creating,
 * partial updates, setting and clearing the destination, arrival point and detection zone, listing
 * entrants and deleting. The single-zaap operations are all typed to answer with a ZaapDTO inside
 * a ReponseApi.
 */
package siwa.myriade.myriade.webClients.data.zaaps;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import siwa.myriade.myriade.dtos.data.zaaps.DestinationDTO;
import siwa.myriade.myriade.dtos.data.zaaps.PointDTO;
import siwa.myriade.myriade.dtos.data.zaaps.ZaapCreationDTO;
import siwa.myriade.myriade.dtos.data.zaaps.ZaapDTO;
import siwa.myriade.myriade.dtos.data.zaaps.ZaapModificationDTO;
import siwa.myriade.myriade.dtos.data.zaaps.ZoneDeDetectionDTO;
import siwa.myriade.myriade.webClients.http.ReponseApi;

public interface IZaapsDataWebClient {

    CompletableFuture<ReponseApi<List<ZaapDTO>>> recupererZaapsDuServeur(int idServeur);

    CompletableFuture<ReponseApi<ZaapDTO>> creer(ZaapCreationDTO zaap);

    /**
     * Takes only the zaap id plus a modification object; the destination, arrival point and
     * detection zone have their own dedicated methods.
     */
    CompletableFuture<ReponseApi<ZaapDTO>> modifier(int idZaap, ZaapModificationDTO modification);

    CompletableFuture<ReponseApi<ZaapDTO>> definirDestination(int idZaap, DestinationDTO destination);

    /**
     * Undoes definirDestination; the arrival point and detection zone have the same set and clear
     * pairing.
     */
    CompletableFuture<ReponseApi<ZaapDTO>> effacerDestination(int idZaap);

    CompletableFuture<ReponseApi<ZaapDTO>> definirPointArrivee(int idZaap, PointDTO point);

    CompletableFuture<ReponseApi<ZaapDTO>> definirZoneDeDetection(int idZaap, ZoneDeDetectionDTO zone);

    CompletableFuture<ReponseApi<ZaapDTO>> effacerPointArrivee(int idZaap);

    CompletableFuture<ReponseApi<ZaapDTO>> effacerZoneDeDetection(int idZaap);

    CompletableFuture<ReponseApi<List<ZaapDTO>>> recupererEntrants(int idZaap);

    CompletableFuture<ReponseApi<ZaapDTO>> supprimer(int idZaap);
}
