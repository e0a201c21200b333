package siwa.myriade.myriade.services.courrier;

import siwa.myriade.myriade.modeles.courrier.Enveloppe;

/**
 * Traite un message de courrier d'un type donné.
 */
@FunctionalInterface
public interface IGestionnaireCourrier
{
	/**
	 * Traite l'enveloppe.
	 *
	 * @return {@code true} si le message a été traité et peut être acquitté&nbsp;;
	 *         {@code false} s'il doit être redistribué plus tard
	 */
	boolean traiter(Enveloppe enveloppe);
}
