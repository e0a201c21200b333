package siwa.myriade.myriade.services.zaaps;

import java.util.Optional;
import java.util.UUID;

import siwa.myriade.myriade.modeles.zaaps.Zaap;

/**
 * Le passage des joueurs dans les zaaps : zone courante et anti-rebond.
 */
public interface IPassagesZaapsService {

	/**
	 * Un joueur vient de se déplacer : rend le zaap dans lequel il entre,
	 * seulement quand la zone dans laquelle il se trouve <em>change</em>, que
	 * ce zaap est franchissable et que l'anti-rebond le permet.
	 *
	 * <p>La zone du joueur est mise à jour même quand le passage ne
	 * déclenche rien.
	 */
	Optional<Zaap> surDeplacement(UUID joueur, String monde, int x, int y, int z);

	/**
	 * Le joueur vient d'arriver quelque part : sa position devient sa zone
	 * courante, sans rien déclencher.
	 */
	void surArrivee(UUID joueur, String monde, int x, int y, int z);

	/** Oublie tout de ce joueur. */
	void oublier(UUID joueur);
}
