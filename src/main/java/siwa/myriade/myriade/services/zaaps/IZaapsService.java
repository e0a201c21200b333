package siwa.myriade.myriade.services.zaaps;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import siwa.myriade.myriade.modeles.commun.Resultat;
import siwa.myriade.myriade.modeles.zaaps.BrouillonZaap;
import siwa.myriade.myriade.modeles.zaaps.DestinationNommee;
import siwa.myriade.myriade.modeles.zaaps.Point;
import siwa.myriade.myriade.modeles.zaaps.Zaap;
import siwa.myriade.myriade.modeles.zaaps.ZoneDeDetection;

/**
 * Façade des zaaps du serveur courant.
 */
public interface IZaapsService {

	/** Relit les zaaps de ce serveur auprès de l'API. */
	CompletableFuture<Resultat<List<Zaap>>> rafraichir();

	/** La lecture du cache. */
	List<Zaap> zaaps();

	/**
	 * This reads the cache only, without calling the API. It returns the first match in list
	 * order.
	 */
	Optional<Zaap> parNom(String nom);

	Optional<Zaap> parId(int idZaap);

	Optional<Zaap> parAdresse(String adresse);

	/**
	 * Le zaap contenant ce point, seulement s'il est
	 * {@linkplain Zaap#estFranchissable() franchissable}.
	 */
	Optional<Zaap> franchissableEn(String monde, int x, int y, int z);

	/** Le zaap contenant ce point, quel que soit son état. */
	Optional<Zaap> zaapEn(String monde, int x, int y, int z);

	/**
	 * Retrouve un serveur par son nom et, si un nom de zaap est donné, ce zaap
	 * sur ce serveur.
	 */
	CompletableFuture<Resultat<DestinationNommee>> resoudreDestination(String nomServeur, String nomZaap);

	/** Crée un nouveau zaap à partir d'un brouillon et de sa zone de détection. */
	CompletableFuture<Resultat<Zaap>> creer(BrouillonZaap brouillon, ZoneDeDetection zone);

	/**
	 * Each write sends one change to the API. On success, the zaap read back replaces the cached
	 * one. On refusal, the cache is left unchanged.
	 */
	CompletableFuture<Resultat<Zaap>> allumer(Zaap zaap, boolean enMarche);

	CompletableFuture<Resultat<Zaap>> activerParticules(Zaap zaap, boolean actives);

	CompletableFuture<Resultat<Zaap>> renommer(Zaap zaap, String nouveauNom);

	CompletableFuture<Resultat<Zaap>> lier(Zaap zaap, DestinationNommee destination);

	CompletableFuture<Resultat<Zaap>> delier(Zaap zaap);

	CompletableFuture<Resultat<Zaap>> deplacerArrivee(Zaap zaap, Point point);

	/**
	 * The zaap passed in is used only for its id. Other fields come from the API's answer.
	 */
	CompletableFuture<Resultat<Zaap>> redessinerZone(Zaap zaap, ZoneDeDetection zone);

	CompletableFuture<Resultat<Zaap>> effacerArrivee(Zaap zaap);

	CompletableFuture<Resultat<Zaap>> effacerZone(Zaap zaap);

	/** Les zaaps qui pointent vers celui-ci. */
	CompletableFuture<Resultat<List<Zaap>>> entrants(Zaap zaap);

	/**
	 * On success, the zaap is removed from the cache and returned as it was passed in, not
	 * re-read.
	 */
	CompletableFuture<Resultat<Zaap>> supprimer(Zaap zaap);
}
