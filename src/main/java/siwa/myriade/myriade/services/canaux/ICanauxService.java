package siwa.myriade.myriade.services.canaux;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import siwa.myriade.myriade.modeles.canaux.Canal;
import siwa.myriade.myriade.modeles.commun.Resultat;

/**
 * La photo des canaux visibles par ce serveur.
 */
public interface ICanauxService
{
	/** Relit la liste du serveur, resout les noms de reseaux, recale les
	 *  permissions et publie la nouvelle photo. */
	CompletableFuture<Resultat<List<Canal>>> rafraichir();

	/**
	 * Never null. Empty until the first successful read, sorted by full name.
	 */
	List<Canal> canaux();

	/**
	 * Empty when the current photo holds no canal with that id.
	 */
	java.util.Optional<Canal> parId(int idCanal);

	/** Les canaux auxquels repond la saisie, sans ses espaces autour. Vide
	 *  si la saisie est vide. */
	List<Canal> correspondants(String saisie);
}
