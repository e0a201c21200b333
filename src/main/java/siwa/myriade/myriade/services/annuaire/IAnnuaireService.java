package siwa.myriade.myriade.services.annuaire;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import siwa.myriade.myriade.dtos.transfert.annuaire.ServeurVisibleDTO;
import siwa.myriade.myriade.dtos.transfert.annuaire.ZaapVisibleDTO;

/**
 * Ce que Myriade sait du reseau, lu sur une copie locale, sans requete.
 *
 * Les noms sont ceux montres aux joueurs ; les comparaisons de noms ne
 * tiennent pas compte de la casse.
 */
public interface IAnnuaireService
{
	/**
	 * Completes with true when a non-null body was installed, false otherwise. On false the local
	 * copy is untouched.
	 */
	CompletableFuture<Boolean> rafraichir();

	/** Vrai des qu'un annuaire a ete recu. */
	boolean estRenseigne();

	/**
	 * Empty before the first reply. Networks with a null name are left out.
	 */
	List<String> nomsDesReseaux();

	/**
	 * Only servers accepting arrivals, each id once, keeping the first seen. Empty before the
	 * first reply.
	 */
	List<ServeurVisibleDTO> serveursJoignables();

	List<String> nomsDesServeursJoignables();

	Optional<ServeurVisibleDTO> serveurJoignable(String nom);

	/** Les noms des Zaaps allumes d'un serveur joignable. */
	List<String> nomsDesZaapsAllumes(String nomServeur);

	/** Le Zaap nomme, s'il est allume sur ce serveur joignable. */
	Optional<ZaapVisibleDTO> zaapAllume(String nomServeur, String nomZaap);

	/** Le serveur, autre que celui-ci, ou l'annuaire voit ce joueur.
	 *  Vide si l'annuaire ne sait rien. */
	Optional<ServeurVisibleDTO> serveurOuEst(String pseudo);

	/** Ce joueur est-il connecte sur ce serveur ? Vrai seulement si
	 *  l'annuaire le voit LA. */
	boolean estConnecteSur(int idServeur, String uuidJoueur);

	/** Les pseudos des joueurs vus sur les serveurs joignables. Vide
	 *  si l'annuaire ne sait rien. */
	List<String> pseudosDesJoueurs();

	/** Les joueurs de ce reseau connectes sur les AUTRES serveurs. Vide
	 *  si l'annuaire est absent ou trop vieux. */
	List<siwa.myriade.myriade.modeles.presence.JoueurDuReseau> joueursAilleursDansLeReseau(int idReseau);

	/** Le nombre de joueurs que Myriade VOIT sur ce serveur, s'il l'a vu. */
	Optional<Integer> nombreDeJoueursSur(String nomServeur);

	/**
	 * Empty when no copy is held, the id is unknown, or its name is null.
	 */
	Optional<String> nomDuReseau(int idReseau);

	/** Le nom d'un serveur par son id, joignable ou non. */
	Optional<String> nomDuServeur(int idServeur);

	/** Le nom d'un Zaap par son id. */
	Optional<String> nomDuZaap(int idZaap);
}
