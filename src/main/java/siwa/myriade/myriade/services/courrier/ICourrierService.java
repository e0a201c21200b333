package siwa.myriade.myriade.services.courrier;

import com.google.gson.JsonElement;

import java.time.Duration;
import java.time.Instant;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import siwa.myriade.myriade.modeles.commun.Resultat;

/**
 * Port d'accès au courrier du serveur.
 *
 * <p>Les gestionnaires sont inscrits à des <b>types de message</b>, un seul par
 * type&nbsp;: en cas de double inscription, le dernier gagne.</p>
 */
public interface ICourrierService
{
	/** Inscrit le gestionnaire des messages de ce type, à la place du précédent. */
	void inscrire(String type, IGestionnaireCourrier gestionnaire);

	/** Retire le gestionnaire des messages de ce type. */
	void desinscrire(String type);

	/** Les types auxquels un gestionnaire est inscrit. */
	Set<String> typesInscrits();

	/** Dépose un message pour un serveur&nbsp;: rend l'identifiant du message. */
	CompletableFuture<Resultat<String>> deposer(int idDestinataire, String type,
			JsonElement payload, String idMessage, Duration dureeDeVie);

	/** Diffuse à tout le réseau&nbsp;: rend le nombre de serveurs servis. */
	CompletableFuture<Resultat<Integer>> diffuser(int idReseau, String type,
			JsonElement payload, String idMessage, Duration dureeDeVie);

	/** Écrit dans un canal&nbsp;: rend le nombre de serveurs servis. */
	CompletableFuture<Resultat<Integer>> ecrireDansUnCanal(int idCanal, String type,
			JsonElement payload, String idMessage, Duration dureeDeVie);

	/** Demande un relevage&nbsp;: chaque lot est traité avant que le suivant ne soit réclamé. */
	void relever();

	/**
	 * Date de départ du dernier relevage entièrement drainé et distribué&nbsp;:
	 * <i>vide</i> tant qu'il n'y en a pas eu.
	 */
	Optional<Instant> dernierRelevageComplet();
}
