package siwa.myriade.myriade.services.transferts;

import java.util.concurrent.CompletableFuture;

import org.bukkit.entity.Player;

import siwa.myriade.myriade.modeles.transferts.ResultatTransfert;
import siwa.myriade.myriade.modeles.zaaps.Zaap;

/**
 * Transferts de joueurs par les zaaps et entre serveurs. Chaque méthode retourne un {@link CompletableFuture}
 * de {@link ResultatTransfert}.
 */
public interface ITransfertsService {

    /** Fait franchir {@code zaap} au joueur. */
    CompletableFuture<ResultatTransfert> franchirZaap(Player joueur, Zaap zaap);

    /** Envoie {@code joueur} vers un autre serveur. */
    CompletableFuture<ResultatTransfert> versServeur(Player joueur, int idServeur, String nomServeur);

    /** Envoie {@code joueur} vers un zaap d'un autre serveur. */
    CompletableFuture<ResultatTransfert> versZaap(Player joueur, int idServeur, int idZaap, String nomServeur);

    /** Envoie {@code joueur} auprès d'un autre joueur. */
    CompletableFuture<ResultatTransfert> aupresDe(Player joueur, String pseudoCible);
}
